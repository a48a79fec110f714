package us.cytador.models;

import com.google.gson.annotations.Expose;

// Just a direct representation of the object returned by the API
public class HHGoalTierRequirement {
	
	@Expose
	public String type;
	
	@Expose
	public Integer progress;
	
	@Expose
	public Integer id;
	
	@Expose
	public String target;
	
	@Expose
	public String name;
	
	/**
	 * The amount is kept as a string, unlike the integer progress.
	 */
	@Expose
	public String amount;
	
	
}
