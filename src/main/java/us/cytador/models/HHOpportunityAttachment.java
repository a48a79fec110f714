package us.cytador.models;

import app.api.ApiField;

public class HHOpportunityAttachment {

    @ApiField
    public String area;

	@ApiField
	public Integer width;

	@ApiField
	public Integer height;
	
	@ApiField
	public Integer id;
	
	@ApiField
	public String name;
	
	@ApiField
	public String url;
	
	/**
	 * Thumbnail URL alongside the full url; width and height are integers.
	 */
	@ApiField
	public String thumb;
	
	public HHOpportunityAttachment(){
		
	}
}
