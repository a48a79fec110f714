/*
 * Holds a goal with its tiers, featured flag and the branch or team it targets, and builds a
 * display name for that target.
 */
package us.cytador.models;

import com.google.gson.annotations.Expose;

import app.util.AppUtils;

public class HHGoal {
	
	@Expose
	public String description;
	
	@Expose
	public String name;
	
	@Expose
	public HHGoalTier[] tiers;
	
	@Expose
	public Integer branchid;
	
	@Expose
	public String branchname;
	
	@Expose
	public Integer featured;
	
	@Expose
	public Integer id;
	
	@Expose
	public Integer institution;
	
	@Expose
	public Integer teamid;
	
	@Expose
	public String teamname;

	/**
	 * When AppUtils.isZero says teamid is not zero, gives teamname, prefixed with "branchname / "
	 * if a branch name is set; otherwise branchname when branchid is not zero, else null.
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
