/*
 * Holds one branch or team membership and joins their names.
 */
package us.cytador.models;

import com.google.gson.annotations.Expose;

public class HHReportMemberOf {

	@Expose
	private Integer branchid;
	
	@Expose
	private String branchname;
	
	@Expose
	private Integer teamid;
	
	@Expose
	private String teamname;
	
	/**
	 * Gives "branchname / teamname" when both ids exceed zero, one name when one does, else "";
	 * both ids must be non-null.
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
