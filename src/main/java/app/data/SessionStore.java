/*
 * Holds the signed-in user's state in one shared static instance: the profile, session and report,
 * plus caches of opportunities, timeslots, commitments and surveys keyed by id. A login response
 * goes through onLoginResponse, which records the profile, email and authcode, then hands the
 * lists to loadData. loadData indexes timeslots per opportunity and builds the upcoming id list
 * that getOpportunitiesOn and getUpcomingOpportunities read. The color helpers derive every themed
 * color from the current institution's background hex, bucketed by brightness. Country data for
 * phone inputs is fetched once and given to every input that asked; resetAll returns the store to
 * the signed-out state.
 */
package app.data;

import app.api.ApiRequestTask;

import app.util.AppUtils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.Display;

import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.messaging.FirebaseMessaging;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import us.cytador.R;
import us.cytador.activities.DrawerBaseActivity;
import us.cytador.models.Commitment;
import us.cytador.models.HHCountriesInfo;
import us.cytador.models.HHGoal;
import us.cytador.models.HHReport;
import us.cytador.models.HHRequestUser;
import us.cytador.models.HHSession;
import us.cytador.models.HHSurvey;
import us.cytador.models.HHSurveyResponse;
import us.cytador.models.HHUserDevice;
import us.cytador.models.HHUserOptions;
import us.cytador.models.Institution;
import us.cytador.models.InstitutionVTOBalance;
import us.cytador.models.Opportunity;
import us.cytador.models.ServiceRequest;
import us.cytador.models.ServiceResponse;
import us.cytador.models.Timeslot;
import us.cytador.models.UserProfile;
import us.cytador.views.HHPhoneNumberInput;

/**
 * Callers use the static instance, and several methods reach state through instance rather than
 * this, so the shared object is what they read and change even though the constructor is public.
 */
public final class SessionStore
{
    public static SessionStore instance = new SessionStore();

    private Boolean networkConnected = false;
    /**
     * Stays null until setCommitmentsChanged is called. networkConnected starts false.
     */
    private Boolean commitmentsChanged;

    private UserProfile profile;
    private HHSession session;
    private HHReport report;

    /**
     * Opportunities and timeslots are keyed by string id; loadData and setOngoingIdList add to
     * these maps and never clear them, so they build up across loads until resetAll.
     */
    private final HashMap<String, Opportunity> opportunitiesById = new HashMap<>();
    private final HashMap<String, Timeslot> timeslotsById = new HashMap<>();
    /**
     * Keyed by the int commitment id, which is why removeCommitment and getCommitment unbox their
     * Integer argument.
     */
    private final SparseArray<Commitment> commitmentsById = new SparseArray<>();
    private final SparseArray<HHSurvey> surveysById = new SparseArray<>();

    /**
     * Opportunity ids in the order loadData first met them among the timeslots; only opportunities
     * that have at least one timeslot appear here.
     */
    private String[] upcomingOpportunityIds;
    private String[] ongoingOpportunityIds;
    /**
     * Maps an opportunity id to its timeslot ids in arrival order, with no duplicates; loadData
     * replaces the whole map on each call.
     */
    private HashMap<String, ArrayList<String>> timeslotIdsByOpportunity = new HashMap<>();

    private HHCountriesInfo countriesInfo = null;
    public boolean countriesLoading = false;
    /**
     * Phone inputs that called loadCountries before the country data arrived; onCountriesLoaded
     * drains it.
     */
    private ArrayList pendingPhoneInputs;
    private int ongoingCount = 0;

    private ApiRequestTask countriesTask;

    public String firebaseToken = null;

    public Boolean fcmDeviceTokenNeedsRefresh = false;
    /**
     * Computed once by getCardWidth from the first activity passed in and reused after that.
     */
    private Integer cardWidth = null;
    /**
     * -1 means "not yet seeded"; getUpcomingLabel seeds it from a server string, and after that
     * removeCommitment and incrementUpcomingCount keep it current.
     */
    public Integer upcomingLabelCount = -1;

    private boolean goalsLoaded = false;
    private boolean surveysLoaded = false;
    public Uri pendingDeepLink = null;

    public String pendingAlertMessage;

    public SessionStore() {
    }

    /**
     * The email is stored under a fixed key, and getUserString and saveUserString use that stored
     * email as their own key. It must therefore be written before saveUserString, which is the
     * order onLoginResponse follows.
     */
    private void storeEmail(Context context, String email)
    {
        SharedPreferences sharedPref = context.getSharedPreferences(
                "cytador_prefs",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("Email", email);
        editor.apply();
    }

    public String getEmail(Context context)
    {
        SharedPreferences sharedPref = context.getSharedPreferences(
                "cytador_prefs",
                Context.MODE_PRIVATE);
        return sharedPref.getString("Email", "");
    }

    public Drawable getIconDrawable(Context context)
    {
        int brightness = AppUtils.brightness(getBackgroundColor(context));

        int id = R.drawable.avatar_blue;
        if ( brightness > 210 ) {
            id = R.drawable.avatar_white;
        }
        else
        if ( brightness < 50 ) {
            id = R.drawable.avatar_black;
        }
        return ContextCompat.getDrawable(context, id);
    }

    /**
     * Returns the value saved for the currently stored email, so each account that signed in on
     * the device keeps its own entry.
     */
    public String getUserString(Context context)
    {
        SharedPreferences sharedPref = context.getSharedPreferences(
                "cytador_prefs",
                Context.MODE_PRIVATE);
        return sharedPref.getString(getEmail(context), "");
    }

    public void saveUserString(Context context, String json)
    {
        SharedPreferences sharedPref = context.getSharedPreferences(
                "cytador_prefs",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(getEmail(context), json);
        editor.apply();
    }

    public HHSession getSession()
    {
        return session;
    }

    public String[] getUpcomingIds()
    {
        return upcomingOpportunityIds;
    }

    public String[] getOngoingIds()
    {
        return ongoingOpportunityIds;
    }

    public HHReport getReport()
    {
        return instance.report;
    }

    public void setReport(HHReport report)
    {
        instance.report = report;
    }

    /**
     * Orders opportunities the user has committed to before those they have not. Committed ones
     * are ordered by their commitment's start, the rest by their first timeslot's start, and name
     * breaks ties. Only the first timeslot with a positive commitmentid and a resolvable
     * commitment counts. For example, X (commitment at 10:00) comes before Y (no commitment, first
     * slot at 8:00), because the commitment check runs first.
     */
    private final Comparator<Opportunity> opportunityTimeComparator = new Comparator<Opportunity>() {
        @Override
        public int compare(Opportunity oppty1, Opportunity oppty2) {
            Date startDate1 = null;
            Date commitmentStart1 = null;

            for (Timeslot ts : SessionStore.instance.getTimeslotsForOpportunity(oppty1.id)) {
                if ( startDate1 == null ) startDate1 = ts.getStartCal().getTime();
                if ( ts.commitmentid != null && ts.commitmentid > 0 ) {
                    Commitment timeslotCommitment = ts.getCommitment();
                    if ( timeslotCommitment != null ) {
                        commitmentStart1 = timeslotCommitment.getStartCal().getTime();
                        break;
                    }
                }
            }

            Date startDate2 = null;
            Date commitmentStart2 = null;

            for (Timeslot ts : SessionStore.instance.getTimeslotsForOpportunity(oppty2.id)) {
                if ( startDate2 == null ) startDate2 = ts.getStartCal().getTime();
                if ( ts.commitmentid != null && ts.commitmentid > 0 ) {
                    Commitment timeslotCommitment = ts.getCommitment();
                    if ( timeslotCommitment != null ) {
                        commitmentStart2 = timeslotCommitment.getStartCal().getTime();
                        break;
                    }
                }
            }

            if ( commitmentStart1 != null ) {
                if ( commitmentStart2 == null ) return -1;

                return commitmentStart1.compareTo(commitmentStart2);
            }
            else
            if ( commitmentStart2 != null ) return 1;

            // An opportunity with no indexed timeslots has no start date, so the pair falls back
            // to comparing names alone.
            if ( startDate1 == null || startDate2 == null ) return oppty1.name.compareTo(oppty2.name);

            int startDiff = startDate1.compareTo(startDate2);
            if ( startDiff != 0 ) {
                return startDiff;
            }

            return oppty1.name.compareTo(oppty2.name);
        }
    };

    private final Comparator<Commitment> commitmentStartComparator = new Comparator<Commitment>() {
        @Override
        public int compare(Commitment c1, Commitment c2) {
            return c1.getStartCal().compareTo(c2.getStartCal());
        }
    };

    /**
     * Compares by the first element of each opportunity's own timeslot array, so every opportunity
     * sorted with it needs at least one timeslot.
     */
    private final Comparator<Opportunity> opportunityStartComparator = new Comparator<Opportunity>() {
        @Override
        public int compare(Opportunity oppty1, Opportunity oppty2) {
            return oppty1.getTimeslots()[0].getStartCal().compareTo(oppty2.getTimeslots()[0].getStartCal());
        }
    };

    public void clearUpcomingIds()
    {
        upcomingOpportunityIds = null;
    }

    public void clearGoalsLoaded()
    {
        goalsLoaded = false;
    }

    public void clearOngoingIds()
    {
        ongoingOpportunityIds = null;
    }

    public void addOpportunity(Opportunity oppty)
    {
        opportunitiesById.put(oppty.id, oppty);
    }

    public Opportunity getOpportunity(String opptyId)
    {
        return opportunitiesById.get(opptyId);
    }

    public void addCommitment(Commitment c)
    {
        commitmentsById.put(c.id, c);
    }

    /**
     * The upcoming count is lowered only if the commitment exists, is upcoming and the count is
     * above 0, so a count still at -1 (unseeded) is left alone.
     */
    public void removeCommitment(Integer commitmentId)
    {
        Commitment c = commitmentsById.get(commitmentId);
        if ( c == null ) return;

        if ( c.isUpcoming() && upcomingLabelCount > 0 ) {
            upcomingLabelCount--;
        }

        commitmentsById.remove(commitmentId);
    }

    public Commitment getCommitment(Integer commitmentId)
    {
        return commitmentsById.get(commitmentId);
    }

    public void addTimeslot(Timeslot ts)
    {
        timeslotsById.put(ts.id, ts);
    }

    public Timeslot getTimeslot(String id)
    {
        return timeslotsById.get(id);
    }

    /**
     * Returns an empty array for an opportunity with no indexed timeslots, so callers can loop
     * without a null check. Otherwise the timeslots follow the order in which loadData indexed
     * their ids.
     */
    public Timeslot[] getTimeslotsForOpportunity(String opptyId)
    {
        ArrayList<String> timeslotIds = timeslotIdsByOpportunity.get(opptyId);

        if ( timeslotIds == null ) return new Timeslot[0];

        Timeslot[] timeslots = new Timeslot[timeslotIds.size()];

        for ( int i=0; i<timeslotIds.size(); i++ ) {
            timeslots[i] = SessionStore.instance.getTimeslot(timeslotIds.get(i));
        }

        return timeslots;
    }

    public void setProfile(UserProfile profile)
    {
        this.profile = profile;
    }

    public UserProfile getProfile()
    {
        return profile;
    }

    /**
     * For each incoming survey, responses are merged by id, and on a shared id the incoming
     * response wins. The incoming survey object then replaces the stored one. For example, stored
     * responses 1 and 2 plus incoming 2 and 3 give 1, the incoming 2, and 3. The merged order
     * comes from HashMap values, so it follows no fixed order.
     */
    public void mergeSurveys(HHSurvey[] surveys)
    {
        for ( HHSurvey survey : surveys ) {
            int surveyId = survey.id;
            HashMap<Integer, HHSurveyResponse> responsesById = new HashMap<>();

            HHSurvey existing = surveysById.get(surveyId);
            if ( existing != null && existing.responses != null ) {
                for ( HHSurveyResponse r : existing.responses ) {
                    responsesById.put(r.id, r);
                }
            }

            if ( survey.responses != null ) {
                for ( HHSurveyResponse r : survey.responses ) {
                    responsesById.put(r.id, r);
                }
            }

            survey.responses = responsesById.values().toArray(new HHSurveyResponse[0]);
            surveysById.put(surveyId, survey);
        }
    }

    public HHSurvey getSurvey(int id)
    {
        return surveysById.get(id, null);
    }

    public boolean areSurveysLoaded()
    {
        return surveysLoaded;
    }

    public int getSurveyCount()
    {
        if ( profile == null || profile.surveys == null ) return 0;

        return profile.surveys.length;
    }

    public HHSurvey[] getSurveysForInstitution(int institutionId)
    {
        return collectSurveysForInstitution(institutionId, false);
    }

    public HHSurvey[] getFeaturedSurveysForInstitution(int institutionId)
    {
        return collectSurveysForInstitution(institutionId, true);
    }

    /**
     * Matching uses the summary surveys on the profile, but each result is the full survey from
     * surveysById. A matching survey that mergeSurveys never stored is therefore left out.
     */
    private HHSurvey[] collectSurveysForInstitution(int institutionId, boolean onlyFeatured)
    {
        if ( profile == null || profile.surveys == null ) {
            return new HHSurvey[0];
        }

        ArrayList<HHSurvey> matchingSurveys = new ArrayList<>();
        for ( HHSurvey survey : profile.surveys ) {
            // The featured filter runs before the institution check, so it also drops surveys that
            // would have matched the institution.
            if ( onlyFeatured && AppUtils.isZero(survey.featured ) ) {
                continue;
            }

            Institution surveyInstitution = survey.institution;

            if ( surveyInstitution != null && surveyInstitution.id == institutionId ) {
                HHSurvey fullSurvey = getSurvey(survey.id);
                if ( fullSurvey != null ) {
                    matchingSurveys.add(fullSurvey);
                }
            }
        }

        return matchingSurveys.toArray(new HHSurvey[0]);
    }

    /**
     * Returns null for a null, zero or negative id, a null survey or a survey with no responses;
     * otherwise it does a linear search by boxed equality.
     */
    public HHSurveyResponse getSurveyResponse(HHSurvey survey, Integer responseId)
    {
        if ( responseId == null || responseId <= 0 || survey == null || survey.responses == null ) {
            return null;
        }

        for ( HHSurveyResponse response : survey.responses ) {
            if ( response.id != null && response.id.equals(responseId) ) {
                return response;
            }
        }

        return null;
    }

    /**
     * With no profile, this does nothing and surveysLoaded stays false, so callers relying on
     * areSurveysLoaded will still see "not loaded".
     */
    public void setSurveys(HHSurvey[] surveys)
    {
        if ( profile == null ) return;

        profile.surveys = surveys;
        surveysLoaded = true;
    }

    public void setNetworkConnected(Boolean flag)
    {
        networkConnected = flag;
    }

    public Boolean getNetworkConnected()
    {
        return networkConnected;
    }

    public void setCommitmentsChanged(Boolean flag)
    {
        commitmentsChanged = flag;
    }

    public Boolean getCommitmentsChanged()
    {
        return commitmentsChanged;
    }

    public Institution[] getInstitutions()
    {
        if ( profile == null ) return new Institution[0];

        return profile.getInstitutions();
    }

    /**
     * Linear search over the profile's institutions; each institution's id must be non-null, and a
     * null argument matches nothing.
     */
    public Institution getInstitutionById(Integer id)
    {
        for ( Institution inst : getInstitutions() ) {
            if ( inst.id.equals(id) ) {
                return inst;
            }
        }

        return null;
    }

    /**
     * Returns the first institution that has a positive valid flag, a profile and the status
     * "required"; entries missing any of these are skipped.
     */
    public Institution getRequiredInstitution()
    {
        for ( Institution inst : getInstitutions() ) {
            if ( inst.valid == null || inst.valid <= 0 || inst.profile == null || inst.profile.status == null ) continue;

            if ( inst.profile.status.equals("required") ) return inst;
        }

        return null;
    }

    /**
     * Like setSurveys, this has no effect and leaves goalsLoaded false when there is no profile.
     */
    public void setGoals(HHGoal[] goals)
    {
        if ( profile == null ) return;

        profile.goals = goals;
        goalsLoaded = true;
    }


    /**
     * Only featured goals tied to an institution are returned. institution must be non-null.
     */
    public ArrayList getGoalsForInstitution(Institution institution)
    {
        ArrayList goals = new ArrayList();

        for ( HHGoal g : getGoals() ) {
            if ( AppUtils.isZero(g.featured) || AppUtils.isZero(g.institution) ) continue;

            if ( g.institution.equals(institution.id) ) {
                goals.add(g);
            }
        }

        return goals;
    }

    public HHGoal[] getGoals()
    {
        if ( profile == null ) return new HHGoal[0];

        return profile.goals != null ? profile.goals : new HHGoal[0];
    }

    public boolean areGoalsLoaded()
    {
        return goalsLoaded;
    }


    public int getOngoingCount()
    {
        return ongoingCount;
    }

    /**
     * Inputs that AppUtils.isZero reports as zero become 0; any other value is unboxed into the
     * int field.
     */
    public void setOngoingCount(Integer ongoingCount)
    {
        this.ongoingCount = AppUtils.isZero(ongoingCount) ? 0 : ongoingCount;
    }

    /**
     * Only the available figure is copied over; a balance for an unknown institution, or for one
     * with no vto record, is ignored.
     */
    public void updateVtoBalance(InstitutionVTOBalance balance)
    {
        Institution institution = getInstitutionById(balance.id);
        if ( institution == null || institution.vto == null ) return;

        institution.vto.available = balance.available;
    }

    public boolean hasSurveysOption()
    {
        if ( profile == null ) return false;

        HHUserOptions options = profile.options;
        if ( options == null ) return false;

        return !AppUtils.isZero(options.surveys);
    }

    public int getInstitutionCount()
    {
        if ( profile == null ) return 0;

        return profile.getInstitutions().length;
    }

    public int getValidInstitutionCount()
    {
        if ( profile == null ) return 0;

        return profile.getValidInstitutionCount();
    }

    public void setInstitution(Context context, Institution institution)
    {
        if ( profile == null ) return;

        profile.setInstitution(context, institution);
    }

    public Institution getCurrentInstitution(Context context)
    {
        if ( profile == null ) return null;

        return profile.getInstitution(context);
    }

    public Boolean hasSession()
    {
        return session != null;
    }

    /**
     * Prefixes the six-digit hex with an opaque alpha. For example, "30aee0" becomes "#ff30aee0".
     * If parsing fails for any reason, the same default color as getBackgroundHex is returned.
     */
    public int getBackgroundColor(Context context)
    {
        try {
            String hex = "#ff" + getBackgroundHex(context);
            return Color.parseColor(hex);
        } catch (Exception ex) {
            ex.printStackTrace();
            return Color.parseColor("#ff30aee0");
        }
    }

    public String getBackgroundHex(Context context)
    {
        Institution institution = getCurrentInstitution(context);
        if ( institution == null || AppUtils.isNullOrEmpty(institution.bgcolor) ) return "30aee0";

        return institution.bgcolor;
    }

    /**
     * Very bright backgrounds are darkened by 0.4 and moderately bright ones by 0.2. Dark
     * backgrounds (below 75) are lightened by 0.2, and those from 75 to 145 are returned
     * unchanged. For example, brightness 220 falls in the first bucket.
     */
    public int getAdjustedColor(Context context)
    {
        int color = getBackgroundColor(context);
        int brightness = AppUtils.brightness(color);
        float adjust = 0;
        if (brightness > 210)
        {
            adjust = -0.4f;
        }
        else if (brightness > 145)
        {
            adjust = -0.2f;
        }
        else if (brightness < 75)
        {
            adjust = 0.2f;
        }
        return adjust == 0 ? color : AppUtils.shadeColor(color, adjust);
    }

    /**
     * The brighter the background, the more it is darkened, in steps from -0.7 (above 210) to -0.1
     * (31 to 75); at 30 or below, the color is returned as is.
     */
    public int getDarkerColor(Context context)
    {
        int color = getBackgroundColor(context);
        int brightness = AppUtils.brightness(color);
        float adjust = 0;
        if ( brightness > 210 )
        {
            adjust = -0.7f;
        }
        else if ( brightness > 165 )
        {
            adjust = -0.55f;
        }
        else if ( brightness > 120 )
        {
            adjust = -0.4f;
        }
        else if ( brightness > 75 )
        {
            adjust = -0.25f;
        }
        else if ( brightness > 30 )
        {
            adjust = -0.1f;
        }
        return adjust == 0 ? color : AppUtils.shadeColor(color, adjust);
    }

    /**
     * Level 0 gives -0.4, level 1 gives -0.1 and level 2 gives +0.2; every other level, including
     * negatives, gives +0.4. The shade is applied on top of getAdjustedColor, so two adjustments
     * stack.
     */
    public int getAlphaColor(Context context, int level)
    {
        float adjust;
        if ( level == 0)
        {
            adjust = -0.4f;
        }
        else if ( level == 1 )
        {
            adjust = -0.1f;
        }
        else if ( level == 2 )
        {
            adjust = 0.2f;
        }
        else
        {
            adjust = 0.4f;
        }
        return AppUtils.shadeColor(instance.getAdjustedColor(context), adjust);
    }

    /**
     * Picks the light accent for dark backgrounds (below 70), a second dark accent for very bright
     * ones (above 210) and the standard dark accent in between.
     */
    public int getThemeColor(Context context)
    {
        int backgroundColor = getBackgroundColor(context);
        int brightness = AppUtils.brightness(backgroundColor);
        int colorId;
        if ( brightness < 70 )
        {
            colorId = R.color.colorAccentLight;
        }
        else if ( brightness > 210 )
        {
            colorId = R.color.colorAccentDark2;
        }
        else
        {
            colorId = R.color.colorAccentDark;
        }
        return context.getResources().getColor(colorId);
    }

    /**
     * Backgrounds brighter than 180 get a heavily darkened version of themselves as the contrast
     * color; all others get white.
     */
    public int getContrastColor(Context context)
    {
        int color = getBackgroundColor(context);
        int brightness = AppUtils.brightness(color);
        if ( brightness > 180 )
        {
            return AppUtils.shadeColor(color, -0.7f);
        }
        return Color.WHITE;
    }

    public int getBrandColor(Context context)
    {
        return getThemeColor(context);
    }

    public int getPrimaryColor(Context context)
    {
        return getBackgroundColor(context);
    }

    public int getHeaderColor(Context context)
    {
        return context.getResources().getColor(R.color.transBlack);
    }

    public String getTwitterHashtag(Context context)
    {
        Institution institution = getCurrentInstitution(context);
        if ( institution == null || AppUtils.isNullOrEmpty(institution.twitterhashtag) ) {
            return "";
        }
        return institution.twitterhashtag;
    }

    /**
     * The institution's own label wins when it is set; otherwise the profile's default is used, or
     * an empty string when there is no profile.
     */
    public String getOngoingLabel(Context context)
    {
        Institution institution = getCurrentInstitution(context);
        if ( institution != null && !AppUtils.isNullOrEmpty(institution.ongoinglabel) ) {
            return institution.ongoinglabel;
        }

        return profile == null ? "" : profile.getOngoingOpportunityDefaultLabel();
    }

    /**
     * The count string is parsed only on the first call after a reset. After that the in-memory
     * count is used and the argument is ignored. A missing or non-numeric string seeds 0. For
     * example, "5" gives "5 upcoming", and zero gives an empty label.
     */
    public String getUpcomingLabel(String countString)
    {
        if ( upcomingLabelCount < 0 ) {
            upcomingLabelCount = 0;
            if ( !AppUtils.isNullOrEmpty(countString) ) {
                try {
                    upcomingLabelCount = Integer.valueOf(countString);
                } catch (NumberFormatException ex) { }
            }
        }

        if ( upcomingLabelCount <= 0 ) return "";

        return upcomingLabelCount.toString() + " upcoming";
    }

    /**
     * Converts the screen width to dp, subtracts 170 dp and converts back to pixels. For example,
     * 1080 px at density 2.625 is about 411.4 dp, minus 170 is 241.4 dp, giving 633 px after
     * truncation.
     */
    public Integer getCardWidth(Activity activity)
    {
        if ( cardWidth == null ) {
            Display display = activity.getWindowManager().getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();

            display.getMetrics(outMetrics);

            float density  = activity.getResources().getDisplayMetrics().density;
            double dpWidth  = outMetrics.widthPixels / density;
            dpWidth -= 170.0;

            cardWidth = (int)(dpWidth * density);
        }

        return cardWidth;
    }

    /**
     * The profile and session are replaced even when resp.user or resp.session is null. The
     * authcode is saved and the push token is checked only when the session carries an authcode.
     * The response's opportunity, commitment and timeslot arrays must be non-null, because
     * loadData iterates them directly.
     */
    public void onLoginResponse(ServiceResponse resp, DrawerBaseActivity activity)
    {
        if ( resp == null ) return;

        instance.setProfile(resp.user);

        if ( resp.user != null ) instance.storeEmail(activity, resp.user.getEmailAddress());

        this.session = resp.session;

        if ( this.session != null && this.session.authcode != null ) {
            instance.saveUserString(activity, this.session.authcode);
            instance.updatePushToken(activity);
        }

        loadData(resp.opportunities, resp.commitments, resp.timeslots);
    }

    /**
     * Asks for review info asynchronously; the flow is launched from the completion callback.
     */
    public void requestReview(DrawerBaseActivity activity)
    {
        ReviewManager client = ReviewManagerFactory.create(activity);

        client.requestReviewFlow().addOnCompleteListener (task -> {
            handleResult(client, activity, task);
        });
    }

    /**
     * A failed request ends here without any message, so the user sees nothing.
     */
    private static void handleResult(ReviewManager client, DrawerBaseActivity activity, Task task)
    {
        if ( ! task.isSuccessful() ) return;

        ReviewInfo result = (ReviewInfo)task.getResult();

        client.launchReviewFlow(activity, result);
    }

    /**
     * Opportunities and commitments are added to the existing maps. The per-opportunity timeslot
     * index is rebuilt from this call's timeslots only.
     */
    public void loadData(Opportunity[] opportunities, Commitment[] commitments, Timeslot[] timeslots)
    {
        for ( Opportunity oppty : opportunities ) instance.addOpportunity(oppty);

        for ( Commitment c : commitments ) instance.addCommitment(c);

        // The index is rebuilt each time, so opportunities with no timeslots in this load drop out
        // of the upcoming list even though they stay in opportunitiesById.
        timeslotIdsByOpportunity = new HashMap<>();
        ArrayList<String> sortedOpportunityIds = new ArrayList<>();
        for ( Timeslot ts : timeslots ) {
            instance.addTimeslot(ts);
            ArrayList<String> timeslotIds = timeslotIdsByOpportunity.get(ts.opportunityid);
            if ( timeslotIds == null ) {
                timeslotIds = new ArrayList<>();
                timeslotIds.add(ts.id);
                timeslotIdsByOpportunity.put(ts.opportunityid, timeslotIds);
                sortedOpportunityIds.add(ts.opportunityid);
            }
            else {
                // A repeated timeslot id is skipped. For example, timeslots A(op1), B(op2), C(op1)
                // and A(op1) give op1 → [A, C] and op2 → [B], with upcoming ids [op1, op2].
                if ( timeslotIds.contains(ts.id) ) continue;

                timeslotIds.add(ts.id);
            }
        }

        upcomingOpportunityIds = new String[sortedOpportunityIds.size()];
        upcomingOpportunityIds = sortedOpportunityIds.toArray(upcomingOpportunityIds);
    }

    /**
     * Returns cached data at once. Otherwise the input is queued and null is returned, and the
     * input receives the data later through onCountriesLoaded. Every caller is queued, but only
     * the first one starts the request.
     */
    public HHCountriesInfo loadCountries(HHPhoneNumberInput input, DrawerBaseActivity activity)
    {
        if ( countriesInfo != null ) return countriesInfo;

        if ( pendingPhoneInputs == null ) pendingPhoneInputs = new ArrayList();
        pendingPhoneInputs.add(input);

        // While a request is in flight, later callers just wait in the queue, so only one
        // countries request runs at a time.
        if ( countriesLoading ) return null;

        countriesLoading = true;

        countriesTask = new ApiRequestTask("countries-phone", new ServiceRequest(), activity);
        countriesTask.execute();

        return null;
    }

    /**
     * Caches the countries and pushes them to every queued input. The queue is then emptied, and
     * later loadCountries calls return the cache directly.
     */
    public void onCountriesLoaded(ServiceResponse response)
    {
        countriesInfo = response.countries;

        for ( Object o : pendingPhoneInputs ) {
            HHPhoneNumberInput pendingInput = (HHPhoneNumberInput)o;
            pendingInput.setCountryInfo(countriesInfo);
        }

        pendingPhoneInputs.clear();
    }

    /**
     * Registers each opportunity and replaces the ongoing id list, keeping the order of the given
     * array.
     */
    public void setOngoingIdList(Opportunity[] opportunities)
    {
        ArrayList<String> opptyIds = new ArrayList<>();

        for ( Opportunity oppty : opportunities ) {
            instance.addOpportunity(oppty);
            opptyIds.add(oppty.id);
        }

        ongoingOpportunityIds = new String[opptyIds.size()];
        ongoingOpportunityIds = opptyIds.toArray(ongoingOpportunityIds);
    }

    /**
     * Days are compared as "yyyy-MM-dd" strings in the device's default time zone. For each
     * upcoming opportunity, the first timeslot that has not ended and starts on that day selects
     * it. The results are sorted with opportunityTimeComparator and cut to three.
     */
    public ArrayList getOpportunitiesOn(Calendar date)
    {
        long now = Calendar.getInstance().getTimeInMillis();
        Date searchDate = date.getTime();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String searchDateStr = formatter.format(searchDate);
        ArrayList foundOppties = new ArrayList();

        if ( upcomingOpportunityIds != null ) {
            for ( String id : upcomingOpportunityIds ) {
                Timeslot[] timeslots = SessionStore.instance.getTimeslotsForOpportunity(id);

                Opportunity oppty = null;
                for ( Timeslot ts : timeslots ) {
                    // Timeslots that ended before now never count, even when they started on the
                    // searched day.
                    if ( ts.getEndCal().getTimeInMillis() < now ) continue;

                    String ds = formatter.format(ts.getStartCal().getTime());
                    if ( ds.equals(searchDateStr) ) {
                        oppty = ts.getOpportunity();
                        break;
                    }
                }

                if ( oppty == null ) continue;

                foundOppties.add(oppty);
            }
        }

        Collections.sort(foundOppties, opportunityTimeComparator);

        // Copies the sublist so the caller gets an independent list of at most three entries.
        return new ArrayList(foundOppties.subList(0, Math.min(foundOppties.size(), 3)));
    }

    /**
     * Keeps opportunities whose first timeslot starts between now and 14 days from now and that
     * are not already in the given list. It returns the three earliest by that first start.
     */
    public ArrayList getUpcomingOpportunities(ArrayList upcomingOppties)
    {
        Calendar minDate = Calendar.getInstance();
        long minDateTime = minDate.getTimeInMillis();
        minDate.add(Calendar.DAY_OF_YEAR, 14);
        long maxDateTime = minDate.getTimeInMillis();

        ArrayList relevantUpcomingOppties = new ArrayList();
        if ( upcomingOpportunityIds != null ) {
            for ( String id : upcomingOpportunityIds ) {
                Timeslot[] timeslots = SessionStore.instance.getTimeslotsForOpportunity(id);
                if ( timeslots.length < 1 ) continue;

                // Only the first timeslot is checked. An opportunity whose first slot has passed
                // is excluded even if a later slot falls inside the window.
                long startDateTime = timeslots[0].getStartCal().getTimeInMillis();
                if ( startDateTime < minDateTime ) continue;

                if ( startDateTime > maxDateTime ) continue;

                Opportunity oppty = timeslots[0].getOpportunity();
                if ( upcomingOppties.contains(oppty) ) continue;

                relevantUpcomingOppties.add(oppty);
            }
        }

        Collections.sort(relevantUpcomingOppties, opportunityStartComparator);

        return new ArrayList(relevantUpcomingOppties.subList(0, Math.min(relevantUpcomingOppties.size(), 3)));

    }

    /**
     * Picks commitments that started in the last 14 days and are still not flagged past. Rejected
     * or waitlisted attendance is dropped, as are commitments without a timeslot or in rejected
     * mode. Validated ones are kept only while reflection surveys are unanswered.
     */
    public ArrayList getPastCommitments()
    {
        Calendar minDate = Calendar.getInstance();
        long currentTime = minDate.getTimeInMillis();
        minDate.add(Calendar.DAY_OF_YEAR, -14);
        long minDateTime = minDate.getTimeInMillis();

        ArrayList relevantPastCommitments = new ArrayList();

        for (int i = 0; i < commitmentsById.size(); i++) {
            Commitment c = commitmentsById.valueAt(i);

            // Don't show commitment cards for past commitments.
            if ( c.ispast > 0 ) continue;

            // Attendance must be non-null for every stored commitment, since it is compared with
            // equals on the field itself.
            if ( c.attendance.equals("rejected") ) continue;

            if ( c.attendance.equals("waitlisted") ) continue;

            long startDateTime = c.getStartCal().getTimeInMillis();

            // The window runs from 14 days ago up to now, so commitments starting later today are
            // excluded until their start time passes.
            if ( startDateTime < minDateTime || startDateTime > currentTime ) continue;

            Timeslot ts = c.getTimeslot();
            if ( ts == null ) continue;

            int mode = ts.getCommitmentMode(c);

            if ( mode == Timeslot.COMMITMENTMODE_REJECTED ) continue;

            if ( mode == Timeslot.COMMITMENTMODE_VALIDATED ) {
                if ( !c.hasUnansweredReflectionSurveys() ) continue;
            }

            relevantPastCommitments.add(c);
        }

        // Sorting ascending and then reversing puts the most recent start first, so the three kept
        // are the newest.
        Collections.sort(relevantPastCommitments, commitmentStartComparator);
        Collections.reverse(relevantPastCommitments);

        return new ArrayList(relevantPastCommitments.subList(0, Math.min(relevantPastCommitments.size(), 3)));
    }

    /**
     * Runs only with a profile and a non-empty session authcode. The stored token is then fetched
     * asynchronously, and the server is sent the device token only when it differs from the one on
     * the profile.
     */
    public void updatePushToken(DrawerBaseActivity activity)
    {
        if ( this.profile == null ) return;

        HHSession currSession = this.session;

        if ( currSession == null || AppUtils.isNullOrEmpty(currSession.authcode) ) return;

        // The refresh flag is cleared before the asynchronous fetch, so it reads false even if the
        // fetch later fails.
        instance.fcmDeviceTokenNeedsRefresh = false;

        // The profile's token is captured now, so the callback compares against the value at call
        // time, not any later profile.
        final String pushToken = profile.pushtoken;

        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {

                    @Override
                    public void onComplete(Task<String> task) {
                        if ( !task.isSuccessful() ) return;
                        // Get new FCM registration token
                        String token = task.getResult();

                        instance.firebaseToken = token;

                        // firebaseToken is recorded before these checks, so it holds the latest
                        // fetched value even when no update is sent.
                        if ( AppUtils.isNullOrEmpty(token) ) return;
                        if ( token.equals(pushToken) ) return;

                        ServiceRequest req = new ServiceRequest();
                        req.user = new HHRequestUser();
                        req.user.device = new HHUserDevice();
                        req.user.device.token = token;
                        req.user.device.type = "firebase";

                        new ApiRequestTask("notification-updatedevice", req, activity).execute();
                    }
                });
    }

    /**
     * Does nothing while the count is unseeded (-1), leaving the first getUpcomingLabel call to
     * seed it from the server value.
     */
    public void incrementUpcomingCount()
    {
        if ( upcomingLabelCount < 0 ) return;

        upcomingLabelCount++;
    }

    /**
     * Reads a comma-separated list of ids stored per current institution and marks each one true.
     * With no institution or no stored value, the map is empty. Every entry must parse as an int.
     */
    public SparseBooleanArray getReportBranches(Context context)
    {
        SparseBooleanArray map = new SparseBooleanArray();

        Institution inst = getCurrentInstitution(context);
        if ( inst == null ) return map;

        SharedPreferences sharedPref = context.getSharedPreferences(
                "cytador_prefs",
                Context.MODE_PRIVATE);
        String pref_id = "ReportBranches-" + inst.id;
        String values = sharedPref.getString(pref_id, "");
        if ( AppUtils.isNullOrEmpty(values) ) return map;

        String[] ids = values.split(",");
        for ( String id : ids ) {
            map.put(Integer.parseInt(id), true);
        }

        return map;
    }

    /**
     * Writes only the ids whose value is true, joined by commas. For example, {4: true, 9: true}
     * becomes "4,9". An empty or null map removes the key instead of storing an empty string.
     */
    private void saveReportTeams(SparseBooleanArray reportTeams, Context context) {
        Institution institution = getCurrentInstitution(context);
        if (institution == null) {
            return;
        }

        SharedPreferences sharedPreferences = context.getSharedPreferences("cytador_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (reportTeams != null && reportTeams.size() > 0) {
            ArrayList<Integer> teamIds = new ArrayList<>(reportTeams.size());

            for (int i = 0; i < reportTeams.size(); i++) {
                int id = reportTeams.keyAt(i);
                boolean val = reportTeams.get(id, false);
                if (val) {
                    teamIds.add(id);
                }
            }
            editor.putString("ReportTeams-" + institution.id, TextUtils.join(",", teamIds));
        } else {
            editor.remove("ReportTeams-" + institution.id);
        }
        editor.apply();
    }

    /**
     * Read-modify-write against the preferences: the stored set is loaded, one id is added and the
     * whole set is saved back. The same applies to deleteReportTeam.
     */
    public void addReportTeam(Integer teamId, Context context) {
        SparseBooleanArray reportTeams = getReportTeams(context);
        reportTeams.put(teamId, true);
        saveReportTeams(reportTeams, context);
    }

    public void deleteReportTeam(Integer teamId, Context context) {
        SparseBooleanArray reportTeams = getReportTeams(context);
        reportTeams.delete(teamId);
        saveReportTeams(reportTeams, context);
    }

    /**
     * Mirrors getReportBranches, but uses the key that saveReportTeams writes, so teams added or
     * deleted above show up here.
     */
    public SparseBooleanArray getReportTeams(Context context)
    {
        SparseBooleanArray map = new SparseBooleanArray();

        Institution inst = getCurrentInstitution(context);
        if ( inst == null ) return map;

        SharedPreferences sharedPref = context.getSharedPreferences(
                "cytador_prefs",
                Context.MODE_PRIVATE);
        String pref_id = "ReportTeams-" + inst.id;
        String values = sharedPref.getString(pref_id, "");
        if ( AppUtils.isNullOrEmpty(values) ) return map;

        String[] ids = values.split(",");
        for ( String id : ids ) {
            map.put(Integer.parseInt(id), true);
        }

        return map;
    }

    /**
     * The user string is blanked before the email, because saveUserString keys by the stored
     * email. The other order would leave the old authcode under the old email. The profile becomes
     * an empty UserProfile rather than null, so later profile-null guards do not trip. cardWidth,
     * firebaseToken, the flags, pendingDeepLink and pendingAlertMessage are left as they are.
     */
    public void resetAll(Context context)
    {
        saveUserString(context, "");
        storeEmail(context, "");

        setProfile(new UserProfile());
        this.session = null;
        this.report = null;

        this.upcomingOpportunityIds = null;
        this.ongoingOpportunityIds = null;

        this.opportunitiesById.clear();
        this.commitmentsById.clear();
        this.timeslotsById.clear();
        this.surveysById.clear();

        this.timeslotIdsByOpportunity.clear();
        this.countriesInfo = null;
        this.countriesLoading = false;
        this.pendingPhoneInputs = null;

        if ( this.countriesTask != null ) {
            this.countriesTask.cancel(true);
            this.countriesTask = null;
        }

        this.upcomingLabelCount = -1;
        this.goalsLoaded = false;
        this.surveysLoaded = false;
    }

}
