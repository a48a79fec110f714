/*
 * Holds a coordinator's contact fields; Opportunity returns an empty email or phone as an empty
 * string.
 */
package us.cytador.models;

import com.google.gson.annotations.Expose;

/**
 * Opportunity coordinator contact.
 */
public class OpportunityCoordinator {

    @Expose
    public String name;

    @Expose
    public String email;

    @Expose
    public String phone;

}
