package us.cytador.models;

import app.api.ApiField;

// Just a direct representation of the object returned by the API
public class HHGoalTierRequirement {
	
	@ApiField
	public String type;
	
	@ApiField
	public Integer progress;
	
	@ApiField
	public Integer id;
	
	@ApiField
	public String target;
	
	@ApiField
	public String name;
	
	/**
	 * The amount is kept as a string, unlike the integer progress.
	 */
	@ApiField
	public String amount;
	
	
}
