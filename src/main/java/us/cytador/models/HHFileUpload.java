/*
 * Describes one uploaded file; HHSurveyResponse keeps these in its files map keyed by string.
 */
package us.cytador.models;

import com.google.gson.annotations.Expose;

public class HHFileUpload {

    @Expose
    public String key;

    @Expose
    public String name;

    @Expose
    public String url;
    
	@Expose
	public Integer size;
	
	public HHFileUpload(){
		
	}
}
