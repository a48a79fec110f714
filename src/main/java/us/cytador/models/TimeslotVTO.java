/*
 * Holds a timeslot's VTO status and amount as read from the API.
 */
package us.cytador.models;

import com.google.gson.annotations.Expose;

/**
 * Timeslot VTO info.
 */
public class TimeslotVTO {


    @Expose
    public String status;
    
    @Expose
    public Integer amount;
    
}
