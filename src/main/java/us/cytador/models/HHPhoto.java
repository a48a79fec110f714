package us.cytador.models;

import app.api.ApiField;

/**
 * Photo data shared by commitments, requests and listing info.
 */
public class HHPhoto {

	@ApiField
	public String name;
	
	@ApiField
	public String url;
	
	@ApiField
	public Integer width;
	
	@ApiField
	public Integer height;
	
	@ApiField
	public Integer id;

	@ApiField
	public Integer size;
	
	public HHPhoto() {
		
	}
}
