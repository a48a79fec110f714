package us.cytador.models;

import com.google.gson.annotations.Expose;

import java.util.HashMap;

public class HHSurvey {

    //Question types used by surveys
    public static final String QUESTIONTYPE_INSTRUCTIONS = "content";
    public static final String QUESTIONTYPE_HEADER = "header";
    public static final String QUESTIONTYPE_SELECTBOX = "select";
    public static final String QUESTIONTYPE_MULTISELECT = "multiselect";
    public static final String QUESTIONTYPE_TEXTFIELD = "textfield";
    public static final String QUESTIONTYPE_TEXTAREA = "textarea";
    public static final String QUESTIONTYPE_CHECKBOXES = "checkboxes";
    public static final String QUESTIONTYPE_FILEUPLOAD = "upload";
    public static final String QUESTIONTYPE_DATETIME = "datetime";
    public static final String QUESTIONTYPE_DATE = "date";
    public static final String QUESTIONTYPE_TIME = "time";

    //Error messages returned from the server
    @Expose
    public HashMap<Integer, String> errors;

    //The user's response to this survey, if any
    @Expose
    public HHSurveyResponse response;

    //Array of what responses have been recorded
    @Expose
    public HHSurveyResponse[] responses;

    //The description of the survey, if it exists
    @Expose
    public String description;

    //The title of the Survey to be displayed to APP users
    @Expose
    public String title;

    //The ID of the Survey
    @Expose
    public Integer id;

    @Expose
    public String submit;

    //Whether the survey is featured
    @Expose
    public Integer featured;

    //Array of questions associated with the object
    @Expose
    public HHSurveyQuestion[] questions;

    //The institution object associated with the survey
    @Expose
    public Institution institution;

    //Check if the user has responded to the survey yet
    public boolean hasResponded() {
        // Only a positive response id counts; a null or zero id means nothing has been saved.
        return this.response != null && this.response.id != null && this.response.id > 0;
    }

    /**
     * Loads a response's answers into the questions. A null response or answer map clears every
     * question so earlier answers don't linger. questions must be non-null.
     */
    public void setQuestionResponsesForSurveyResponse(HHSurveyResponse r) {
        for (HHSurveyQuestion q : this.questions) {
            // A question missing from the map gets null, which drops its responses entirely.
            if (r == null || r.questions == null)
                q.clearResponses();
            else
                q.setResponses(r.questions.get(q.id));
        }
    }

}
