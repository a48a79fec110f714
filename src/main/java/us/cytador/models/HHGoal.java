package us.cytador.models;

import app.api.ApiField;

import app.util.AppUtils;

public class HHGoal {
	
	@ApiField
	public String description;
	
	@ApiField
	public String name;
	
	@ApiField
	public HHGoalTier[] tiers;
	
	@ApiField
	public Integer branchid;
	
	@ApiField
	public String branchname;
	
	@ApiField
	public Integer featured;
	
	@ApiField
	public Integer id;
	
	@ApiField
	public Integer institution;
	
	@ApiField
	public Integer teamid;
	
	@ApiField
	public String teamname;

	/**
	 * Team goals give "Branch / Team", or just the team without a branch name. Branch goals give
	 * the branch; otherwise null.
	 */
	public String getTargetName() {
		String name = null;
		
		if (!AppUtils.isZero(this.teamid)){
			name = this.teamname;
			if (!AppUtils.isNullOrEmpty(this.branchname))
				name = this.branchname + " / " + name;
		} else if (!AppUtils.isZero(this.branchid)) {
			name = this.branchname;
		}
		
		return name;
	}
	
}
