/*
 * Describes one photo by id, name, url, width, height and size; Commitment and HHRequestCommitment
 * hold arrays of these.
 */
package us.cytador.models;

import com.google.gson.annotations.Expose;

public class HHPhoto {

	@Expose
	public String name;
	
	@Expose
	public String url;
	
	@Expose
	public Integer width;
	
	@Expose
	public Integer height;
	
	@Expose
	public Integer id;

	@Expose
	public Integer size;
	
	public HHPhoto() {
		
	}
}
