/*
 * Collects app-wide constants: the app name and version strings, share text, production and dev
 * endpoints for the service and upload scripts, a splash length, a password length and check-in
 * offsets. At class load the static block joins APP_VERSION with the Build release, manufacturer
 * and model into clientIdentifier, so that value is fixed for the process. The nested ScreenId
 * enum pairs each screen with a layout resource and one of the private log tags, exposed through
 * its getters. devMode is the only static field here that can be reassigned at run time.
 */
package app.screen;

import android.os.Build;

import us.cytador.R;

public class ScreenRegistry {
    public static final String APP_NAME = "VolunteerBuddy";
    public static final String APP_VERSION = "8.7";
    public static final String INTERFACE_VERSION = "3.9";
    public static final String CYTADOR_PREFS = "cytador_prefs";
    public static final String SHARE_TITLE = "I'm using the Volunteer Buddy App";
    public static final String SHARE_CAPTION = "I'm using Volunteer Buddy to contribute to my community! Check it out for yourself.";
    public static final String SHARE_URL = "https://www.volunteerbuddy.example";
    /**
     * Boxed Boolean fixed at false, so unboxing it in a condition cannot hit null.
     */
    public static final Boolean debug = false;
    /** Picks the dev API hosts in ServiceRequest. */
    public static boolean devMode = false;
    /**
     * Each endpoint has a DEBUG_ twin on a dev host with the same 3.0 path and script name.
     */
    public static final String SERVICE_URL = "https://api.volunteerbuddy.example/3.0/service.php";
    public static final String DEBUG_SERVICE_URL = "https://dev-api.volunteerbuddy.example/3.0/service.php";
    public static final String UPLOAD_URL = "https://api.volunteerbuddy.example/3.0/upload.php";
    public static final String DEBUG_UPLOAD_URL = "https://dev-api.volunteerbuddy.example/3.0/upload.php";
    public static final int SPLASH_DISPLAY_LENGTH = 2000;
    public static final int PWD_LENGTH = 8;
    /**
     * Signed minute offsets: adding -15 to a time moves it 15 minutes earlier and adding 15 moves
     * it 15 minutes later, giving a window that reaches 15 minutes before and after.
     */
    public static final int PRE_CHECK_IN_MINUTES = -15;
    public static final int POST_CHECK_OUT_MINUTES = 15;
    /**
     * Blank final assigned once in the static block below; Java rejects a second assignment or
     * none.
     */
    public static final String clientIdentifier;
    /**
     * This must stay declared above the static block, or clientIdentifier would read it as null.
     */
    private static final String device = Build.MANUFACTURER + ", " + Build.MODEL;
    /**
     * These log tags are private and reachable only through ScreenId.getAppLogStr().
     */
    private static final String LOG_SPLASH = "VolunteerBuddy-Android:Splash";
    /**
     * Every tag has the form VolunteerBuddy-Android: plus a screen label, so logs from all screens
     * share one prefix to filter on.
     */
    private static final String LOG_LOGIN = "VolunteerBuddy-Android:Login";
    private static final String LOG_FORGOTPWD = "VolunteerBuddy-Android:ForgotPwd";
    private static final String LOG_RESET_PWD = "VolunteerBuddy-Android:ResetPwd";
    private static final String LOG_SETTINGS = "VolunteerBuddy-Android:Settings";
    private static final String LOG_SETTINGS_PROFILE = "VolunteerBuddy-Android:SettingsProfile";
    private static final String LOG_HOME = "VolunteerBuddy-Android:Home";
    private static final String LOG_COMMITMENTS = "VolunteerBuddy-Android:Commitments";
    private static final String LOG_SURVEYS = "VolunteerBuddy-Android:FormsAndSurveys";
    private static final String LOG_SURVEY = "VolunteerBuddy-Android:Survey";
    private static final String LOG_OPPORTUNITY_FIND = "VolunteerBuddy-Android:OpportunityFind";
    private static final String LOG_OPPORTUNITY_DETAIL = "VolunteerBuddy-Android:OpportunityDetail";
    private static final String LOG_COMMITMENT_ADDPAST = "VolunteerBuddy-Android:OpportunityAddPast";
    private static final String LOG_COMMITMENT_EDITPAST = "VolunteerBuddy-Android:OpportunityEditPast";
    private static final String LOG_REQUESTVTO = "VolunteerBuddy-Android:RequestPersonalVTO";
    private static final String LOG_STATS = "VolunteerBuddy-Android:Stats";
    private static final String LOG_STATS_GOALS = "VolunteerBuddy-Android:ItemizedGoals";
    private static final String LOG_STATS_ITEMIZED = "VolunteerBuddy-Android:ItemizedStats";
    private static final String LOG_ABOUT = "VolunteerBuddy-Android:About";
    private static final String LOG_PRIVACY = "VolunteerBuddy-Android:Privacy";
    private static final String LOG_TEAM_RANKING = "VolunteerBuddy-Android:TeamRanking";
    private static final String LOG_ADD_EDIT_TEAMS = "VolunteerBuddy-Android:AddEditTeams";
    private static final String LOG_IMPACTS = "VolunteerBuddy-Android:Impacts";
    private static final String LOG_TUTORIAL = "VolunteerBuddy-Android:Tutorial";

    static {
        // This gives, for example, "HH-8.7 Android <release> <manufacturer>, <model>".
        clientIdentifier = "HH-" + APP_VERSION + " Android " + Build.VERSION.RELEASE + " " + device;
    }

    /**
     * Constants are in declaration order, so Linear has ordinal 0 and Relative 1; reordering them
     * changes any stored ordinal.
     */
    public enum BaseLayoutType {
        Linear,
        Relative
    }

    /**
     * Each constant is built once when the enum initializes, passing its layout resource and log
     * tag to the constructor; the LOG_ strings are compile-time constants, so reading them from
     * the outer class does not depend on its initialization order.
     */
    public enum ScreenId {
        /* Login/Forgot/Splash */
        SplashActivity(R.layout.activity_splash, LOG_SPLASH),
        LoginActivity(R.layout.activity_login, LOG_LOGIN),
        ForgotPwdActivity(R.layout.activity_forgot_pwd, LOG_FORGOTPWD),
        ResetPwdActivity(R.layout.activity_reset_pwd, LOG_RESET_PWD),

        /* Settings Pages */
        SettingsActivity(R.layout.activity_settings, LOG_SETTINGS),
        SettingsProfileActivity(R.layout.activity_settings_profile, LOG_SETTINGS_PROFILE),

        /* Main Pages */
        HomeActivity(R.layout.activity_home, LOG_HOME),
        CommitmentsActivity(R.layout.activity_commitments, LOG_COMMITMENTS),
        FormsAndSurveysActivity(R.layout.activity_formsandsurveys, LOG_SURVEYS),
        SurveyActivity(R.layout.activity_survey, LOG_SURVEY),

        /* Me: VTO Opportunities */
        OpportunityFindActivity(R.layout.activity_find_opportunities, LOG_OPPORTUNITY_FIND),
        OpportunityDetailActivity(R.layout.activity_opportunity_details, LOG_OPPORTUNITY_DETAIL),
        CommitmentAddPastActivity(R.layout.activity_add_past_commitment, LOG_COMMITMENT_ADDPAST),
        CommitmentEditPastActivity(R.layout.activity_edit_past_commitment, LOG_COMMITMENT_EDITPAST),
        /**
         * Reuses the edit-past-commitment layout, so two constants return the same layout id and
         * the id alone cannot tell them apart.
         */
        RequestPersonalVTOActivity(R.layout.activity_edit_past_commitment, LOG_REQUESTVTO),

        /* My Stats: Cards */
        StatsActivity(R.layout.activity_stats_overview, LOG_STATS),
        StatsGoalsActivity(R.layout.activity_stats_goals, LOG_STATS_GOALS),
        StatsItemizedActivity(R.layout.activity_stats_itemized, LOG_STATS_ITEMIZED),

        /* About */
        AboutActivity(R.layout.activity_about, LOG_ABOUT),
        PrivacyActivity(R.layout.activity_privacy, LOG_PRIVACY),

        /* Combined Stats: Team Ranking Cards */
        TeamRankingActivity(R.layout.activity_teamimpact_overview, LOG_TEAM_RANKING),
        AddEditTeamsActivity(R.layout.activity_edit_teams, LOG_ADD_EDIT_TEAMS),
        ImpactsActivity(R.layout.activity_teamimpact_ranking, LOG_IMPACTS),

        /* Tutorial */
        TutorialActivity(R.layout.activity_tutorial, LOG_TUTORIAL);

        /**
         * Assigned only in the constructor and never changed afterwards, so each constant's values
         * are fixed.
         */
        private int _layoutId;
        private String _logMessage;

        /**
         * Implicitly private, as for every enum constructor; it runs once per constant listed
         * above.
         */
        ScreenId(int layoutId, String logMessage) {
            _layoutId = layoutId;
            _logMessage = logMessage;
        }

        /**
         * Returns the R.layout id passed to the constructor, an int generated by the Android
         * resource build.
         */
        public int getLayoutId() {
            return _layoutId;
        }
        /**
         * Returns the tag passed to the constructor, for example VolunteerBuddy-Android:Home for
         * HomeActivity.
         */
        public String getAppLogStr() { return _logMessage; }
    }
}
