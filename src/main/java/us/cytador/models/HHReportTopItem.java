/*
 * Integer d and string n, one entry of HHReport's category or organization lists.
 */
package us.cytador.models;

import com.google.gson.annotations.Expose;

public class HHReportTopItem {

	@Expose
	public Integer d;
	
	@Expose
	public String n;
	
}
