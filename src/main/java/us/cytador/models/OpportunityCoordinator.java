package us.cytador.models;

import app.api.ApiField;

/**
 * Opportunity coordinator contact.
 */
public class OpportunityCoordinator {

    /**
     * Callers treat null and empty strings alike for these fields.
     */
    @ApiField
    public String name;

    @ApiField
    public String email;

    @ApiField
    public String phone;

}
