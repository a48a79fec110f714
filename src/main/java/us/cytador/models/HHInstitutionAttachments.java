package us.cytador.models;

import app.api.ApiField;

public class HHInstitutionAttachments {
	
	/**
	 * max is an integer count, while types is a single string.
	 */
	@ApiField
	public  Integer max;
	
	@ApiField
	public String types;
	
	public HHInstitutionAttachments(){
		
	}
}
