package us.cytador.models;

import app.api.ApiField;

import java.util.HashMap;

/**
 * API response.
 */
public class ServiceResponse {

    @ApiField
    public ServiceRequest request;
    
    @ApiField
    public HHSession session;

    @ApiField
    public HHAPI api;

    @ApiField
    public UserProfile user;

    @ApiField
    public Commitment commitment;
    
    @ApiField
    public Commitment commitments[];
    
    @ApiField
    public HHCountriesInfo countries;
    
    @ApiField
    public InstitutionVTOBalance instvto;
    
    @ApiField
    public Category categories[];
    
    @ApiField
    public HashMap<Integer, Category[]> instcategories; // array in dictionary keyed by id

    @ApiField
    public Opportunity[] opportunities;

    /**
     * Several models have both a single and an array field. Any field that is not set stays null,
     * so check it before use.
     */
    @ApiField
    public Opportunity opportunity;

    @ApiField
    public Organization[] organizations;

    @ApiField
    public Timeslot[] timeslots;

    @ApiField
    public Timeslot timeslot;

    @ApiField
    public HHSurvey[] surveys;

    @ApiField
    public HHSurvey survey;

    @ApiField
    public HHGoal goal;

    @ApiField
    public HHReport report;

    @ApiField
    public Integer ongoingcount;

    @ApiField
    public String redirect;
    
    @ApiField
    public HHFileUpload file;
    
    @ApiField
    public HashMap<String, String> note;

    // server errors return an error val
    @ApiField
    public ServiceError error;

}
