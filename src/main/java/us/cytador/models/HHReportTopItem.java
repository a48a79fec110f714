package us.cytador.models;

import app.api.ApiField;

/**
 * Element type for the report's categories and organizations lists.
 */
public class HHReportTopItem {

	@ApiField
	public Integer d;
	
	@ApiField
	public String n;
	
}
