package us.cytador.models;

import com.google.gson.annotations.Expose;
import app.data.SessionStore;
import app.util.AppUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Timeslot.
 */
public class Timeslot {
    public static final String WAITLISTTYPE_AUTO = "auto";
    public static final String WAITLISTTYPE_ADMIN = "admin";
    public static final String WAITLISTTYPE_NOTIFY = "notify";
    
    /**
     * The numeric values do not follow the workflow order, so compare against the constants, not
     * by range.
     */
    public static final int COMMITMENTMODE_FULL = 11;  // signed up and slot is full
    public static final int COMMITMENTMODE_NONE = 0; // not signed up
    
    public static final int COMMITMENTMODE_PAST = 2; // signed up, slot in the past
    public static final int COMMITMENTMODE_IMMUTABLE = 9; // slot/opp not open
    public static final int COMMITMENTMODE_SIGNEDUP = 1;  // signed up for a future slot
    public static final int COMMITMENTMODE_REJECTED = 12;

    public static final int COMMITMENTMODE_CHECKOUT = 4; // signed up, checked in
    public static final int COMMITMENTMODE_CHECKIN = 3; // signed up
    public static final int COMMITMENTMODE_LOGTIME = 5; // signed up, checked in/out and time not logged
    public static final int COMMITMENTMODE_RECORDED = 10; // signed up, time recorded
    public static final int COMMITMENTMODE_VALIDATE = 6; // signed up, needing validation
    public static final int COMMITMENTMODE_VALIDATED = 7; // signed up, validated
    
    public static final int COMMITMENTMODE_RESPOND = 8;
    
    public static final int COMMITMENTMODE_WAITLIST = 13; // not signed up, give sign up for waitlist option
    public static final int COMMITMENTMODE_WAITLISTED = 14; // signed up, waitlisted remove option

    @Expose
    public String id;

    @Expose
    public String opportunityid;

    @Expose
    public String name;

    @Expose
    public String description;

    @Expose
    public String start;

    @Expose
    public Integer duration;

    @Expose
    public Integer maxvolunteers;
    
    @Expose
    public Integer numvolunteers;

    @Expose
    public Integer minimumtimecommitment;
    
    @Expose
    public Integer tracktime;

    @Expose
    public Integer commitmentid;

    @Expose
    public HHTimeslotOption[] options;

    @Expose
    public Integer maxwaitlist;
    
    @Expose
    public String waitlist; // "admin","auto","notify"
    
    @Expose
    public Integer numwaitlist;
    
    @Expose
    public Timeslot[]linkedto;
    
    @Expose
    public String[] participants;
    
    @Expose
    public TimeslotVTO vto;
    
    
    public Commitment getCommitment() {
        if (commitmentid != null && commitmentid != 0) {
            return SessionStore.instance.getCommitment(commitmentid);
        }
        return null;
    }
    
    /**
     * Checks run in priority order: final attendance states, then past slots, then the window that
     * opens 15 minutes before start. Check-in and check-out are offered until 15 minutes after the
     * end. For example, a 10:00 slot of 60 minutes offers them from 9:45 until 11:15.
     */
    public int getCommitmentMode(Commitment commitment) {
        if (commitment == null) {
            return COMMITMENTMODE_NONE;
        }

        // signed up and validated
        if (commitment.attendance.equals("validated")) {
            return COMMITMENTMODE_VALIDATED;
        }
        if (commitment.attendance.equals("rejected")) {
            return COMMITMENTMODE_REJECTED;
        }
        if (commitment.attendance.equals("waitlisted")) {
            return COMMITMENTMODE_WAITLISTED;
        }
        
        // signed up and past end time
        if (commitment.ispast == 1) {
            return COMMITMENTMODE_PAST;
        }

        // signed up, before end time. giving options if in range
        Calendar now = Calendar.getInstance(Locale.US);
        Calendar slotStart = getStartCal();
        slotStart.add(Calendar.MINUTE, -15);
        if (now.after(slotStart)) { // started or starting within 15 minutes
            Opportunity opp = getOpportunity();
            // When the user's institution is inactive, no action is offered inside the window.
            if (opp != null && opp.belongsToInactiveInstitutionForUser()) {
                return COMMITMENTMODE_NONE;
            }

            // checking in and checking out
            if (commitment.attendance.equals("signedup")) {
                // These are true while the time is still missing. So CHECKIN means check-in is
                // due, and CHECKOUT means check-out is due.
                boolean needsCheckin = AppUtils.isNullOrEmpty(commitment.checkin);
                boolean needsCheckout = AppUtils.isNullOrEmpty(commitment.checkout);
                Calendar slotEnd = getEndCal();
                slotEnd.add(Calendar.MINUTE, 15);
                if (now.before(slotEnd)) {
                    if (needsCheckin) {
                        return COMMITMENTMODE_CHECKIN;
                    }
                    if (needsCheckout) {
                        return COMMITMENTMODE_CHECKOUT;
                    }
                }
                
                // check-in or check-out still missing
                if (needsCheckin || needsCheckout) {
                    // if slot has no time tracking, just give state to validate attendance
                    if (isAttendanceOnly()) {
                        return COMMITMENTMODE_CHECKIN;
                    }
                    
                    return COMMITMENTMODE_LOGTIME;
                }
            }

            // Validation is pending unless the commitment skips the validation key or is past.
            if (commitment.shouldIgnoreValidationKey() || commitment.ispast > 0) {
                return COMMITMENTMODE_RECORDED;
            }
            return COMMITMENTMODE_VALIDATE;
        }

        // signed up for future event
        return COMMITMENTMODE_SIGNEDUP;
    }

    // assumes correct usage
    public Calendar getEndCal() {
        // duration is in minutes and must be non-null. A start that fails to parse gives null.
        Calendar endCal = AppUtils.parseCalendar(start);
        if (endCal != null) {
            endCal.add(Calendar.MINUTE, duration);
        }
        return endCal;
    }
    
    /**
     * Returns null when there are no linked slots. The year is added only when a start is over 90
     * days away and in another calendar year. A slot ending on a later day gets a superscript such
     * as "+1 day" or "+2 days".
     */
    public String getLinkedSlotsNoticeInHTML() {
        if (linkedto == null || linkedto.length <= 0) {
            return null;
        }
        
        String line = "<b>This opportunity requires multiple commitments.</b><br>";
        line += "You will also be signed up for the following time slots:<br>";
        
        Opportunity opp = getOpportunity(); // need for timezone
        TimeZone tz = (opp != null) ? opp.getTimeZone() : null;
        Date d;
        for (Timeslot linkedSlot : linkedto) {
            Calendar cal = linkedSlot.getStartCal(); // unfortunately can't associate tz with it
            d = cal.getTime();
            Date dend = linkedSlot.getEndCal().getTime();
            
            String weekday = AppUtils.formatWeekdayDate(d, tz);
            String sStart = AppUtils.formatTime12Hour(d, tz);
            String sEnd = AppUtils.formatTime12Hour(dend, tz);
            String startYear = "";
            Calendar now = Calendar.getInstance();
            if (Math.abs(AppUtils.daysBetween(now.getTime(), d, tz)) > 90 && (now.get(Calendar.YEAR) != cal.get(Calendar.YEAR))) {
                startYear = ", " + AppUtils.formatYear(d, tz);
            }
            
            String overnightend = "";
            long days = AppUtils.daysBetween(d, dend, tz);
            if (days > 0) {
                overnightend = "<sup>+" + days + " day" + ((days > 1) ? "s" : "") + "</sup>";
            }
            
            line += "<br> &nbsp; &nbsp; &nbsp; \u2022 <b>"+weekday+startYear+"</b>, "+
            sStart+" - "+sEnd+overnightend;
        }
        return line;
    }
    
    // assumes correct usage
    public Opportunity getOpportunity() {
        return SessionStore.instance.getOpportunity(opportunityid);
    }

    // start time
    // assumes correct usage
    public Calendar getStartCal() {
        return AppUtils.parseCalendar(start);
    }
    
    // true if time is not tracked
    public boolean isAttendanceOnly() {
        return AppUtils.isZero(tracktime);
    }
    
    /**
     * A commitmentid above zero counts as signed up, so the slot is never full for that user.
     * A max of zero or less means unlimited, for both volunteers and waitlist. The slot fills when
     * volunteers reach the max, or when an admin waitlist has entries, unless the waitlist still
     * has room. For example, max 10 with 10 signed up and a waitlist of 3 out of 5 is not full.
     */
    public boolean isFull() {
        if (commitmentid != null && commitmentid > 0) { // signed up
            return false;
        }
        
        int maxvols = maxvolunteers;
        if (maxvols <= 0) { // unlimited
            return false;
        }
        
        boolean usewaitlist = !AppUtils.isNullOrEmpty(waitlist);
        int numwl = (usewaitlist) ? numwaitlist : 0;
        if (((numwl > 0) && waitlist.equals(WAITLISTTYPE_ADMIN)) || numvolunteers >= maxvols) {
            if (usewaitlist) {
                int maxwl = maxwaitlist;
                if (maxwl <= 0) { // unlimited
                    return false;
                }
                if (numwl < maxwl) {
                    // open slot for waitlist
                    return false;
                }
            }
            return true;
        }
        return false;
    }
    
    /**
     * True when the slot is not full but new sign-ups go to the waitlist. That happens when
     * volunteers are at the max, or when an admin waitlist already has entries.
     */
    public boolean isWaitlisted() {
        if (AppUtils.isNullOrEmpty(waitlist)) {
            return false;
        }
        
        if (isFull()) {
            return false;
        }
        
        int maxvols = maxvolunteers;
        if (maxvols <= 0) {
            return false;
        }
        
        if (numvolunteers >= maxvols) {
            return true;
        }
        
        int numwl = numwaitlist;
        if (waitlist.equals(WAITLISTTYPE_ADMIN) && (numwl > 0)) {
            return true;
        }
        return false;
    }
    
    /**
     * Both values must be non-null. Equal values count as the full duration.
     */
    public Boolean requiresFullDuration() {
        return (minimumtimecommitment >= duration);
    }
    
    // needed to get correct # days to pass in time
    public boolean spansMultipleDays(TimeZone tz) {
        Date dstart = getStartCal().getTime();
        Date dend = getEndCal().getTime();
        return !AppUtils.formatLongDate(dstart, tz).equals(AppUtils.formatLongDate(dend, tz));
    }
    
    /**
     * With no waitlist type, only free space decides. Otherwise only the notify type qualifies,
     * and only while the slot has room and until 60 minutes after the commitment ends.
     */
    public boolean waitlistedCommitmentCanAttend() {
        Commitment commitment = getCommitment();
        if (commitment == null || !commitment.attendance.equals("waitlisted")) {
            return false;
        }
        if (AppUtils.isNullOrEmpty(waitlist)) {
            return !isFull();
        }
        if (isWaitlisted()) {
            return false;
        }
        if (!waitlist.equals(WAITLISTTYPE_NOTIFY)) {
            return false;
        }
        // make sure within window
        Calendar now = Calendar.getInstance(Locale.US);
        Calendar windowEnd = commitment.getEndCal(); // end of window is 1 hr after end time of commitment
        windowEnd.add(Calendar.MINUTE, 60);
        // Using "not before" keeps the exact closing moment inside the window.
        return !windowEnd.before(now);
    }

}
