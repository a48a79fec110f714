package us.cytador.models;

import com.google.gson.annotations.Expose;

import app.data.SessionStore;

import app.screen.ScreenRegistry;

import app.util.AppUtils;
import app.util.DateFormatter;

import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import us.cytador.views.HHSurveyLayout;

public class Commitment {

    public static final String ATTENDANCE_SIGNEDUP = "signedup";
    public static final String ATTENDANCE_VALIDATED = "validated";
    public static final String ATTENDANCE_RECORDED = "recorded";
    public static final String ATTENDANCE_WAITLISTED = "waitlisted";
    public static final String ATTENDANCE_REJECTED = "rejected";

    //is my commitment to this opportunity private
    @Expose
    public Integer privacy;

    //the amount of money attached to the commitment
    @Expose
    public Double donation;

    //when set, the validation key is ignored
    @Expose
    private Integer novkey;

    //The timeslot id
    @Expose
    public String timeslotid;

    //The check-in date and time
    @Expose
    public String checkin;

    //The check-out date and time
    @Expose
    public String checkout;

    @Expose
    public Integer timerecorded;

    @Expose
    public Integer timevalidated;

    @Expose
    public Integer plusadults;

    @Expose
    public Integer pluskids;

    @Expose
    public Integer attached;

    @Expose
    public String message;

    /**
     * The attendance status of the current user in the commitment
     * possible values are 'signedup', 'waitlisted', 'recorded', 'validated' and 'rejected'
     */
    @Expose
    public String attendance;

    //When the commitment is scheduled to start
    @Expose
    public String start;

    //The commitment duration in minutes
    @Expose
    public Integer duration;

    //the commitment's id
    @Expose
    public Integer id;

    @Expose
    public HashMap<String, String> coordinatorapprovalnote;

    //the id of the opportunity this commitment is part of
    @Expose
    public String opportunityid;

    //whether the commitment is in the past
    @Expose
    public Integer ispast;

    @Expose
    public HHOpportunitySurvey[] surveys;

    public Integer has_reflection_surveys;
	
    //the attached photos
    @Expose
    public HHPhoto[] photos;

    /**
     * Looks the opportunity up from the session store; without one the result is false.
     */
    public boolean hasUnansweredReflectionSurveys() {
        return this.hasUnansweredReflectionSurveys(null);
    }

    public boolean isUpcoming() {
        return this.isUpcoming(Calendar.getInstance(Locale.US));
    }

    /**
     * True only for an unanswered survey that applies to the opportunity's category and whose
     * timing condition has been reached.
     */
    public boolean hasUnansweredReflectionSurveys(Opportunity opportunity) {
        if (opportunity == null) opportunity = this.getOpportunity();
        if (surveys == null || surveys.length <= 0 || attendance == null || opportunity == null ||
            opportunity.category == null || opportunity.category.id == null) return false;

        // Validated counts as both approved and completed; recorded is completed only.
        boolean approved = attendance.equals(ATTENDANCE_VALIDATED);
        boolean completed = attendance.equals(ATTENDANCE_VALIDATED) || attendance.equals(ATTENDANCE_RECORDED);

        for (HHOpportunitySurvey rs : surveys) {
            if (!AppUtils.isZero(rs.response))              continue;
            if (rs.isCategoryExcluded(opportunity.category.id)) continue;
            if (AppUtils.isNullOrEmpty(rs.when))         continue;

            // So "after-recording" surveys are due once recorded or validated, "after-validating"
            // ones only once validated.
            if (rs.when.equals("after-recording") && completed) return true;
            else if (rs.when.equals("after-validating") && approved) return true;
        }
        return false;
    }

    /**
     * Compares against the scheduled end (start plus duration), so a commitment already underway
     * still counts as upcoming.
     */
    public boolean isUpcoming(Calendar now) {
        return now.before(this.getEndCal());
    }

    /**
     * Duration precedence is validated, then recorded, then scheduled. Example: duration 120 and
     * timerecorded 90 after check-in give check-in plus 90. If validated with timevalidated 60,
     * they give check-in plus 60.
     */
    public Calendar getCalculatedEndCal() {
        Calendar endCal = this.getCalculatedStartCal();

        if (endCal != null) {
            // Unboxes duration, and timerecorded or timevalidated when used, so those must be
            // non-null; attendance must be non-null too.
            int d = this.duration;
            if (this.checkin != null && this.timerecorded > 0)
                d = this.timerecorded;  // preferentially use recorded duration
            d = this.attendance.equals(ATTENDANCE_VALIDATED) ? this.timevalidated : d; // preferentially use validated duration
            endCal.add(Calendar.MINUTE, d);
        }

        return endCal;
    }

    public Calendar getCalculatedStartCal() {
        // The check-in time takes precedence over the scheduled start.
        return AppUtils.parseCalendar(this.checkin == null ? this.start : this.checkin);
    }

    public Calendar getCheckinCal() {
        return AppUtils.parseCalendar(this.checkin);
    }

    public String getCheckinTime() {
        if (AppUtils.isNullOrEmpty(this.checkin)) return "";
        // Locale.US keeps the AM/PM marker in English whatever the device locale.
        DateFormat timeFormat = new SimpleDateFormat("hh:mm a", Locale.US);
        if (ScreenRegistry.debug) Log.i("VolunteerApp", this.checkin);

        try {
            return timeFormat.format(DateFormatter.parseDateTime(this.checkin));
        } catch (ParseException e) {
            e.printStackTrace();
            return "";
        }

    }

    public Calendar getCheckoutCal() {
        return AppUtils.parseCalendar(this.checkout);
    }

    public int getCommitmentid() {
        return this.id;
    }

    public int getDuration() {
        return this.duration;
    }

    //Calculates the Calendar object for the end time of the event
    public Calendar getEndCal() {
        // Scheduled times only, ignoring check-in and recorded or validated time; unlike
        // getCalculatedEndCal.
        Calendar cal = AppUtils.parseCalendar(this.start);

        if (cal != null)
            cal.add(Calendar.MINUTE, this.duration);

        return cal;
    }

    //The institution linked to the commitment's opportunity
    public Integer getInstitutionid() {
        // Requires opportunityid to resolve to an opportunity with an institution.
        return this.getOpportunity().institution.id;
    }

    public Opportunity getOpportunity() {
        if (this.opportunityid == null) return null;

        return SessionStore.instance.getOpportunity(this.opportunityid);
    }

    //returns the short date for the start property
    public String getPrettyShortStartDate() {
        return AppUtils.reformatShortDate(this.start);
    }

    //whether the commitment is private
    public Boolean getPrivacy() {
        // privacy must be non-null; any positive value means private.
        return this.privacy > 0;
    }

    //Calculates the Calendar object for the start time of the event
    public Calendar getStartCal() {
        return AppUtils.parseCalendar(this.start);
    }

    //Returns a Timeslot object for the associated timeslot
    public Timeslot getTimeslot() {
        if (this.timeslotid == null) return null;

        return SessionStore.instance.getTimeslot(this.timeslotid);
    }

    //Whether the attendance has been recorded or validated
    public boolean isAttendanceRecordedOrValidated() {
        // attendance must be non-null.
        return this.attendance.equals(ATTENDANCE_RECORDED) || this.attendance.equals(ATTENDANCE_VALIDATED);
    }

    //Passes each survey's errors to the matching survey layout
    public void setSurveyErrors(ArrayList<HHSurveyLayout> surveyLayouts) {
        // Nothing to do without surveys or layouts
        if (this.surveys == null || this.surveys.length <= 0 || surveyLayouts == null || surveyLayouts.size() <= 0) return;

        // Iterate through all of the surveys
        for (HHOpportunitySurvey survey : this.surveys) {
            if (survey.errors == null || survey.errors.size() <= 0) continue;
            // We have survey errors, cycle through the already created SurveyLayouts and find a match
            for (HHSurveyLayout surveyLayout : surveyLayouts) {
                // Only the first layout with a matching survey id receives the errors.
                if (!survey.id.equals(surveyLayout.getSurveyID())) continue;
                surveyLayout.showErrors(survey.errors);
                break;
            }
        }
    }

    //Whether the validation key should be ignored
    public Boolean shouldIgnoreValidationKey() {
        // A zero novkey means the validation key applies.
        return !AppUtils.isZero(this.novkey);
    }

}
