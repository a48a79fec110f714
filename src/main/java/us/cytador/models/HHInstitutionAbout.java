package us.cytador.models;

import com.google.gson.annotations.Expose;

// Direct representation of the about section for a given institution
public class HHInstitutionAbout {
	
	/**
	 * Body text of the about section; title holds its heading.
	 */
	@Expose
	public String content;
	
	@Expose
	public String title;
}
