package us.cytador.models;

import com.google.gson.annotations.Expose;

import android.view.View;

import java.util.ArrayList;

public class HHSurveyQuestion {

    //Text on the server - can be an 'empty string' or null
    @Expose
    public String text;

    //The permitted file extensions for the file upload
    @Expose
    public String accepts;

    //The type of the question that's being answered (see the QUESTIONTYPE constants in HHSurvey)
    @Expose
    public String type;

    //The numeric id of the question
    @Expose
    public Integer id;

    //maximum number of files to be uploaded
    @Expose
    public Integer maxfiles;

    //whether the question must be answered
    @Expose
    public Integer required;

    //Text to be shown to the user before they choose a date for the question
    @Expose
    public String datelabel;

    //Text to be shown to the user before they choose a time for the question
    @Expose
    public String timelabel;

    //Content associated with the question (i.e. labels or content for checkboxes/buttons, etc.)
    @Expose
    public String[] answers;

    //Values associated with the content for the question (used for determining what value has been selected)
    @Expose
    public String[] answervalues;

    //the minimum number of responses the question requires
    @Expose
    public Integer minresponses;

    //The maximum number of responses the question is capable of recording
    @Expose
    public Integer maxresponses;

    //The View object that gets added to the current form's layout programmatically
    public transient View view;

    //Object holding all the response values from the user
    private transient ArrayList<String> responses;

    //Adds a response unless it is already present
    public void addResponse(String s) {
        // Keeps responses set-like: the first add creates the list, and a value already present is
        // ignored.
        if (this.responses == null) this.responses = new ArrayList<String>();
        else if (this.responses.contains(s)) return;

        this.responses.add(s);
    }

    //Clears out the current responses if any
    public void clearResponse() {
        // Empties the list but keeps it, so lists returned by getResponses stay attached.
        if (this.responses == null) return;

        this.responses.clear();
    }

    //Clears out the current responses if any
    public void clearResponses() {
        // Same as clearResponse; both names are called.
        this.clearResponse();
    }

    //Returns the first selected or input value
    public String getResponse() {
        // Empty string when nothing is set, and only the first value for multi-value questions.
        if (this.responses == null || this.responses.size() < 1) return "";
        return this.responses.get(0);
    }

    //Return the response objects for the question
    //If the response array doesn't actually have values in it, we'll still hand back the array in case anything wants
    //to start interacting with the values of the array
    public ArrayList<String> getResponses() {
        // Returns the live list, so caller changes alter this question's responses directly.
        if (this.responses == null) this.responses = new ArrayList<String>();

        return this.responses;
    }

    //Removes a response, returning whether it was present
    public boolean removeResponse(String s) {
        // Removes the first occurrence only; duplicates can exist if added through getResponses.
        if (this.responses == null || !this.responses.contains(s)) return false;

        this.responses.remove(s);

        return true;
    }

    /**
     * Replaces everything with one value; for example ["a", "b"] becomes ["x"].
     */
    public void setResponse(String s) {
        if (this.responses == null) this.responses = new ArrayList<String>();
        else this.responses.clear();

        this.responses.add(s);
    }

    //Used primarily for loading values returned from the server
    //accepts either a single String or a list of values
    public void setResponses(Object r) {
        // Null discards the list itself, detaching any list a caller holds. Other types leave
        // responses unchanged.
        if (r == null)                   this.responses = null;
        else if (r instanceof String)    this.setResponse((String) r);
        else if (r instanceof ArrayList) {
            if (this.responses != null) this.responses.clear();

            // Elements become strings via toString, so 3 becomes "3"; duplicate values are
            // dropped.
            for (Object s : (ArrayList) r)
                this.addResponse(s.toString());
        }
    }

}
