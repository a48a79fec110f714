/*
 * Receives a parsed API reply in which each field is filled only when the reply carries that key,
 * so for any one command most fields stay null. Single and array forms, such as commitment and
 * commitments, sit side by side, and which one is set depends on the command. error is set by the
 * server or, after a local failure, by ServiceRequest.performServiceRequest with code 97.
 */
package us.cytador.models;

import com.google.gson.annotations.Expose;

import java.util.HashMap;

/**
 * API response.
 */
public class ServiceResponse {

    @Expose
    public ServiceRequest request;
    
    @Expose
    public HHSession session;

    @Expose
    public HHAPI api;

    @Expose
    public UserProfile user;

    @Expose
    public Commitment commitment;
    
    @Expose
    public Commitment commitments[];
    
    @Expose
    public HHCountriesInfo countries;
    
    @Expose
    public InstitutionVTOBalance instvto;
    
    @Expose
    public Category categories[];
    
    @Expose
    public HashMap<Integer, Category[]> instcategories; // array in dictionary keyed by id

    @Expose
    public Opportunity[] opportunities;

    @Expose
    public Opportunity opportunity;

    @Expose
    public Organization[] organizations;

    @Expose
    public Timeslot[] timeslots;

    @Expose
    public Timeslot timeslot;

    @Expose
    public HHSurvey[] surveys;

    @Expose
    public HHSurvey survey;

    @Expose
    public HHGoal goal;

    @Expose
    public HHReport report;

    @Expose
    public Integer ongoingcount;

    @Expose
    public String redirect;
    
    @Expose
    public HHFileUpload file;
    
    @Expose
    public HashMap<String, String> note;

    // server errors return an error val
    @Expose
    public ServiceError error;

}
