/*
 * One set of figures in HHReport for a user, team, branch or institution: members, participants,
 * validated and season totals, impact.
 */
package us.cytador.models;

import com.google.gson.annotations.Expose;

public class HHReportImpactItem {
	
	@Expose
	public Integer id;
	
	@Expose
	public String name;
	
	@Expose
	public Integer members;
	
	@Expose
	public Integer timevalidated;
	
	@Expose
	public Integer seasonvalidated;
	
	@Expose
	public Integer impact;
	
	@Expose
	public Integer branchid;

    @Expose
    public Integer participants;
	
}
