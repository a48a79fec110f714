/*
 * Holds an organization record with numeric ids for its institution and category;
 * Opportunity.matchesFilters tests id against the "organizations" filter set.
 */
package us.cytador.models;

import com.google.gson.annotations.Expose;

/**
 * Organization.
 */
public class Organization {

    @Expose
    public Integer id;

    @Expose
    public String name;
    
    @Expose
    public Integer institution;
    
    @Expose
    public Integer category;

    @Expose
    public String[] opportunitynames;

    @Expose
    public OpportunityCoordinator coordinator;
    
    
    public String getOrganizationname() {
        return name;
    }

}
