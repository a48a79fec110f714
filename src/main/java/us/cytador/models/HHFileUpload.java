package us.cytador.models;

import app.api.ApiField;

/**
 * One uploaded file; survey responses hold these in a string-keyed map.
 */
public class HHFileUpload {

    @ApiField
    public String key;

    @ApiField
    public String name;

    @ApiField
    public String url;
    
	@ApiField
	public Integer size;
	
	public HHFileUpload(){
		
	}
}
