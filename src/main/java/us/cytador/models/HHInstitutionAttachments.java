/*
 * Holds an institution's attachment max and allowed types for Gson.
 */
package us.cytador.models;

import com.google.gson.annotations.Expose;

public class HHInstitutionAttachments {
	
	@Expose
	public  Integer max;
	
	@Expose
	public String types;
	
	public HHInstitutionAttachments(){
		
	}
}
