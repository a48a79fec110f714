package us.cytador.models;

import app.api.ApiField;

// Direct representation of the about section for a given institution
public class HHInstitutionAbout {
	
	/**
	 * Body text of the about section; title holds its heading.
	 */
	@ApiField
	public String content;
	
	@ApiField
	public String title;
}
