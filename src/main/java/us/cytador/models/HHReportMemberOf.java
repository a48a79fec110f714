package us.cytador.models;

import app.api.ApiField;

public class HHReportMemberOf {

	@ApiField
	private Integer branchid;
	
	@ApiField
	private String branchname;
	
	@ApiField
	private Integer teamid;
	
	@ApiField
	private String teamname;
	
	/**
	 * Example: branch "North" and team "Red" give "North / Red"; a team only gives "Red". Both ids
	 * must be non-null.
	 */
	public String getName() {
		String s = "";
		
		if (this.branchid > 0) {
			s += this.branchname;
			if (this.teamid > 0)
				s +=  " / ";
		}
		
		if (this.teamid > 0)
			s += this.teamname;
		
		return s;
	}
	
}
