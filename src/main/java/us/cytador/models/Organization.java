package us.cytador.models;

import app.api.ApiField;

/**
 * Organization.
 */
public class Organization {

    @ApiField
    public Integer id;

    @ApiField
    public String name;
    
    /**
     * These are plain ids of the institution and category, not nested objects.
     */
    @ApiField
    public Integer institution;
    
    @ApiField
    public Integer category;

    @ApiField
    public String[] opportunitynames;

    @ApiField
    public OpportunityCoordinator coordinator;
    
    
    public String getOrganizationname() {
        return name;
    }

}
