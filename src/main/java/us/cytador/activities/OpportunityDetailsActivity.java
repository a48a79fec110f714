package us.cytador.activities;

import app.commitment.CommitmentDialog;
import app.commitment.DatePickerDialogFragment;
import app.commitment.ParticipantsDialog;
import app.commitment.PhotoUploadSheet;
import app.commitment.SurveyResponseDialog;
import app.commitment.TimePickerFragment;
import app.data.SessionStore;
import app.api.ApiRequestTask;
import app.screen.ScreenRegistry;
import app.util.AppUtils;
import app.util.AssetReader;
import app.util.DateTimePickerHelper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import us.cytador.R;
import us.cytador.models.Commitment;
import us.cytador.models.HHInstitutionAttachments;
import us.cytador.models.HHOpportunitySurvey;
import us.cytador.models.HHPhoto;
import us.cytador.models.HHRequestCommitment;
import us.cytador.models.HHSurvey;
import us.cytador.models.HHSurveyRequest;
import us.cytador.models.HHSurveyResponse;
import us.cytador.models.Institution;
import us.cytador.models.Opportunity;
import us.cytador.models.ServiceRequest;
import us.cytador.models.ServiceResponse;
import us.cytador.models.Timeslot;
import us.cytador.views.HHSurveyLayout;

public class OpportunityDetailsActivity extends DrawerBaseActivity implements TimePickerFragment.TimeSetCallback, DatePickerDialogFragment.CommitmentListener {
    /**
     * Holds whichever initial fetch onCreate chose: commitment-get, opportunity-checkin or
     * opportunity-get. onApiResponse also reuses it to rerun opportunity-checkin after a sign-up.
     * onStop cancels this task along with deleteTask, updateTask, messageTask and photoDeleteTask.
     */
    ApiRequestTask loadTask;
    ApiRequestTask deleteTask;
    ApiRequestTask updateTask;
    ApiRequestTask surveyTask;
    ApiRequestTask photoDeleteTask;
    /**
     * Shared by the timeslot-participants request and the log-error reports sent from the WebView
     * console, so each new request replaces the reference held here.
     */
    ApiRequestTask messageTask;
    /**
     * Created on first use with the opportunity held at that moment, then reused, and rebound to a
     * different timeslot on each opening.
     */
    CommitmentDialog timeslotDialog;
    SurveyResponseDialog surveyDialog;
    PhotoUploadSheet uploadDialog;
    /**
     * Static, so the asset template and script read by loadHtmlPage are kept for later instances
     * of this screen and read from assets again only while either one is empty.
     */
    static String pageHtml;
    static String pageScript;

    Boolean shareInProgress;
    Boolean dataLoaded;
    private String opportunityId;
    /**
     * Zero means no commitment. setCommitment rewrites it from the commitment's own id, and
     * onApiResponse compares commitment-get replies against it.
     */
    private int commitmentId;
    private Opportunity opportunity;
    /**
     * In list mode this holds the opportunity's timeslots. Once a commitment is set, it holds a
     * single element, that commitment's timeslot, which is why code elsewhere reads timeslots[0].
     */
    private Timeslot[] timeslots;
    private Commitment commitment;
    /**
     * Set by setCommitment from the timeslot, and overwritten in updateDisplay: for list mode from
     * the timeslots' commitments, and to immutable when the institution is inactive. It selects
     * the panels shown and the checks made in saveCommitment.
     */
    private Integer commitmentMode;
    private WebView webView;
    private ProgressDialog progressDialog;
    /**
     * Stays false until onPageFinished. Until then, runScript queues code in pendingScripts
     * instead of evaluating it.
     */
    private Boolean pageLoaded;
    private DateTimePickerHelper dateTimeHelper;
    /**
     * Parsed once from the launch intent's check-in query string. It is sent with every
     * opportunity-checkin request, including the one repeated after a sign-up.
     */
    private HashMap checkinParams;
    /**
     * Set to true in updateDisplay when the first timeslot spans several days in the opportunity's
     * zone, and no shown code sets it back. When it is true, saveCommitment reads dates from the
     * date labels rather than from the commitment.
     */
    private Boolean multiDay;
    /**
     * Code passed to runScript before the page has loaded is appended here. onPageFinished
     * evaluates it as one script and then empties it.
     */
    private String pendingScripts;

    public String screenCode;
    /**
     * Survey form layouts for the commit panel, rebuilt on each updateDisplay call and read in
     * order by saveCommitment. reflectionLayouts holds the after-the-fact surveys, and each of
     * those is submitted on its own.
     */
    ArrayList surveyLayouts;
    ArrayList reflectionLayouts;

    /**
     * A commitmentId of 0 means "no commitment". Every Boolean field starts non-null because they
     * are unboxed directly.
     */
    public OpportunityDetailsActivity() {
        shareInProgress = false;
        dataLoaded = false;
        commitmentId = 0;
        pageLoaded = false;
        multiDay = false;
        // Starts as the empty string rather than null, because onPageFinished compares it with
        // equals and runScript appends to it.
        pendingScripts = "";
        screenCode = "DETA";
        surveyLayouts = new ArrayList();
        reflectionLayouts = new ArrayList();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView below reads the layout id from screenId, so screenId has to be set first.
        screenId = ScreenRegistry.ScreenId.OpportunityDetailActivity;
        // Runs only after screenId is set, so the base class and setContentView both see this
        // screen's id.
        super.onCreate(savedInstanceState);
        setContentView(this.screenId.getLayoutId());

        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Loading details...");
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        // retrieve parameters from launch intent
        Bundle parameters = getIntent().getExtras();
        // Reset here so that a launch without extras counts as having no commitment.
        this.commitmentId = 0;
        if (parameters != null) {
            this.opportunityId = parameters.getString("opportunityid");
            // A missing commitmentid extra reads as 0, which selects list mode for the
            // opportunity.
            this.commitmentId = parameters.getInt("commitmentid", 0);
            String queryString = parameters.getString("opportunitycheckinquerystring", null);
            if (queryString != null) {
                this.checkinParams = AppUtils.parseQueryString(queryString);
            }
        }

        // set up single page html based detail view
        this.setUpWebView();
        // Both run before any data is loaded: the WebView client must be in place before
        // loadHtmlPage, and the listeners need only the views from the layout.
        this.setUpListeners();

        // start loading data for page
        if (this.opportunityId != null) {
            // May return null when the opportunity is not cached. hasMissingSurveys then returns
            // true, because opportunityId is set, and opportunity-get fetches it.
            this.opportunity = SessionStore.instance.getOpportunity(this.opportunityId);
            // List mode: with no commitment id, the screen shows every timeslot of the cached
            // opportunity.
            if (this.commitmentId <= 0) {
                if (this.opportunity != null) {
                    this.timeslots = this.opportunity.getTimeslots();
                }
            }
            else {
                // An uncached commitment keeps its id, so commitment-get below loads it.
                Commitment c = SessionStore.instance.getCommitment(this.commitmentId);
                if (c != null) {
                    this.setCommitment(c);
                }
            }
        }
        else if (this.commitmentId > 0) {
            // Launched with only a commitment id. The opportunity can be found only through a
            // cached commitment that names it; otherwise both stay null and the commitment-get
            // below supplies them.
            Commitment c = SessionStore.instance.getCommitment(this.commitmentId);
            if (c != null && c.opportunityid != null) {
                this.opportunity = SessionStore.instance.getOpportunity(c.opportunityid);
                this.setCommitment(c);
            }
        }

        // Only one request is chosen, in this order of priority: commitment-get whenever a
        // commitment id is positive, then check-in, then a fetch when surveys are missing. If none
        // applies and the opportunity is cached, no request starts, and onResume builds the page
        // from the cache because dataLoaded is still false.
        boolean launchAutoTask = false;
        if (this.commitmentId > 0) {
            ServiceRequest wsr = new ServiceRequest();
            wsr.commitment = new HHRequestCommitment();
            wsr.commitment.id = this.commitmentId;
            this.loadTask = new ApiRequestTask("commitment-get", wsr, this.context);
            // show a load message when the cached commitment has surveys to answer
            Commitment cached = SessionStore.instance.getCommitment(this.commitmentId);
            // A custom progress message is set only when the cached commitment has surveys and its
            // attendance is signedup or recorded. Otherwise progressMessage keeps whatever
            // ApiRequestTask gives it.
            if (cached != null && cached.surveys != null && cached.surveys.length > 0) {
                if (cached.attendance.equals("signedup") || cached.attendance.equals("recorded")) {
                    this.loadTask.progressMessage = "Loading Commitment Info...";
                }
            }
            launchAutoTask = true;
            // In single-commitment mode the heading reads as commitment details rather than
            // keeping the layout's text.
            TextView tv = (TextView) this.findViewById(R.id.heading);
            tv.setText(R.string.text_commitment_details);
        }
        else if (this.checkinParams != null) {
            // checkin params come from the launch intent
            ServiceRequest wsr = new ServiceRequest();
            wsr.opportunityid = this.opportunityId;
            wsr.params = this.checkinParams;
            // The reply is handled in onApiResponse. A failure makes onRequestError leave the
            // screen, with any server message passed back through SessionStore.
            this.loadTask = new ApiRequestTask("opportunity-checkin", wsr, this.context);
            launchAutoTask = true;
        } else if (this.hasMissingSurveys()) {
            ServiceRequest wsr = new ServiceRequest();
            // Uses the cached opportunity's id when there is one, and otherwise the id from the
            // intent, which hasMissingSurveys required to be set.
            wsr.opportunityid = this.opportunity != null ? this.opportunity.id : this.opportunityId;
            this.loadTask = new ApiRequestTask("opportunity-get", wsr, this.context);
            launchAutoTask = true;
        } else if (this.opportunity == null) {
            // Reached only when the opportunity is null and no request was chosen. For example,
            // with no opportunityid and no positive commitmentid, hasMissingSurveys returns false
            // and nothing is left to show.
            finishWithAnimation();
            return;
        }

        if (launchAutoTask) {
            this.loadTask.execute();
        }

        // Icon views and the heading id are handed to fields inherited from DrawerBaseActivity,
        // which this screen does not otherwise read.
        this.tintViewIds = new ArrayList<Integer>();
        this.tintViewIds.add(R.id.recordedCheckinTimeIcon);
        this.tintViewIds.add(R.id.recordedCheckinDateIcon);
        this.tintViewIds.add(R.id.recordedCheckoutTimeIcon);
        this.tintViewIds.add(R.id.recordedCheckoutDateIcon);
        this.tintViewIds.add(R.id.validationKeyIcon);
        this.highlightViewId = R.id.heading;
        // Created last in onCreate. The picker buttons and the onDatePicked and onTimeChosen
        // callbacks all go through this one helper.
        this.dateTimeHelper = new DateTimePickerHelper();
    }

    /**
     * Decides whether the cache is too incomplete to draw the page. It returns true when the
     * opportunity is uncached but its id is known, when any survey definition of the opportunity
     * is uncached, or when any timeslot commitment has an uncached survey definition or an
     * uncached answer. Survey entries whose response is null or not positive are unanswered, so no
     * answer is looked up for them; a commitment survey with response 0 counts as missing only
     * when its definition is absent.
     */
    private boolean hasMissingSurveys() {
        if (this.opportunity == null) {
            return this.opportunityId != null;
        }

        if (this.opportunity.surveys != null) {
            for (HHOpportunitySurvey hhos : this.opportunity.surveys) {
                HHSurvey survey = SessionStore.instance.getSurvey(hhos.id);
                if (survey == null) {
                    // missing survey for opportunity
                    return true;
                }
            }
        }

        // With no timeslots, for example a cached opportunity that has none, only the
        // opportunity-level surveys are checked.
        if (this.timeslots != null && this.timeslots.length >= 1) {
            for (Timeslot ts : this.timeslots) {
                Commitment c = ts.getCommitment();
                if (c == null) {
                    continue;
                }
                if (c.surveys != null) {
                    for (HHOpportunitySurvey hhos : c.surveys) {
                        HHSurvey survey = SessionStore.instance.getSurvey(hhos.id);
                        if (survey == null) {
                            // missing survey for timeslot
                            return true;
                        }
                        if (hhos.response == null || hhos.response <= 0) {
                            continue;
                        }
                        HHSurveyResponse response = SessionStore.instance.getSurveyResponse(survey, hhos.response);
                        if (response == null) {
                            // missing survey response for timeslot
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * The Gson instance skips fields without an Expose annotation and never calls methods, so the
     * zone's display name is added to the tree by hand as timezone_name before the tree is
     * printed.
     */
    private String opportunityJson(Gson serializer) {
        JsonElement oppJnode = serializer.toJsonTree(this.opportunity);
        oppJnode.getAsJsonObject().addProperty("timezone_name", this.opportunity.getTimeZoneDisplayName());
        return serializer.toJson(oppJnode);
    }

    /**
     * Refreshes a page that is already built. prepareInstitution runs first so that the serialized
     * institution matches SessionStore. The five hhVue assignments go out as one script, through
     * runScript's queue if the page has not finished loading, and updateDisplay then redraws the
     * native panels.
     */
    private void injectPageData() {
        this.prepareInstitution();

        // build json strings used by single page app
        Gson js = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

        String script = "hhVue.opportunity = " + this.opportunityJson(js) + ";";
        script += "hhVue.timeslots = " + this.timeslotsJson(js) + ";";
        script += "hhVue.commitments = " + this.commitmentsJson() + ";";
        // Gson prints a null commitment as the literal null, so in list mode the page receives
        // hhVue.commitment = null.
        script += "hhVue.commitment = " + js.toJson(commitment) + ";";
        script += "hhVue.timeslotSurveysMap = " + this.timeslotSurveysJson() + ";";
        this.runScript(script);

        this.updateDisplay();
    }

    private class OppWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            String commitUrlPrefix = "hhapp://opp-commit/";
            String deleteUrlPrefix = "hhapp://opp-commit-delete/";
            String participantsUrlPrefix = "hhapp://opp-participants/";
            if (url.equals("hhapp://opp-map")) {
                // A geo URI at 0,0 with the address as its query asks a map app to search for the
                // location.
                String query = "geo:0,0?q=" + opportunity.formatLocationAddressForMap();
                pendingIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(query));
                startActivity(pendingIntent);
                return true;
            }
            else if (url.equals("hhapp://opp-loaded")) {
                // The page sends this link once it has drawn itself, which may happen before
                // onPageFinished; the null check stops a second dismissal.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }

                return true;
            }
            else if (url.startsWith(commitUrlPrefix)) {
                // In single-commitment mode timeslots has one element, the commitment's own slot,
                // so the id in the URL is not looked up.
                if (commitment != null) {
                    openCommitment(commitment, timeslots[0]);
                }
                else {
                    // Returns null when the URL's last segment matches no timeslot id, and the
                    // link is then swallowed.
                    Timeslot ts = findTimeslotFromUrl(url);
                    if (ts == null) {
                        return true;
                    }

                    Commitment c = ts.getCommitment();
                    if (c == null) {
                        // A slot the user has not committed to opens the sign-up dialog. Its reply
                        // arrives as commitment-add in onApiResponse.
                        openCommitmentDialog(ts);
                    } else {
                        int mode = ts.getCommitmentMode(c);
                        // The signed-up and waitlisted modes, which updateDisplay shows as committed and
                        // waitlisted, are handled here. Any other mode reopens this screen
                        // in single-commitment view for that commitment.
                        if (mode == Timeslot.COMMITMENTMODE_SIGNEDUP || mode == Timeslot.COMMITMENTMODE_WAITLISTED) {
                            openCommitment(c, ts);
                        } else {
                            // Any other mode, such as check-in or validate, starts a new instance
                            // of this screen with both ids. There the positive commitmentid takes
                            // the commitment-get path, and the page shows that commitment alone.
                            pendingIntent = new Intent(context, OpportunityDetailsActivity.class);
                            pendingIntent.putExtra("opportunityid", opportunity.id);
                            pendingIntent.putExtra("commitmentid", c.id);
                            startActivity(pendingIntent);
                        }
                    }
                }

                return true;
            }
            else if (url.startsWith(deleteUrlPrefix)) {
                Timeslot ts = findTimeslotFromUrl(url);
                if (ts == null) {
                    return true;
                }

                // A slot without a commitment has nothing to delete, so the link does nothing.
                Commitment c = ts.getCommitment();
                if (c != null) {
                    confirmDeleteCommitment(c);
                }

                return true;
            }
            else if (url.startsWith("hhapp://opp-addtocalendar/")) {
                Timeslot ts = findTimeslotFromUrl(url);
                if (ts != null) {
                    Commitment c = ts.getCommitment();
                    if (c != null) {
                        // Only slots that hold a commitment can be added to the calendar, since
                        // the event times come from the commitment.
                        addToCalendar(opportunity, c);
                    }
                }

                return true;
            }
            else if (url.startsWith(participantsUrlPrefix)) {
                Timeslot ts = findTimeslotFromUrl(url);
                if (ts == null) {
                    return true;
                }

                // Participants are fetched only for slots whose volunteer count is not zero. The
                // first tap requests them and onApiResponse stores them on the slot and shows
                // them; later taps show the stored list without a request.
                if (!AppUtils.isZero(ts.numvolunteers)) {
                    if (ts.participants == null) {
                        ServiceRequest wsr = new ServiceRequest();
                        wsr.id = ts.id;
                        messageTask = new ApiRequestTask("timeslot-participants", wsr, context);
                        messageTask.progressMessage = "Loading participants...";
                        messageTask.execute();
                    }
                    else {
                        showParticipants(ts);
                    }
                }

                return true;
            }
            else if (url.equals("hhapp://opp-upload")) {
                // Uploads are blocked in immutable mode, the mode updateDisplay sets when the
                // institution is inactive for the user.
                if (commitmentMode == Timeslot.COMMITMENTMODE_IMMUTABLE) {
                    return true;
                }

                if (uploadDialog == null) {
                    uploadDialog = new PhotoUploadSheet(context);
                }
                // The sheet receives the commitment and the attachment limit from maxAttachments,
                // which is 0 when no commitment is set or the institution allows none.
                uploadDialog.showCommitment(commitment, maxAttachments());

                return true;
            }
            else if (url.startsWith("hhapp://opp-photo-delete/")) {
                String[] parts = url.split("/");
                String photoId = parts[parts.length - 1];
                try {
                    Integer id = Integer.valueOf(photoId);
                    confirmDeletePhoto(id);
                }
                catch (NumberFormatException ex) {}
                return true;
            }
            else if (url.startsWith("hhapp://slot-surveys/")) {
                Timeslot ts = findTimeslotFromUrl(url);
                if (ts == null) {
                    return true;
                }
                if (surveyDialog == null) {
                    surveyDialog = new SurveyResponseDialog(context);
                }
                // Rebuilt on every tap from current data. The map holds only slots with surveys to
                // list, so get returns null for a slot with none.
                HashMap map = buildSurveyMap();
                surveyDialog.showSurveys((List) map.get(ts.id), ts.getCommitment());
                return true;
            }
            else if (url.equals("hhapp://opp-emailcoordinator")) {
                // do email intent
                String mailto = "mailto:" + opportunity.getCoordinatoremail()
                        + "?subject=" + Uri.encode("[" + opportunity.getOpportunitytitle() + "] Coordinator Contact Request")
                        + "&body=";
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(mailto));
                startActivity(Intent.createChooser(emailIntent, getString(R.string.dialog_email_chooser_title)));
                return true;
            }
            else if (url.equals("hhapp://opp-phonecoordinator")) {
                // ACTION_DIAL opens the dialer with the number filled in; it does not place the
                // call.
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + opportunity.getContactphone()));
                startActivity(intent);
                return true;
            }
            if (url.startsWith("hhapp://")) {
                return true;
            }
            else if (URLUtil.isValidUrl(url) && !URLUtil.isFileUrl(url) && !URLUtil.isContentUrl(url) && !URLUtil.isAssetUrl(url)) {
                view.getContext().startActivity(
                        new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return true;
            }

            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            pageLoaded = true;
            if (!pendingScripts.equals("")) {
                runScript(pendingScripts);
                pendingScripts = "";
            }
            runScript("hhVue.loadMap = true;");
        }
    }

    /**
     * Before the page has loaded, code is appended to pendingScripts. For example, injectPageData
     * running during a load adds its hhVue assignments, and onPageFinished evaluates them. After
     * the load, code is evaluated directly, with no result callback.
     */
    private void runScript(String code) {
        if (!pageLoaded) {
            pendingScripts += code;
        }
        else {
            webView.evaluateJavascript(code, null);
        }
    }

    /**
     * The dialog is built once. If the opportunity is still null at the first call, nothing opens,
     * and the next call tries again.
     */
    private void openCommitmentDialog(Timeslot ts) {
        if (this.timeslotDialog == null) {
            if (this.opportunity == null) {
                return;
            }
            this.timeslotDialog = new CommitmentDialog(this.context, this.opportunity, this.dateTimeHelper);
        }

        this.timeslotDialog.bindTimeslot(ts);
    }

    /**
     * Does nothing until participants have been stored on the slot by the timeslot-participants
     * reply.
     */
    private void showParticipants(Timeslot ts) {
        if (ts.participants == null) {
            return;
        }
        ParticipantsDialog pd = new ParticipantsDialog(this.context);
        pd.showParticipants(ts.participants);
    }

    private void setUpWebView() {
        if (this.webView == null) {
            this.webView = findViewById(R.id.pusWebView);

            // note: this activity only uses webview to display single page html details for opportunity
            this.webView.getSettings().setJavaScriptEnabled(true);

            // debug webview with chrome
            WebView.setWebContentsDebuggingEnabled(true);

            // Each console message at error level is reported to the server as a log-error request
            // carrying the message, line and source. Messages at every level are still passed on
            // to the default handling.
            this.webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                    if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
                        ServiceRequest wsr = new ServiceRequest();
                        wsr.error = consoleMessage.message() + " -- From line "
                                + consoleMessage.lineNumber() + " of "
                                + consoleMessage.sourceId();
                        messageTask = new ApiRequestTask("log-error", wsr, context);
                        messageTask.execute();
                    }
                    return super.onConsoleMessage(consoleMessage);
                }
            });
            this.webView.setWebViewClient(new OppWebViewClient());
        }
    }

    private Timeslot findTimeslotFromUrl(String url) {
        String[] parts = url.split("/");
        String slotId = parts[parts.length - 1];
        Timeslot slot = null;
        for (Timeslot ts : this.timeslots) {
            if (slotId.equals(ts.id)) {
                slot = ts;
                break;
            }
        }

        return slot;
    }

    /**
     * Maps each timeslot id to the commitment surveys its survey dialog lists. Surveys are skipped
     * when they have no when value, when their category is excluded or when their definition is
     * uncached. An answer that can no longer be edited lists the survey. after-recording and
     * after-validating list only when answered, on-recording when answered or attendance is
     * recorded or validated, and on-validating when answered or validated. For example, an
     * unanswered on-validating survey on a recorded commitment is left out. Slots with an empty
     * list get no entry.
     */
    private HashMap buildSurveyMap() {
        HashMap<String, List<HHOpportunitySurvey>> map = new HashMap();
        for (Timeslot ts : this.timeslots) {
            Commitment c = ts.getCommitment();
            if (c == null) continue;
            if (c.surveys != null && c.surveys.length > 0) {
                // find surveys to show for each timeslot
                List<HHOpportunitySurvey> list = new ArrayList();
                for (HHOpportunitySurvey hhos : c.surveys) {
                    if (AppUtils.isNullOrEmpty(hhos.when)) continue;
                    if (hhos.isCategoryExcluded(this.opportunity.category.id)) continue;
                    HHSurvey survey = SessionStore.instance.getSurvey(hhos.id);
                    if (survey == null) continue;
                    HHSurveyResponse response = SessionStore.instance.getSurveyResponse(survey, hhos.response);
                    boolean listSurvey = false;
                    if (response != null && !response.canEditResponse()) {
                        listSurvey = true;
                    }
                    if (hhos.when.equals("after-recording") || hhos.when.equals("after-validating")) {
                        listSurvey = (response != null);
                    }
                    else if (hhos.when.equals("on-recording")) {
                        listSurvey = (response != null || c.isAttendanceRecordedOrValidated());
                    }
                    else if (hhos.when.equals("on-validating")) {
                        listSurvey = (response != null || c.attendance.equals("validated"));
                    }
                    if (listSurvey) {
                        list.add(hhos);
                    }
                }
                if (list.size() > 0) {
                    map.put(ts.id, list);
                }
            }
        }

        return map;
    }

    /**
     * Serialized with the Expose-only Gson so that the page receives the same survey fields as the
     * other JSON.
     */
    private String timeslotSurveysJson() {
        Gson js = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        HashMap map = this.buildSurveyMap();
        return js.toJson(map);
    }

    /**
     * Gson serializes only fields, so the results of isFull, isWaitlisted and
     * waitlistedCommitmentCanAttend are added to each array element by index. For example, element
     * 2 receives the values of timeslots[2]. timeslots must not be null.
     */
    private String timeslotsJson(Gson js) {
        // need to serialize methods
        JsonElement tsJnodes = js.toJsonTree(this.timeslots);

        for (int idx = 0; idx < this.timeslots.length; idx++) {
            JsonElement tsJnode = tsJnodes.getAsJsonArray().get(idx);
            tsJnode.getAsJsonObject().addProperty("isfull", this.timeslots[idx].isFull());
            tsJnode.getAsJsonObject().addProperty("iswaitlisted", this.timeslots[idx].isWaitlisted());
            tsJnode.getAsJsonObject().addProperty("waitlistedcanattend", this.timeslots[idx].waitlistedCommitmentCanAttend());
            tsJnodes.getAsJsonArray().set(idx, tsJnode);
        }
        return js.toJson(tsJnodes);
    }

    /**
     * Clears commitment, timeslots, commitmentId and mode first, so passing null returns the
     * screen to no commitment at all. A non-null commitment gets a single-slot array, an id of 0
     * when its own id is null, and the mode its timeslot reports for it.
     */
    private void setCommitment(Commitment c) {
        this.commitment = c;
        this.timeslots = null;
        this.commitmentId = 0;
        this.commitmentMode = Timeslot.COMMITMENTMODE_NONE;
        if (this.commitment != null) {
            this.timeslots = new Timeslot[] { this.commitment.getTimeslot() };
            this.commitmentId = this.commitment.id == null ? 0 : this.commitment.id;
            this.commitmentMode = this.timeslots[0].getCommitmentMode(this.commitment);
        }
    }

    /**
     * Returns the positive attachment limit of the first cached institution whose id matches the
     * commitment's institution, and 0 when there is no commitment, no match or no positive limit.
     */
    private int maxAttachments() {
        if (this.commitment == null) {
            return 0;
        }

        Institution[] insts = SessionStore.instance.getInstitutions();
        for (Institution i : insts) {
            if (this.commitment.getInstitutionid().equals(i.id)) {
                if (i.attachments != null) {
                    if (i.attachments.max != null && i.attachments.max > 0) {
                        return i.attachments.max;
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Needs a commitment, because the delete request is keyed by the commitment id. The photo id
     * is captured by the button's lambda for deletePhoto.
     */
    private void confirmDeletePhoto(Integer photoId) {
        if (this.commitment == null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        builder.setTitle("Confirm Deletion");
        builder.setMessage("Are you sure you want to delete this photo?");
        builder.setCancelable(true);
        builder.setPositiveButton("Delete", (dialog, id) -> deletePhoto(photoId, dialog, id));

        builder.setNeutralButton("Cancel", (dialog, id) -> dismissPhotoDialog(dialog, id));

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Sends the commitment id with one photo entry carrying only the id. The reply,
     * commitment-upload-delete, is handled in onApiResponse on the same reload path as
     * commitment-get.
     */
    private void deletePhoto(Integer photoId, DialogInterface dialog, int which) {
        dialog.dismiss();
        ServiceRequest wsr = new ServiceRequest();
        wsr.commitment = new HHRequestCommitment();
        wsr.commitment.id = this.commitment.id;
        wsr.commitment.photos = new HHPhoto[1];
        wsr.commitment.photos[0] = new HHPhoto();
        wsr.commitment.photos[0].id = photoId;
        this.photoDeleteTask = new ApiRequestTask("commitment-upload-delete", wsr, this.context);
        this.photoDeleteTask.progressMessage = "Deleting Photo...";
        this.photoDeleteTask.execute();
    }

    private static void dismissPhotoDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * The commitment is captured by the Delete button's lambda. Cancel only dismisses the dialog.
     */
    private void confirmDeleteCommitment(Commitment c) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        builder.setTitle("Delete Commitment");
        builder.setMessage("Are you sure you want to delete this commitment?");
        builder.setCancelable(true);
        builder.setPositiveButton("Delete", (dialog, id) -> deleteCommitment(c, dialog, id));

        builder.setNeutralButton("Cancel", (dialog, id) -> dismissCommitmentDialog(dialog, id));

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * The reply, commitment-delete, removes the commitment from SessionStore and closes this
     * screen when that commitment is the one on view.
     */
    private void deleteCommitment(Commitment c, DialogInterface dialog, int which) {
        dialog.dismiss();
        ServiceRequest wsr = new ServiceRequest();
        wsr.commitment = new HHRequestCommitment();
        wsr.commitment.id = c.id;
        this.deleteTask = new ApiRequestTask("commitment-delete", wsr, this.context);
        this.deleteTask.progressMessage = "Deleting Commitment...";
        this.deleteTask.execute();
    }
    private static void dismissCommitmentDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Bound once from onCreate. The four picker buttons open date or time pickers aimed at their
     * labels, and the commit button sends the form through saveCommitment.
     */
    public void setUpListeners() {
        this.findViewById(R.id.recordedCheckinDateBtn).setOnClickListener(this::pickCheckinDate);
        this.findViewById(R.id.recordedCheckinTimeBtn).setOnClickListener(this::pickCheckinTime);
        this.findViewById(R.id.recordedCheckoutDateBtn).setOnClickListener(this::pickCheckoutDate);
        this.findViewById(R.id.recordedCheckoutTimeBtn).setOnClickListener(this::pickCheckoutTime);

        // The adjusted brand color is also written into the page as SMALLBUTTONCOLOR in
        // loadHtmlPage.
        int color = SessionStore.instance.getAdjustedColor(this.context);
        ((LinearLayout) this.findViewById(R.id.commitBtnBackground)).setBackgroundColor(color);
        ((Button) this.findViewById(R.id.commitBtn)).setOnClickListener(this::onSaveClicked);
    }

    /**
     * Picker callbacks hand the choice to this screen's helper and to the survey layout that last
     * opened a picker; only the helper whose picker was open writes it back to its label.
     */
    @Override
    public void onDatePicked(Calendar date) {
        this.dateTimeHelper.setDate(date);
        if (this.surveyLayout != null) this.surveyLayout.setDatePicker(date);
    }

    @Override
    public void onTimeChosen(Calendar date) {
        this.dateTimeHelper.setTime(date);
        if (this.surveyLayout != null) this.surveyLayout.setTimePicker(date);
    }

    /**
     * Called from initializePage, once the first data is in. The backIco view starts the share
     * chooser and editBtn opens past-commitment editing.
     */
    private void setupShareAndEditButtons() {
        AppUtils.hideKeyboardOnTouch(this.findViewById(R.id.pusWebView), this.context);

        View ico = this.findViewById(R.id.backIco);
        ico.setOnClickListener(this::shareOpportunity);
        View ribbonPanel = this.findViewById(R.id.contactInfo);
        ribbonPanel.setBackgroundColor(SessionStore.instance.getThemeColor(this.context));

        Button editBtn = (Button) findViewById(R.id.editBtn);
        editBtn.setOnClickListener(this::onEditPastClicked);
    }

    /**
     * Hides the button first and shows it only when the opportunity is ongoing and has an
     * institution that does not block past commitments; every other case leaves it hidden.
     */
    private void setCommitButtonVisibility(Button btn) {
        if (btn == null) {
            return;
        }

        btn.setVisibility(View.GONE);
        if (this.opportunity == null || !opportunity.isOngoing()) {
            return;
        }

        Institution inst = this.opportunity.institution;
        if (inst == null) {
            return;
        }

        if (inst.blockPastCommitments()) {
            return;
        }

        btn.setVisibility(View.VISIBLE);
    }

    /**
     * Resets the opportunity's institution name, valid flag, past-commit flag, vto and attachment
     * limit, then copies them from the cached institution with the same id. The name is copied
     * only when more than one institution is cached. The attachment limit is copied only when that
     * institution is valid. For example, valid 0 with max 5 leaves the limit at 0. Without a
     * match, the reset values stay. The opportunity and its institution must not be null.
     */
    private void prepareInstitution() {
        Institution inst = this.opportunity.institution;
        inst.name ="";
        inst.valid = 0;
        inst.nopastcommits = 0;
        inst.vto = null;
        inst.attachments = new HHInstitutionAttachments();
        inst.attachments.max = 0;
        Institution[] allInsts = SessionStore.instance.getInstitutions();
        for (Institution i : allInsts) {
            if (i.id.equals(this.opportunity.institution.id)) {
                if (allInsts.length > 1) {
                    this.opportunity.institution.name = i.name;
                }
                this.opportunity.institution.valid = i.valid;
                this.opportunity.institution.vto = i.vto;
                this.opportunity.institution.nopastcommits = i.nopastcommits;

                // ensure max attachments is 0 if not allowed
                if (i.valid != null && i.valid > 0 && i.attachments != null && i.attachments.max != null) {
                    this.opportunity.institution.attachments.max = i.attachments.max;
                }
                break;
            }
        }
    }

    /**
     * Redraws the native panels under the page from commitmentMode, the surveys due and the
     * commitment's times. Every panel is first set to its default visibility, and each mode branch
     * then shows its own panels, so repeated calls do not pile up state.
     */
    public void updateDisplay() {
        // decide which mode commitment details should be displayed
        Button editBtn = (Button) findViewById(R.id.editBtn);
        editBtn.setBackgroundColor(SessionStore.instance.getBrandColor(this.context));
        setCommitButtonVisibility(editBtn);

        LinearLayout orgPanel = this.findViewById(R.id.orgPanel);
        orgPanel.setVisibility(View.VISIBLE);

        // List mode takes its state from the timeslots: a signedup commitment wins at once,
        // otherwise any waitlisted one gives waitlisted, and rejected ones are ignored. For
        // example, one waitlisted and one signedup slot gives signed up. With neither, the org
        // panel is hidden and the method returns before the commit panel is touched.
        if (this.commitment == null) {
            this.commitmentMode = Timeslot.COMMITMENTMODE_NONE;
            boolean waitlisted = false;
            for (Timeslot t : this.timeslots) {
                Commitment c = t.getCommitment();
                if (c != null && !c.attendance.equals("rejected")) {
                    if (c.attendance.equals("signedup")) {
                        this.commitmentMode = Timeslot.COMMITMENTMODE_SIGNEDUP;
                        break;
                    }
                    else if (c.attendance.equals("waitlisted")) {
                        waitlisted = true;
                    }
                }
            }
            if (this.commitmentMode == Timeslot.COMMITMENTMODE_NONE) {
                if (waitlisted) {
                    this.commitmentMode = Timeslot.COMMITMENTMODE_WAITLISTED;
                }
                else {
                    orgPanel.setVisibility(View.GONE);
                    return;
                }
            }
        }
        // check to see if an institution is inactive, in which case we prevent check-in
        else if (this.opportunity != null && this.opportunity.belongsToInactiveInstitutionForUser()) {
            this.commitmentMode = Timeslot.COMMITMENTMODE_IMMUTABLE;
        }

        // Always three lists, in this order: surveys on recording, surveys on validating, and
        // after-the-fact surveys.
        List surveys = this.collectSurveys();
        ArrayList rsurveys = (ArrayList)surveys.get(0);
        ArrayList vsurveys = (ArrayList)surveys.get(1);
        ArrayList asurveys = (ArrayList)surveys.get(2);
        // For example, in check-in mode with no on-recording surveys and a timeslot that is not
        // attendance-only, showRecording becomes true, so the check-out row also shows and times
        // can be recorded in one step.
        boolean showRecording = commitmentMode == Timeslot.COMMITMENTMODE_CHECKOUT || commitmentMode == Timeslot.COMMITMENTMODE_LOGTIME;
        if (commitmentMode == Timeslot.COMMITMENTMODE_CHECKIN && rsurveys.size() <= 0) {
            // if no on-recording surveys exists, and opportunity is not attendance only, display recording controls
            if (!this.timeslots[0].isAttendanceOnly()) {
                showRecording = true;
            }
        }
        boolean showAttendance = commitmentMode == Timeslot.COMMITMENTMODE_CHECKIN || showRecording;
        boolean showValidation = showRecording || commitmentMode == Timeslot.COMMITMENTMODE_VALIDATE;
        // When the commitment ignores validation keys, the validation row stays hidden in every
        // mode.
        if (this.commitment != null && this.commitment.shouldIgnoreValidationKey()) {
            showValidation = false;
        }
        // Recording surveys and the validation key are not offered together, so on-recording
        // surveys hide the key row.
        if (showRecording && rsurveys.size() > 0) {
            showValidation = false;
        }

        // The surveys shown in the commit form. On-recording surveys join when recording is shown,
        // or when attendance is shown for an attendance-only slot.
        ArrayList ssurveys = new ArrayList();
        if (showRecording || (showAttendance && this.timeslots[0].isAttendanceOnly())) {
            ssurveys.addAll(rsurveys);
        }
        if (showValidation) {
            ssurveys.addAll(vsurveys);
        }
        else {
            // this opportunity might still allow recording and validating in a single submit
            // look to see if validation request should be ignored
            if (showRecording && this.commitment != null && this.commitment.shouldIgnoreValidationKey()) {
                ssurveys.addAll(vsurveys);
            }
            else if (showAttendance && this.commitment != null && this.commitment.shouldIgnoreValidationKey()) {
                // For example, an attendance-only slot in check-in mode whose commitment ignores
                // validation keys shows both on-recording and on-validating surveys in the one
                // form.
                if (this.timeslots[0].isAttendanceOnly()) {
                    ssurveys.addAll(vsurveys);
                }
            }
        }

        // Once set, multiDay shows the date buttons and makes saveCommitment read dates from the
        // labels.
        TimeZone timezone = this.opportunity.getTimeZone();
        if (this.timeslots[0].spansMultipleDays(timezone)) {
            this.multiDay = true;
            findViewById(R.id.recordedCheckinDateBtn).setVisibility(View.VISIBLE);
            findViewById(R.id.recordedCheckoutDateBtn).setVisibility(View.VISIBLE);
        }

        View infoPanel = this.findViewById(R.id.infoPanel);
        infoPanel.setVisibility(View.GONE);
        View commitPanel = this.findViewById(R.id.commitPanel);
        commitPanel.setVisibility(View.VISIBLE);
        ImageView iconLabel = this.findViewById(R.id.statusIcon);
        TextView statusLabel = this.findViewById(R.id.status);
        LinearLayout headerPanel = this.findViewById(R.id.statusRow);
        headerPanel.setBackgroundColor(SessionStore.instance.getThemeColor(this.context));
        View tzRow = this.findViewById(R.id.timezoneRow);
        tzRow.setVisibility(View.GONE);
        TextView timezoneText = (TextView) this.findViewById(R.id.timezone);
        timezoneText.setVisibility(View.GONE);
        LinearLayout checkinRow = (LinearLayout)this.findViewById(R.id.recordCheckinRow);
        checkinRow.setVisibility(View.GONE);
        LinearLayout checkoutRow = (LinearLayout)this.findViewById(R.id.recordCheckoutRow);
        checkoutRow.setVisibility(View.GONE);
        LinearLayout validationRow = (LinearLayout)this.findViewById(R.id.validationRow);
        validationRow.setVisibility(View.GONE);
        LinearLayout buttonsRow = (LinearLayout)this.findViewById(R.id.buttons);
        buttonsRow.setVisibility(View.GONE);
        Button btn = (Button)this.findViewById(R.id.commitBtn);
        // Each label's text is for display, while its tag holds a machine form, time with seconds
        // or ISO date, in the opportunity's zone. The date labels' tags are read back by
        // getDateFromView and the time labels' by applyTimeTag in saveCommitment. In check-in mode
        // the check-out tags are set but the texts are left as they were.
        if (this.commitment != null) {
            if (timezone != null && (this.commitmentMode == Timeslot.COMMITMENTMODE_CHECKIN || this.commitmentMode == Timeslot.COMMITMENTMODE_CHECKOUT || this.commitmentMode == Timeslot.COMMITMENTMODE_LOGTIME)) {
                timezoneText.setBackgroundColor(SessionStore.instance.getThemeColor(this.context));
                timezoneText.setText(getResources().getString(R.string.text_hours_shown_in) + " " + this.opportunity.getTimeZoneDisplayName());
                tzRow.setVisibility(View.VISIBLE);
                timezoneText.setVisibility(View.VISIBLE);
            }

            // Starts from the scheduled start and switches to the recorded check-in when one
            // exists.
            Calendar date = this.commitment.getStartCal();
            if (!AppUtils.isNullOrEmpty(this.commitment.getCheckinTime())) {
                date = this.commitment.getCheckinCal();
            }
            Date d = date.getTime();
            TextView timeLabel = (TextView) this.findViewById(R.id.recordedCheckinTime);
            timeLabel.setText(AppUtils.formatTime12Hour(d, timezone));
            timeLabel.setTag(AppUtils.formatTimeSeconds(d, timezone));
            TextView dateLabel = (TextView) this.findViewById(R.id.recordedCheckinDate);
            dateLabel.setText(AppUtils.formatMediumDate(d, timezone));
            dateLabel.setTag(AppUtils.formatIsoDate(d, timezone));
            d = this.commitment.getEndCal().getTime();
            TextView outTimeLabel = (TextView) this.findViewById(R.id.recordedCheckoutTime);
            outTimeLabel.setTag(AppUtils.formatTimeSeconds(d, timezone));
            TextView outDateLabel = (TextView) this.findViewById(R.id.recordedCheckoutDate);
            outDateLabel.setTag(AppUtils.formatIsoDate(d, timezone));
            if (this.commitmentMode != Timeslot.COMMITMENTMODE_CHECKIN) {
                outTimeLabel.setText(AppUtils.formatTime12Hour(d, timezone));
                outDateLabel.setText(AppUtils.formatMediumDate(d, timezone));
            }
        }
        // Modes that need no input show the info panel and hide the commit panel. Check-in,
        // check-out, log-time and validate show their input rows and buttons, and the commit
        // button's label tells which action will be sent.
        if (this.commitmentMode == Timeslot.COMMITMENTMODE_SIGNEDUP) {
            iconLabel.setImageResource(R.mipmap.checkmark_ico);
            statusLabel.setText(R.string.text_committed);
            infoPanel.setVisibility(View.VISIBLE);
            commitPanel.setVisibility(View.GONE);
        }
        else if (this.commitmentMode == Timeslot.COMMITMENTMODE_WAITLISTED) {
            iconLabel.setImageResource(R.mipmap.full_ico);
            statusLabel.setText(R.string.text_waitlisted);
            infoPanel.setVisibility(View.VISIBLE);
            commitPanel.setVisibility(View.GONE);
        }
        else if (this.commitmentMode == Timeslot.COMMITMENTMODE_IMMUTABLE) {
            iconLabel.setImageResource(R.mipmap.lock_ico);
            statusLabel.setText(R.string.text_read_only_disabled);
            commitPanel.setVisibility(View.GONE);
        }
        else if (this.commitmentMode == Timeslot.COMMITMENTMODE_PAST) {
            iconLabel.setImageResource(R.mipmap.login_ico);
            statusLabel.setText(R.string.text_pending_approval);
            infoPanel.setVisibility(View.VISIBLE);
            commitPanel.setVisibility(View.GONE);
        }
        else if (this.commitmentMode == Timeslot.COMMITMENTMODE_RECORDED) {
            iconLabel.setImageResource(R.mipmap.login_ico);
            statusLabel.setText(R.string.text_awaiting_review);
            infoPanel.setVisibility(View.VISIBLE);
            commitPanel.setVisibility(View.GONE);
        }
        else if (this.commitmentMode == Timeslot.COMMITMENTMODE_CHECKIN) {
            iconLabel.setImageResource(R.mipmap.attendance_ico);
            statusLabel.setText(R.string.text_record_attendance);
            checkinRow.setVisibility(View.VISIBLE);
            if (showRecording) {
                checkoutRow.setVisibility(View.VISIBLE);
            }
            if (showValidation) {
                validationRow.setVisibility(View.VISIBLE);
            }
            buttonsRow.setVisibility(View.VISIBLE);
        }
        else if (this.commitmentMode == Timeslot.COMMITMENTMODE_CHECKOUT) {
            iconLabel.setImageResource(R.mipmap.checkin_ico);
            statusLabel.setText(R.string.text_check_in_out);
            checkinRow.setVisibility(View.VISIBLE);
            checkoutRow.setVisibility(View.VISIBLE);
            if (showValidation) {
                validationRow.setVisibility(View.VISIBLE);
            }
            buttonsRow.setVisibility(View.VISIBLE);
            btn.setText(R.string.text_record_checkin_checkout);
        }
        else if (this.commitmentMode == Timeslot.COMMITMENTMODE_LOGTIME) {
            iconLabel.setImageResource(R.mipmap.attendance_ico);
            statusLabel.setText(R.string.text_validate_attendance);
            checkinRow.setVisibility(View.VISIBLE);
            checkoutRow.setVisibility(View.VISIBLE);
            if (showValidation) {
                validationRow.setVisibility(View.VISIBLE);
            }
            buttonsRow.setVisibility(View.VISIBLE);
            btn.setText(R.string.text_confirm);
        }
        else if (this.commitmentMode == Timeslot.COMMITMENTMODE_VALIDATED) {
            iconLabel.setImageResource(R.mipmap.recorded_ico);
            statusLabel.setText(R.string.text_attendance_recorded);
            infoPanel.setVisibility(View.VISIBLE);
            commitPanel.setVisibility(View.GONE);
        }
        else if (this.commitmentMode == Timeslot.COMMITMENTMODE_REJECTED) {
            iconLabel.setImageResource(R.mipmap.medal_ico);
            statusLabel.setText(R.string.text_attendance_confirmed);
            infoPanel.setVisibility(View.VISIBLE);
            commitPanel.setVisibility(View.GONE);
        }
        else if (this.commitmentMode == Timeslot.COMMITMENTMODE_VALIDATE) {
            iconLabel.setImageResource(R.mipmap.warning_ico);
            statusLabel.setText(R.string.text_enter_validation_key);
            if (showValidation) {
                validationRow.setVisibility(View.VISIBLE);
            }
            buttonsRow.setVisibility(View.VISIBLE);
            btn.setText(R.string.text_validate);
        }

        // unhide survey section if it applies; create survey form layouts
        LinearLayout surveysLayout = this.findViewById(R.id.surveysLayout);
        // The survey forms are rebuilt on every call, so any answers typed into the previous
        // layouts are dropped.
        surveysLayout.removeAllViews();
        surveysLayout.setVisibility(View.GONE);
        this.surveyLayouts.clear();
        if (ssurveys.size() > 0) {
            surveysLayout.setVisibility(View.VISIBLE);
            for (HHOpportunitySurvey hhos : (ArrayList<HHOpportunitySurvey>)ssurveys) {
                HHSurveyLayout l = hhos.createSurveyLayout(this.context);
                if (l != null) {
                    this.surveyLayouts.add(l);
                    surveysLayout.addView(l);
                }
            }
        }

        // create surveys for reflecting on opportunity, if any
        LinearLayout rLayout = (LinearLayout)findViewById(R.id.reflectionLayout);
        rLayout.removeAllViews();
        rLayout.setVisibility(View.GONE);
        this.reflectionLayouts.clear();
        // Reflection surveys show the commit panel again, even in modes above that hid it.
        if (asurveys.size() > 0) {
            rLayout.setVisibility(View.VISIBLE);
            commitPanel.setVisibility(View.VISIBLE);

            for (HHOpportunitySurvey hhos : (ArrayList<HHOpportunitySurvey>)asurveys) {
                HHSurveyLayout l = hhos.createSurveyLayout(this.context);
                if (l != null) {
                    l.setMarginTop(10);
                    l.showSurveyTitle("Reflect on this experience");
                    // Each reflection has its own submit button, which sends only that layout
                    // through saveSurveyResponse.
                    l.showSubmitButton("Submit reflection").setOnClickListener(view -> submitReflection(l, view));
                    this.reflectionLayouts.add(l);
                    rLayout.addView(l);
                }
            }
        }

        // scroll to top
        ScrollView scroll = (ScrollView) this.findViewById(R.id.scroll);
        // Scrolls back to the top so that the status row is in view after a redraw.
        scroll.smoothScrollTo(0,0);
    }

    private void submitReflection(HHSurveyLayout l, View view) {
        this.saveSurveyResponse(l);
    }

    /**
     * Sorts the current commitment's surveys into the three lists updateDisplay reads. It skips
     * surveys without a when value, excluded by category, with an uncached definition, or with an
     * answer that can no longer be edited. after-recording and after-validating surveys join the
     * third list only while unanswered and once attendance has reached that state. For example,
     * with attendance recorded, an unanswered after-validating survey is left out. The lists are
     * empty when there is no commitment or it has no surveys.
     */
    private List collectSurveys() {
        ArrayList rsurveys = new ArrayList();
        ArrayList vsurveys = new ArrayList();
        ArrayList asurveys = new ArrayList();
        List surveys = new ArrayList(3);
        surveys.add(rsurveys);
        surveys.add(vsurveys);
        surveys.add(asurveys);

        if (this.commitment == null) {
            return surveys;
        }

        if (this.commitment.surveys == null || this.commitment.surveys.length <= 0) {
            return surveys;
        }

        boolean attendanceConfirmed = this.commitment.attendance.equals("validated");
        boolean attendanceRecorded = attendanceConfirmed || this.commitment.attendance.equals("recorded");

        // sort surveys by when they apply
        for (HHOpportunitySurvey hhos : this.commitment.surveys) {
            if (AppUtils.isNullOrEmpty(hhos.when)) continue;
            if (hhos.isCategoryExcluded(this.opportunity.category.id)) continue;
            HHSurvey survey = SessionStore.instance.getSurvey(hhos.id);
            if (survey == null) continue;
            HHSurveyResponse response = SessionStore.instance.getSurveyResponse(survey, hhos.response);
            if (response != null && !response.canEditResponse()) continue;
            if (hhos.when.equals("on-recording")) {
                rsurveys.add(hhos);
            }
            else if (hhos.when.equals("on-validating")) {
                vsurveys.add(hhos);
            }
            else if (hhos.when.equals("after-recording") && attendanceRecorded && response == null
                || hhos.when.equals("after-validating") && attendanceConfirmed && response == null
            ) {
                // only add surveys to be filled in that haven't already been answered
                asurveys.add(hhos);
            }
        }

        return surveys;
    }

    /**
     * A past commitment, one with ispast above 0, opens the editing screen. Any other opens the
     * commitment dialog for its timeslot.
     */
    private void openCommitment(Commitment c, Timeslot ts) {
        if (c.ispast > 0) {
            pendingIntent = new Intent(context, EditPastCommitmentActivity.class);
            pendingIntent.putExtra("commitmentid", c.id);
            startActivity(pendingIntent);
        }
        else {
            openCommitmentDialog(ts);
        }
    }

    /**
     * The helper writes the chosen value back to this label when onDatePicked or onTimeChosen
     * reports the choice.
     */
    private void pickCheckinDate(View view) {
        TextView tv = (TextView) this.findViewById(R.id.recordedCheckinDate);
        this.dateTimeHelper.showDatePicker(this.context, tv);
    }

    private void pickCheckinTime(View view) {
        TextView tv = (TextView) this.findViewById(R.id.recordedCheckinTime);
        this.dateTimeHelper.showTimePicker(this.context, tv);
    }

    private void pickCheckoutDate(View view) {
        TextView tv = (TextView) this.findViewById(R.id.recordedCheckoutDate);
        this.dateTimeHelper.showDatePicker(this.context, tv);
    }

    private void pickCheckoutTime(View view) {
        TextView tv = (TextView) this.findViewById(R.id.recordedCheckoutTime);
        this.dateTimeHelper.showTimePicker(this.context, tv);
    }

    private void onSaveClicked(View view) {
        this.saveCommitment();
    }

    /**
     * The flag blocks a second share while one is being set up. startActivity does not wait for
     * the chooser to close, so the flag is cleared right after the launch.
     */
    private void shareOpportunity(View view) {
        // prepare share intent
        if (this.shareInProgress) {
            return;
        }

        this.shareInProgress = true;

        Intent shareIntent = AppUtils.createShareIntent(
            "I'm using Civic Crew to contribute to my community! Check it out for yourself. https://www.civiccrew.example " + SessionStore.instance.getTwitterHashtag(this.context.getApplicationContext()),
                "I'm using the Civic Crew App"
        );

        Intent chooser = Intent.createChooser(shareIntent, getResources().getString(R.string.menu_button_share));
        startActivity(chooser);
        this.shareInProgress = false;
    }

    private void onEditPastClicked(View view) {
        this.editPastCommitments();
    }

    /**
     * Opens past-commitment editing for the whole opportunity, keyed by its id, rather than for
     * one commitment.
     */
    private void editPastCommitments() {
        if (this.opportunity == null) {
            return;
        }

        this.pendingIntent = new Intent(this.context, EditPastCommitmentActivity.class);
        this.pendingIntent.putExtra("opportunityid", this.opportunity.getOpportunityid());
        this.startActivityAnimated(this.pendingIntent, false);
    }

    /**
     * Builds a commitment update from the form. Dates come from the date labels when the slot
     * spans several days, and from the commitment's start and end otherwise. Each date is moved
     * into the opportunity's zone and given the time from its time label's tag. Any failed check
     * shows an alert and sends nothing. Requires a commitment, which the commit panel appears for.
     */
    protected void saveCommitment() {
        AppUtils.hideKeyboard(this.context);

        TextView dateLabel = (TextView)this.findViewById(R.id.recordedCheckinDate);
        Calendar checkinCal = null;
        if (this.multiDay) {
            checkinCal = DateTimePickerHelper.getDateFromView(dateLabel);
        }
        else {
            checkinCal = this.commitment.getStartCal();
        }
        if (checkinCal != null) {
            TextView timeLabel = (TextView) this.findViewById(R.id.recordedCheckinTime);
            checkinCal = DateTimePickerHelper.applyTimeTag(DateTimePickerHelper.inZone(checkinCal, this.opportunity.getTimeZone()), timeLabel);
        }
        dateLabel = (TextView)this.findViewById(R.id.recordedCheckoutDate);
        Calendar checkoutCal = null;
        if (this.multiDay) {
            checkoutCal = DateTimePickerHelper.getDateFromView(dateLabel);
        }
        else {
            checkoutCal = this.commitment.getEndCal();
        }
        if (checkoutCal != null) {
            TextView timeLabel = (TextView) this.findViewById(R.id.recordedCheckoutTime);
            checkoutCal = DateTimePickerHelper.applyTimeTag(DateTimePickerHelper.inZone(checkoutCal, this.opportunity.getTimeZone()), timeLabel);
        }

        ServiceRequest wsr = new ServiceRequest();
        wsr.commitment = new HHRequestCommitment();
        wsr.commitment.id = this.commitment.id;

        // set recording info, if applicable
        if (this.commitmentMode == Timeslot.COMMITMENTMODE_CHECKIN || this.commitmentMode == Timeslot.COMMITMENTMODE_CHECKOUT || this.commitmentMode == Timeslot.COMMITMENTMODE_LOGTIME) {
            if (checkinCal == null) {
                AppUtils.showAlertWithTitle(getResources().getString(R.string.dialog_title_invalid_request), getResources().getString(R.string.error_supply_checkin), null, this.context);
                return;
            }

            if (checkoutCal == null && this.commitmentMode != Timeslot.COMMITMENTMODE_CHECKIN) {
                AppUtils.showAlertWithTitle(getResources().getString(R.string.dialog_title_invalid_request), getResources().getString(R.string.error_supply_checkout), null, this.context);
                return;
            }

            wsr.commitment.checkin = this.opportunity.getAPIDateTimeString(checkinCal);
            if (checkoutCal != null) {
                wsr.commitment.checkout = this.opportunity.getAPIDateTimeString(checkoutCal);
            }
        }

        // validation key
        if (!this.commitment.shouldIgnoreValidationKey()) {
            String validationKey = ((EditText) this.findViewById(R.id.validationKey)).getText().toString().trim();
            if (!AppUtils.isNullOrEmpty(validationKey)) {
                if (this.commitmentMode != Timeslot.COMMITMENTMODE_VALIDATE) {
                    // A key entered in any mode but validate is accepted only when both times are
                    // being sent. For example, a key typed in check-in mode without a check-out is
                    // rejected. Validate mode sends the key without times.
                    if (wsr.commitment.checkin == null || wsr.commitment.checkout == null) {
                        AppUtils.showAlertWithTitle(getResources().getString(R.string.dialog_title_invalid_request), getResources().getString(R.string.error_supply_validation_key_timesonly), null, this.context);
                        return;
                    }
                }

                wsr.commitment.validationkey = validationKey;
            }
            else if (this.commitmentMode == Timeslot.COMMITMENTMODE_VALIDATE) {
                AppUtils.showAlertWithTitle(getResources().getString(R.string.dialog_title_invalid_request), getResources().getString(R.string.error_supply_validation_key), null, this.context);
                return;
            }
        }

        // Answers are taken in layout order. One layout returning null stops the whole save,
        // leaving nothing sent.
        if (surveyLayouts.size() > 0) {
            wsr.commitment.surveys = new HHSurveyRequest[surveyLayouts.size()];
            for( int idx = 0; idx < surveyLayouts.size(); idx++) {
                HHSurveyLayout layout = (HHSurveyLayout) surveyLayouts.get(idx);
                HHSurveyRequest response = layout.getResponse();
                if (response == null) {
                    return;
                }
                wsr.commitment.surveys[idx] = response;
            }
        }

        // volunteer-added commitments use their own update request
        String cmd = this.commitment.ispast.equals(2)
            ? "volunteeradded-update"
            : "commitment-update";
        this.updateTask = new ApiRequestTask(cmd, wsr, this.context);
        this.updateTask.progressMessage = "Updating commitment...";

        this.updateTask.execute();
    }

    /**
     * Sends a single survey answer for the current commitment. The reply,
     * commitment-surveys-update, is handled like the other update replies.
     */
    protected void saveSurveyResponse(HHSurveyLayout surveyLayout) {
        AppUtils.hideKeyboard(this.context);

        HHSurveyRequest response = surveyLayout.getResponse();
        if (response == null) {
            return;
        }

        // build survey only commitment request
        ServiceRequest wsr = new ServiceRequest();
        wsr.commitment = new HHRequestCommitment();
        wsr.commitment.id = this.commitment.id;
        wsr.commitment.surveys = new HHSurveyRequest[] { response };

        this.surveyTask = new ApiRequestTask("commitment-surveys-update", wsr, this.context);
        this.surveyTask.progressMessage = "Saving response...";
        this.surveyTask.execute();
    }

    @Override
    public void onRequestError(ServiceRequest request, ServiceResponse response) {
        String command = (response != null && response.api != null && response.api.command != null) ? response.api.command : "";
        if (command.equals("commitment-add") || command.equals("commitment-update") || command.equals("commitment-surveys-update")) {
            // apply survey errors
            if (response != null && response.commitment != null && response.commitment.surveys != null) {
                if (this.timeslotDialog != null) {
                    this.timeslotDialog.applySurveyErrors(response.commitment);
                }
                if (this.surveyDialog != null) {
                    this.surveyDialog.applySurveyErrors(response.commitment);
                }
                response.commitment.setSurveyErrors(this.surveyLayouts);
                response.commitment.setSurveyErrors(this.reflectionLayouts);
            }
        }
        else if (command.equals("opportunity-checkin")) {
            // hide processing overlay
            if (this.progressDialog != null) {
                // hide leaves the reference set, so onDestroy still dismisses the dialog later.
                this.progressDialog.hide();
            }
            if (response != null && response.error != null && !AppUtils.isNullOrEmpty(response.error.message)) {
                // cache error message to show it after going back
                SessionStore.instance.pendingAlertMessage = response.error.message;
            }
            // A failed checkin leaves the screen. The message is stored in SessionStore.pendingAlertMessage
            // for the previous screen to show.
            this.onBackPressed();
        }

        super.onRequestError(request, response);
    }

    @Override
    public void onApiResponse(ServiceResponse response) {
        // A photo upload or deletion returns the whole commitment, so these replies take the same
        // reload path as commitment-get.
        if (response.api.command.equals("commitment-get") || response.api.command.equals("commitment-upload") || response.api.command.equals("commitment-upload-delete")) {
            // load response containing most up-to-date data for this commitment
            if (response.commitment.id.equals(this.commitmentId)) {
                SessionStore.instance.addOpportunity(response.opportunity);
                SessionStore.instance.addTimeslot(response.timeslot);
                SessionStore.instance.addCommitment(response.commitment);
                this.opportunity = response.opportunity;
                this.setCommitment(response.commitment);

                if (this.dataLoaded) {
                    this.injectPageData();
                }
                else {
                    this.initializePage();
                }
            }
            else {
                return;
            }

            // Shown only after the page data is refreshed, so the new photo is already on the page
            // when the sheet reports it is done.
            if (this.uploadDialog != null && response.api.command.equals("commitment-upload")) {
                this.uploadDialog.showDoneState();
            }
        }
        else if (response.api.command.equals("opportunity-get")) {
            // ignore responses for another opportunity
            if (!this.opportunityId.equals(response.opportunity.id)) {
                return;
            }

            SessionStore.instance.addOpportunity(response.opportunity);
            for (Timeslot ts : response.timeslots) {
                SessionStore.instance.addTimeslot(ts);
            }
            for (Commitment c : response.commitments) {
                SessionStore.instance.addCommitment(c);
            }

            this.opportunity = response.opportunity;
            this.timeslots = response.timeslots;

            if (this.dataLoaded) {
                this.injectPageData();
            }
            else {
                this.initializePage();
            }
        }
        else if (response.api.command.equals("opportunity-checkin")) {

            // ignore responses for another opportunity
            if (!this.opportunityId.equals(response.opportunity.id)) {
                return;
            }

            SessionStore.instance.addOpportunity(response.opportunity);
            for (Timeslot ts : response.timeslots) {
                SessionStore.instance.addTimeslot(ts);
            }
            for (Commitment c : response.commitments) {
                SessionStore.instance.addCommitment(c);
            }

            this.opportunity = response.opportunity;
            // A check-in reply with a commitment switches the screen to that commitment. Without
            // one, it shows every returned timeslot.
            if (response.commitment != null) {
                this.setCommitment(response.commitment);
            }
            else {
                this.timeslots = response.timeslots;
            }

            // check to see if note is available to display
            if (response.note != null) {
                String text = response.note.get("message");
                String iconName = response.note.get("icon");
                if (!AppUtils.isNullOrEmpty(text)) {
                    LinearLayout layout = (LinearLayout) this.findViewById(R.id.messagePanel);
                    if (layout != null) {
                        TextView label = (TextView) layout.findViewById(R.id.message);
                        ImageView img = (ImageView)layout.findViewById(R.id.messageIcon);
                        if (label != null && img != null) {
                            label.setText(text);
                            img.setImageResource(iconName != null && iconName.equals("success") ? R.mipmap.checkmark_ico : R.mipmap.warning_ico);
                            layout.setVisibility(View.VISIBLE);
                            layout.setBackgroundColor(getResources().getColor(R.color.success));
                            layout.findViewById(R.id.messageClose).setVisibility(View.VISIBLE);
                        }
                    }
                }
            }

            if (this.dataLoaded) {
                this.injectPageData();
            }
            else {
                this.initializePage();
            }
        }
        else if (response.api.command.equals("commitment-add")) {
            // Caches every opportunity, timeslot and commitment in the reply, swaps updated slots
            // of this opportunity into the local array in place, and counts each upcoming
            // commitment into SessionStore's upcoming total. If this opportunity was updated and
            // the screen came from a check-in link, the check-in is sent again, now with the new
            // commitment in place.
            if (this.opportunity == null || response.opportunities == null) {
                return;
            }

            boolean refreshCurrentOpportunity = false;
            for (Opportunity op : response.opportunities) {
                SessionStore.instance.addOpportunity(op);
                if (op.id.equals(this.opportunity.id)) {
                    this.opportunity = op;
                    refreshCurrentOpportunity = true;
                }
            }
            if (response.timeslots != null) {
                for (Timeslot ts : response.timeslots) {
                    SessionStore.instance.addTimeslot(ts);
                    if (ts.opportunityid.equals(this.opportunity.id)) {
                        // replace timeslot
                        for (int idx = 0; idx < this.timeslots.length; idx++) {
                            // Replaced in place by id, so the array keeps its length and order,
                            // and a reply slot with no local match is only cached.
                            if (this.timeslots[idx].id.equals(ts.id)) {
                                this.timeslots[idx] = ts;
                                break;
                            }
                        }
                    }
                }
            }
            if (response.commitments != null) {
                for (Commitment c : response.commitments) {
                    SessionStore.instance.addCommitment(c);
                    if (c.isUpcoming()) {
                        SessionStore.instance.incrementUpcomingCount();
                    }
                    if (this.commitment != null && this.commitment.id.equals(c.id)) {
                        this.setCommitment(c);
                    }
                }
            }

            SessionStore.instance.setCommitmentsChanged(true);
            if (this.timeslotDialog != null) {
                this.timeslotDialog.hide();
            }

            if (this.dataLoaded) {
                this.injectPageData();
            }

            if (refreshCurrentOpportunity && this.checkinParams != null) {
                ServiceRequest wsr = new ServiceRequest();
                wsr.opportunityid = this.opportunityId;
                wsr.params = this.checkinParams;
                this.loadTask = new ApiRequestTask("opportunity-checkin", wsr, this.context);
                this.loadTask.execute();
            }
        }
        else if (response.api.command.equals("commitment-update")
            || response.api.command.equals("commitment-surveys-update")
            || response.api.command.equals("commitment-delete")
            || response.api.command.equals("volunteeradded-update")
        ) {
            // Replies about a different opportunity are dropped before anything is cached.
            if (this.opportunity == null || response.opportunity == null) {
                return;
            }
            else if (!response.opportunity.id.equals(this.opportunity.id)) {
                return;
            }

            // dismiss dialogs prior to rebinding
            if (this.timeslotDialog != null) {
                this.timeslotDialog.hide();
            }
            if (this.surveyDialog != null) {
                this.surveyDialog.hide();
            }
            SessionStore.instance.addOpportunity(response.opportunity);
            SessionStore.instance.addTimeslot(response.timeslot);
            SessionStore.instance.setCommitmentsChanged(true);

            // a deleted commitment being viewed closes this screen
            if (response.api.command.equals("commitment-delete")) {
                // The id comes from the request echoed in the response, since a deleted commitment
                // is no longer present to read one from.
                SessionStore.instance.removeCommitment(response.request.commitment.id);
                // Deleting the commitment on screen leaves the screen, with the message stored in
                // SessionStore.pendingAlertMessage.
                if (this.commitment != null && this.commitment.id.equals(response.request.commitment.id)) {
                    SessionStore.instance.pendingAlertMessage = getString(R.string.text_commitment_deleted);
                    this.onBackPressed();
                    return;
                }
            }
            else {
                SessionStore.instance.addCommitment(response.commitment);
                if (this.commitment != null && this.commitment.id.equals(response.request.commitment.id)) {
                    this.setCommitment(response.commitment);
                }
            }

            this.opportunity = response.opportunity;

            // Every local slot with the reply's timeslot id is replaced. In single-commitment mode
            // this is the one slot.
            for (int idx = 0; idx < this.timeslots.length; idx++) {
                if (this.timeslots[idx].id.equals(response.timeslot.id)) {
                    this.timeslots[idx] = response.timeslot;
                }
            }

            if (this.dataLoaded) {
                this.injectPageData();
            }
        }
        else if (response.api.command.equals("timeslot-participants")) {
            // The participant list is stored on the matching local slot, so later taps show it
            // without another request.
            if (this.timeslots == null || this.timeslots.length <= 0) {
                return;
            }

            Timeslot targetTs = null;
            for (Timeslot ts : this.timeslots) {
                if (ts.id.equals(response.timeslot.id)) {
                    ts.participants = response.timeslot.participants;
                    targetTs = ts;
                    break;
                }
            }

            if (targetTs != null) {
                // found targeted timeslot
                this.showParticipants(targetTs);
            }
        }
        else {
            super.onApiResponse(response);
        }
    }

    @Override
    public void onDestroy() {
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (this.opportunity == null) {
            return;
        }

        Opportunity existingOpportunity = this.opportunity;
        Timeslot[] existingTimeslots = this.timeslots;
        Commitment existingCommitment = this.commitment;

        // refresh opportunity and timeslot data just in case it has been updated by system
        this.opportunity = SessionStore.instance.getOpportunity(this.opportunity.id);
        if (this.commitment == null) {
            // An empty timeslot list from the cache keeps the previous slots instead of blanking
            // the page.
            Timeslot[] slots = this.opportunity.getTimeslots();
            if (slots.length > 0) {
                this.timeslots = slots;
            }
        }
        else {
            Commitment comm = SessionStore.instance.getCommitment(this.commitment.id);
            this.setCommitment(comm);
        }

        if (existingCommitment != null && this.commitment == null) {
            this.onBackPressed();
        }
        else if (!this.dataLoaded) {
            this.initializePage();
        }
        else if (this.opportunity != existingOpportunity || this.commitment != existingCommitment || !Arrays.equals(this.timeslots, existingTimeslots)) {
            this.injectPageData();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (this.loadTask != null) {
            this.loadTask.cancel(true);
        }
        if (this.deleteTask != null) {
            this.deleteTask.cancel(true);
        }
        if (this.updateTask != null) {
            this.updateTask.cancel(true);
        }
        if (this.messageTask != null) {
            this.messageTask.cancel(true);
        }
        if (this.photoDeleteTask != null) {
            this.photoDeleteTask.cancel(true);
        }
    }

    /**
     * Order matters: the buttons are wired first, the page load then queues its scripts until the
     * load finishes, the native panels are drawn, and dataLoaded is set last so that later data
     * uses injectPageData.
     */
    private void initializePage() {
        this.setupShareAndEditButtons();
        this.loadHtmlPage();
        this.updateDisplay();
        this.dataLoaded = true;
    }

    /**
     * Uses the virtual location URL and falls back to the street address when that URL is the
     * empty string. The commitment's own start and end give the event times in milliseconds.
     */
    private void addToCalendar(Opportunity opp, Commitment c) {
        String location = opp.virtualLocationURL();
        if (location.equals("")) {
            location = opp.formatLocationAddressForMap();
        }
        startActivity(new Intent(Intent.ACTION_INSERT)
            .setData(CalendarContract.Events.CONTENT_URI)
            .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, c.getStartCal().getTimeInMillis())
            .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, c.getEndCal().getTimeInMillis())
            .putExtra(CalendarContract.Events.TITLE, opp.getOpportunitytitle())
            .putExtra(CalendarContract.Events.DESCRIPTION, opp.getOpportunitydescription())
            .putExtra(CalendarContract.Events.EVENT_LOCATION, location)
            .putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY)
        );
    }

    /**
     * Maps each commitment on the timeslots by its id. In list mode it first sets
     * has_reflection_surveys on each commitment object to 1 or 0, so the page can mark slots with
     * unanswered reflections.
     */
    private String commitmentsJson() {
        HashMap map = new HashMap();
        for (Timeslot t : this.timeslots) {
            Commitment c = t.getCommitment();
            if (c == null) continue;

            if (this.commitment == null) {
                c.has_reflection_surveys = c.hasUnansweredReflectionSurveys(this.opportunity) ? 1 : 0;
            }
            map.put(c.id, c);
        }

        // serialize map
        Gson js = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        return js.toJson(map);
    }

    /**
     * Fills the template's placeholders with JSON and colors and loads the result. The templates
     * are read from assets only while either static copy is empty, and the screen goes back if
     * either asset cannot be read.
     */
    private void loadHtmlPage() {
        if (AppUtils.isNullOrEmpty(this.pageHtml) || AppUtils.isNullOrEmpty(this.pageScript)) {
            this.pageHtml = AssetReader.read(this.context, "opportunity.html");
            this.pageScript = AssetReader.read(this.context, "opportunity.js");
            if (this.pageHtml == null || this.pageScript == null) {
                onBackPressed();
                return;
            }
        }

        // set up html
        String html = this.pageHtml;

        // append page script
        String script = this.pageScript;
        this.prepareInstitution();

        // build json strings used by single page app
        Gson js = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

        // build updated script
        String opportunityJson = this.opportunityJson(js);
        // Every placeholder is replaced by the same JSON that injectPageData later assigns to
        // hhVue, so the first render and later updates get matching data.
        script = script.replace("OPPORTUNITY_JSON", opportunityJson);
        script = script.replace("COMMITMENT_JSON", js.toJson(this.commitment));
        String timeslotJson = this.timeslotsJson(js);
        script = script.replace("TIMESLOTS_JSON", timeslotJson);
        script = script.replace("COMMITMENTS_JSON", this.commitmentsJson());
        script = script.replace("TIMESLOT_SURVEYS_JSON", this.timeslotSurveysJson());

        // The whole filled script is placed in the template's JAVASCRIPT slot, making one
        // self-contained page.
        html = html.replace("{JAVASCRIPT}", script);
        // toHexString of an opaque ARGB color starts with the alpha byte ff, which substring(2)
        // drops. For example, 0xFF3366CC gives ff3366cc, then 3366cc.
        html = html.replace("SMALLBUTTONCOLOR", Integer.toHexString(SessionStore.instance.getAdjustedColor(this.context)).substring(2));
        html = html.replace("APPLINKCOLOR", Integer.toHexString(SessionStore.instance.getDarkerColor(this.context)).substring(2));

        if (this.webView == null) {
            this.setUpWebView();
        }

        // The cache is cleared before every load so that no earlier content is reused.
        this.webView.clearCache(true);
        // The asset base URL makes relative references in the page resolve to files in the app's
        // assets.
        this.webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", "");
    }

}
