package us.cytador.models;

import app.api.ApiField;

/**
 * Shared by report entries for users, teams, branches and institutions alike.
 */
public class HHReportImpactItem {
	
	@ApiField
	public Integer id;
	
	@ApiField
	public String name;
	
	@ApiField
	public Integer members;
	
	@ApiField
	public Integer timevalidated;
	
	@ApiField
	public Integer seasonvalidated;
	
	@ApiField
	public Integer impact;
	
	@ApiField
	public Integer branchid;

    @ApiField
    public Integer participants;
	
}
