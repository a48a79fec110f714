package us.cytador.models;

import app.api.ApiField;

import java.util.HashMap;

//Class that represents a commitment, as represented by the API
public class HHRequestCommitment {

    @ApiField
    public Integer privacy;

    @ApiField
    public String validationkey;

    @ApiField
    public Integer usevto;

    @ApiField
    public Integer organizationid;

    @ApiField
    public String start;

    @ApiField
    public Integer duration;

    @ApiField
    public Integer id;

    @ApiField
    public String organizationname;

    /**
     * Options keyed by string, each with an integer value.
     */
    @ApiField
    public HashMap<String, Integer> options;

    @ApiField
    public Integer categoryid;

    @ApiField
    public Integer ispast;

    //the id of the timeslot being committed to
    @ApiField
    public String timeslotid;

    //the name of the opportunity the user was commiting to
    @ApiField
    public String opportunityname;

    @ApiField
    public Integer promote;

    @ApiField
    public Integer pluskids;

    @ApiField
    public Integer plusadults;

    @ApiField
    public String message;

    @ApiField
    public OpportunityCoordinator coordinator;

    //Any surveys that need to be filled out for the given timeslot
    @ApiField
    public HHSurveyRequest[] surveys;

    //The institution the commitment is connected to
    @ApiField
    public Integer institutionid;

    //When the user was logged into the commitment
    @ApiField
    public String checkin;

    //When the user was logged out of the commitment
    @ApiField
    public String checkout;

    //Array of photos
    @ApiField
    public HHPhoto[] photos;

}
