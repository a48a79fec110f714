package us.cytador.models;

import app.api.ApiField;

/**
 * Timeslot VTO info.
 */
public class TimeslotVTO {


    /**
     * Both fields stay null unless they are set from the API data.
     */
    @ApiField
    public String status;
    
    @ApiField
    public Integer amount;
    
}
