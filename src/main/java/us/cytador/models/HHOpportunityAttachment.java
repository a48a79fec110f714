/*
 * Describes one opportunity attachment: its area, width and height, id, name, url and thumbnail
 * url, all exposed to Gson.
 */
package us.cytador.models;

import com.google.gson.annotations.Expose;

public class HHOpportunityAttachment {

    @Expose
    public String area;

	@Expose
	public Integer width;

	@Expose
	public Integer height;
	
	@Expose
	public Integer id;
	
	@Expose
	public String name;
	
	@Expose
	public String url;
	
	@Expose
	public String thumb;
	
	public HHOpportunityAttachment(){
		
	}
}
