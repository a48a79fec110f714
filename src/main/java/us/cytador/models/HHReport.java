/*
 * Gathers report data: figures for the user, team, branch and institution, lists of teams and
 * branches, top categories and organizations, memberships and a start string.
 */
package us.cytador.models;

import com.google.gson.annotations.Expose;

public class HHReport {

	@Expose
	public HHReportImpactItem branch;
	
	@Expose
	public HHReportImpactItem[] branches;
	
	@Expose
	public HHReportTopItem[] categories;
	
	@Expose
	public HHReportMemberOf[] memberof;
	
	@Expose
	public HHReportTopItem[] organizations;
	
	@Expose
	public HHReportImpactItem team;
	
	@Expose
	public HHReportImpactItem[] teams;

    @Expose
    public HHReportImpactItem institution;
	
	@Expose
	public String start;
	
	@Expose
	public HHReportImpactItem user;
	
}
