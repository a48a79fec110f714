package us.cytador.models;

import com.google.gson.annotations.Expose;

import java.util.HashMap;

//Class that represents a commitment, as represented by the API
public class HHRequestCommitment {

    @Expose
    public Integer privacy;

    @Expose
    public String validationkey;

    @Expose
    public Integer usevto;

    @Expose
    public Integer organizationid;

    @Expose
    public String start;

    @Expose
    public Integer duration;

    @Expose
    public Integer id;

    @Expose
    public String organizationname;

    /**
     * Options keyed by string, each with an integer value.
     */
    @Expose
    public HashMap<String, Integer> options;

    @Expose
    public Integer categoryid;

    @Expose
    public Integer ispast;

    //the id of the timeslot being committed to
    @Expose
    public String timeslotid;

    //the name of the opportunity the user was commiting to
    @Expose
    public String opportunityname;

    @Expose
    public Integer promote;

    @Expose
    public Integer pluskids;

    @Expose
    public Integer plusadults;

    @Expose
    public String message;

    @Expose
    public OpportunityCoordinator coordinator;

    //Any surveys that need to be filled out for the given timeslot
    @Expose
    public HHSurveyRequest[] surveys;

    //The institution the commitment is connected to
    @Expose
    public Integer institutionid;

    //When the user was logged into the commitment
    @Expose
    public String checkin;

    //When the user was logged out of the commitment
    @Expose
    public String checkout;

    //Array of photos
    @Expose
    public HHPhoto[] photos;

}
