/*
 * Holds a location's address parts and URL; Opportunity joins name through country into a one-line
 * map address and returns url for virtual locations.
 */
package us.cytador.models;

import com.google.gson.annotations.Expose;

/**
 * Opportunity location.
 */
public class OpportunityLocation {

    @Expose
    public String name;

    @Expose
    public String address;

    @Expose
    public String address2;

    @Expose
    public String city;

    @Expose
    public String state;

    @Expose
    public String postal;

    @Expose
    public String country;

    @Expose
    public String description;

    @Expose
    public String url;

}
