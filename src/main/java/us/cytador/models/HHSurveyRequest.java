package us.cytador.models;

import com.google.gson.annotations.Expose;

import java.util.HashMap;

//API request model, not the model used for interface management
public class HHSurveyRequest {

    @Expose
    public Integer id;

    /**
     * A single integer, unlike the per-question responses map below.
     */
    @Expose
    public Integer response;

    //on outgoing requests only, collection (keyed array by
    //question ID) of responses
    @Expose
    public HashMap<Integer, Object> responses;

}
