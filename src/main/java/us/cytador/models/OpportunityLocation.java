package us.cytador.models;

import app.api.ApiField;

/**
 * Opportunity location.
 */
public class OpportunityLocation {

    /**
     * Null or empty parts are skipped when building the one-line map address.
     */
    @ApiField
    public String name;

    @ApiField
    public String address;

    @ApiField
    public String address2;

    @ApiField
    public String city;

    @ApiField
    public String state;

    @ApiField
    public String postal;

    @ApiField
    public String country;

    @ApiField
    public String description;

    @ApiField
    public String url;

}
