package us.cytador.models;

import com.google.gson.annotations.Expose;

import app.data.SessionStore;

import java.util.HashMap;

import us.cytador.activities.DrawerBaseActivity;
import us.cytador.views.HHSurveyLayout;

public class HHOpportunitySurvey {

    @Expose
    public HashMap<Integer, String> errors;

    /*
     * the id of the form
     */
    @Expose
    public Integer id;

    /*
     * the survey response; zero or null when unanswered
     */
    @Expose
    public Integer response;

    /*
     * when the survey should be answered, e.g. "after-recording" or "after-validating"
     */
    @Expose
    public String when;

    /*
     * the institution that the survey is associated with
     */
    @Expose
    public Integer institution;

    //The array of categories and their ids specified for the specific form
    @Expose
    private Integer[] categories;

    //Builds a survey layout for this survey and its stored response, or null if the survey is unknown
    public HHSurveyLayout createSurveyLayout(DrawerBaseActivity context) {
        // An unknown survey id yields null rather than an empty layout, so callers must handle
        // null.
        HHSurvey s = SessionStore.instance.getSurvey(this.id);
        if(s == null) return null;

        // response may be zero or null when the survey is unanswered.
        HHSurveyResponse r = SessionStore.instance.getSurveyResponse(s, response);
        HHSurveyLayout sl = new HHSurveyLayout(context);

        sl.bindSurveyResponse(context, s, r);

        return sl;
    }

    //given an id of a category, returns whether the survey does not apply to that category
    public boolean isCategoryExcluded(Integer categoryId) {
        // All surveys apply
        if (categoryId == null || this.categories == null || this.categories.length <= 0) return false;
        // Example: with categories {3, 7}, category 7 applies (false) and category 5 is excluded
        // (true).
        for (Integer i : this.categories)
            if (i.equals(categoryId)) return false;

        return true;
    }

}
