package us.cytador.models;

import app.api.ApiField;

//Class for listing info
public class HHOpportunityListingInfo {
	/**
	 * Kept as an Integer flag, matching the API's numeric flags elsewhere.
	 */
	@ApiField
	public Integer pintotop;
	
	@ApiField
	public String snippet;
	
	@ApiField
	public HHPhoto photo;
}
