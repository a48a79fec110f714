package us.cytador.models;

import app.api.ApiField;

/**
 * Singular fields hold one impact item; plural fields hold arrays of the same types.
 */
public class HHReport {

	@ApiField
	public HHReportImpactItem branch;
	
	@ApiField
	public HHReportImpactItem[] branches;
	
	@ApiField
	public HHReportTopItem[] categories;
	
	@ApiField
	public HHReportMemberOf[] memberof;
	
	@ApiField
	public HHReportTopItem[] organizations;
	
	@ApiField
	public HHReportImpactItem team;
	
	@ApiField
	public HHReportImpactItem[] teams;

    @ApiField
    public HHReportImpactItem institution;
	
	@ApiField
	public String start;
	
	@ApiField
	public HHReportImpactItem user;
	
}
