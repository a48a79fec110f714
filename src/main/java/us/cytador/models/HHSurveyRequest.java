package us.cytador.models;

import app.api.ApiField;

import java.util.HashMap;

//API request model, not the model used for interface management
public class HHSurveyRequest {

    @ApiField
    public Integer id;

    /**
     * A single integer, unlike the per-question responses map below.
     */
    @ApiField
    public Integer response;

    //on outgoing requests only, collection (keyed array by
    //question ID) of responses
    @ApiField
    public HashMap<Integer, Object> responses;

}
