package us.cytador.models;

import com.google.gson.annotations.Expose;

import app.util.AppUtils;

import java.util.Calendar;
import java.util.HashMap;

// Records a single survey response (whenever someone fills it in)
public class HHSurveyResponse {

    //Files uploaded with the response
    @Expose
    public HashMap<String, HHFileUpload> files;

    //The id of the survey response
    @Expose
    public Integer id;

    //Controls whether the user is capable of editing the response
    @Expose
    public Integer canedit;

    @Expose
    public String status;

    //The responses recorded for the user in the survey, keyed by question ID;
    //each value is either a string or a list of values
    @Expose
    public HashMap<Integer, Object> questions;

    @Expose
    private String created;

    @Expose
    private String updated;

    //Whether the user can edit the response
    public boolean canEditResponse() {
        // A null canedit means no editing; any positive value allows it.
        if (this.canedit == null) return false;

        return this.canedit > 0;
    }

    // Get the Calendar instance for the responses date of creation
    public Calendar createdOnCalendar() {
        // Null when there is no creation date.
        if (AppUtils.isNullOrEmpty(this.created)) return null;
        return AppUtils.parseCalendar(this.created);
    }

    // Get the Calendar instance for the responses date of last update
    public Calendar updatedOnCalendar() {
        // If no updated date attribute, or the updated and created are the same we don't care
        if (AppUtils.isNullOrEmpty(this.updated) || this.updated.equals(this.created)) return null;
        // created and updated are compared as raw strings, so any textual difference counts as an
        // update.
        return AppUtils.parseCalendar(this.updated);
    }

}
