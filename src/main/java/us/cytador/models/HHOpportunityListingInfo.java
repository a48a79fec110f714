/*
 * Holds the pintotop flag, text snippet and an HHPhoto.
 */
package us.cytador.models;

import com.google.gson.annotations.Expose;

//Class for listing info
public class HHOpportunityListingInfo {
	@Expose
	public Integer pintotop;
	
	@Expose
	public String snippet;
	
	@Expose
	public HHPhoto photo;
}
