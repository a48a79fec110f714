/*
 * Shows a two-tab list of surveys: the upcoming tab is built from the session's cached surveys for
 * each institution, and the past-responses tab is filled by an API request. The showPastResponses
 * flag decides which array buildItems returns. refreshList pushes that array into one adapter,
 * which it creates on first use, and then switches the tab labels. pastResponses also works as a
 * load marker: null means not fetched or invalidated, so onResume, the tab click and onApiResponse
 * decide from it whether to fetch or only redraw. A sticky survey-updated event clears it so the
 * next past-responses view reloads.
 */
package us.cytador.activities;

import app.data.SessionStore;

import app.api.ApiRequestTask;
import app.screen.ScreenRegistry;
import app.util.AppUtils;
import adapters.SurveyListAdapter;
import org.greenrobot.eventbus.EventBus;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import us.cytador.R;
import us.cytador.models.HHSurvey;
import us.cytador.models.HHSurveyResponse;
import us.cytador.models.HHSurveyResponseItem;
import us.cytador.models.Institution;
import us.cytador.models.MessageEvent;
import us.cytador.models.ServiceRequest;
import us.cytador.models.ServiceResponse;

public class FormsAndSurveysActivity extends DrawerBaseActivity {
    /**
     * Holds this activity so the anonymous listeners below can pass it as a context.
     */
    DrawerBaseActivity activity = this;
    /**
     * False shows upcoming surveys and true shows past responses; an intent extra can start it as
     * true.
     */
    private boolean showPastResponses = false;
    private SurveyListAdapter adapter;
    /**
     * Null until the responses request returns; an empty array means it returned nothing, which
     * lets refreshList tell loading apart from truly empty.
     */
    private HHSurveyResponseItem[] pastResponses = null;
    /**
     * Kept only so onStop can cancel a responses request that is still running.
     */
    private ApiRequestTask responseTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The screen id is assigned before super.onCreate and also supplies the layout id below.
        screenId = ScreenRegistry.ScreenId.FormsAndSurveysActivity;
        super.onCreate(savedInstanceState);
        setContentView(screenId.getLayoutId());

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.getBoolean("showPastResponses", false)) {
                showPastResponses = true;
            }
        }

        highlightViewId = R.id.tab_forms_surveys;

        setupTabListeners();
        // On the past tab the list starts empty here, because onResume is where the first
        // responses fetch starts.
        refreshList();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A sticky event stays posted until removed, so an update posted while this screen was
        // stopped is still seen here.
        MessageEvent messageEvent = EventBus.getDefault().getStickyEvent(MessageEvent.class);

        if (messageEvent != null) {
            if (messageEvent.message.equals("kMessageInstitutionSurveyUpdated")) {
                // Removing the event keeps later resumes from clearing and reloading again.
                EventBus.getDefault().removeStickyEvent(messageEvent);
                pastResponses = null;
                refreshList();
            }
        }

        // A past tab with no data starts a fetch, whose callback redraws; the upcoming tab only
        // redraws once the session reports surveys loaded.
        if (showPastResponses && pastResponses == null) {
            loadResponses();
        } else if (!showPastResponses && SessionStore.instance.areSurveysLoaded()) {
            refreshList();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (responseTask != null) {
            // Stops an unfinished responses request when the screen leaves the foreground.
            responseTask.cancel(true);
        }
    }

    private void setupTabListeners() {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One listener serves both plain tab labels and tells them apart by view id.
                Integer tabId = v.getId();
                if (tabId.equals(R.id.tabPastResponses)) {
                    showPastResponses = true;
                    // Fetches only once; cached responses are reused until something sets them
                    // back to null.
                    if (pastResponses == null) {
                        loadResponses();
                    }
                } else if (tabId.equals(R.id.tabUpcoming)) {
                    showPastResponses = false;
                }
                // Redraws at once; for an unloaded past tab this gives an empty list with the
                // empty view hidden until the fetch completes.
                refreshList();
            }
        };

        findViewById(R.id.tabPastResponses).setOnClickListener(listener);
        findViewById(R.id.tabUpcoming).setOnClickListener(listener);
    }

    private void addInstitutionItems (Institution institution, ArrayList<HHSurveyResponseItem> items) {
        // Institutions whose valid flag is zero add no rows.
        if (AppUtils.isZero(institution.valid)) return;

        HHSurvey[] surveys = SessionStore.instance.getSurveysForInstitution(institution.id);
        if (surveys.length <= 0) return;

        // A name header is added only when more than one valid institution exists. With two, each
        // group gets a header; with one, its survey rows follow directly.
        if (SessionStore.instance.getValidInstitutionCount() > 1) {
            HHSurveyResponseItem item = new HHSurveyResponseItem();
            item.header = institution.name;
            items.add(item);
        }

        for (HHSurvey survey : surveys) {
            HHSurveyResponseItem item = new HHSurveyResponseItem();
            // Survey rows carry only a survey id and no response id, so a tap passes only the
            // survey.
            item.survey = survey.id;
            items.add(item);
        }
    }

    /**
     * The past tab returns the cached array, or an empty one while loading. The upcoming tab lists
     * the current institution's group first, then every other institution in getInstitutions
     * order, skipping the current one by id so it appears once.
     */
    private HHSurveyResponseItem[] buildItems () {
        if (showPastResponses) {
            if (pastResponses != null) {
                return pastResponses;
            }

            return new HHSurveyResponseItem[] { };
        }

        ArrayList<HHSurveyResponseItem> items = new ArrayList<>();

        Institution current = SessionStore.instance.getCurrentInstitution(activity);
        if (current != null) {
            addInstitutionItems(current, items);
        }

        for (Institution institution : SessionStore.instance.getInstitutions()) {
            if (current == null || !current.id.equals(institution.id)) {
                addInstitutionItems(institution, items);
            }
        }

        return items.toArray(new HHSurveyResponseItem[0]);
    }

    private void refreshList () {
        ListView listView = (ListView) findViewById(R.id.messageList);

        // Returns quietly if the layout has no list view.
        if (listView == null) return;

        HHSurveyResponseItem[] items = buildItems();
        int backgroundColor = SessionStore.instance.getThemeColor(activity);

        // The adapter, the empty view and the click handler are set up once; later calls only
        // replace the adapter's items.
        if (adapter == null) {
            adapter = new SurveyListAdapter(this, R.layout.layout_survey_list_item, items);
            listView.setAdapter(adapter);

            LinearLayout emptyLayout = (LinearLayout) findViewById(R.id.instructionalLayout);
            emptyLayout.setBackgroundColor(backgroundColor);

            listView.setEmptyView(emptyLayout);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    HHSurveyResponseItem item = adapter.getItem(position);
                    // Header rows have no survey id, so taps on them are ignored.
                    if (item == null || AppUtils.isZero(item.survey)) return;

                    Intent intent = new Intent(activity, SurveyActivity.class);
                    intent.putExtra("surveyid", item.survey);

                    // A response id exists only on past-response rows and is passed along only for
                    // them.
                    if (!AppUtils.isZero(item.response)) {
                        intent.putExtra("responseid", item.response);
                    }

                    startActivityAnimated(intent, false);
                }
            });
        } else {
            adapter.setItems(items);
        }

        // The list shows the empty layout by itself, but its text depends on the tab, so it is set
        // here.
        if (items.length == 0) {
            LinearLayout emptyLayout = (LinearLayout) listView.getEmptyView();
            TextView emptyText = (TextView) emptyLayout.findViewById(R.id.emptyInstructions);
            emptyLayout.setVisibility(View.VISIBLE);

            int instructionsId;

            if (showPastResponses) {
                if (pastResponses == null) {
                    // may still be loading, so don't show text
                    emptyLayout.setVisibility(View.GONE);
                }

                instructionsId = R.string.empty_responses_message;
            } else {
                instructionsId = R.string.empty_surveys_message;
            }

            emptyText.setText(instructionsId);
        }

        LinearLayout layout = (LinearLayout) findViewById(R.id.layoutTabNav);
        layout.setBackgroundColor(backgroundColor);

        layout = (LinearLayout) findViewById(R.id.layoutTabHead);
        layout.setBackgroundColor(backgroundColor);

        TextView upcomingSelLabel = (TextView) findViewById(R.id.tabUpcomingSel);
        TextView pastLabel = (TextView) findViewById(R.id.tabPastResponses);
        TextView upcomingLabel = (TextView) findViewById(R.id.tabUpcoming);
        TextView pastSelLabel = (TextView) findViewById(R.id.tabPastResponsesSel);

        // Each tab has a plain label and a selected label, and one of each pair is visible. Only
        // the plain labels have click listeners, so just the inactive tab can be tapped.
        upcomingLabel.setVisibility(showPastResponses ? View.VISIBLE : View.GONE);
        pastSelLabel.setVisibility(showPastResponses ? View.VISIBLE : View.GONE);

        upcomingSelLabel.setVisibility(showPastResponses ? View.GONE : View.VISIBLE);
        pastLabel.setVisibility(showPastResponses ? View.GONE : View.VISIBLE);
    }

    private void loadResponses() {
        // The request body is empty; the result arrives through onApiResponse.
        ApiRequestTask task = new ApiRequestTask("institutionsurvey-responses", new ServiceRequest(), activity);
        task.progressMessage = "Loading Responses...";
        responseTask = task;
        task.execute();
    }

    @Override
    public void onApiResponse (final ServiceResponse response) {
        // Dispatches on the command name echoed in the response; other commands go to the base
        // class.
        if (response.api.command.equals("institutionsurvey-responses")) {
            if (response.surveys == null || response.surveys.length <= 0) {
                // An empty array, not null, marks the fetch as done so the empty-responses message
                // can appear.
                pastResponses = new HHSurveyResponseItem[] { };

                if (showPastResponses) {
                    refreshList();
                }

                return;
            }

            // Creation times are keyed by response id so the comparator can look them up.
            final HashMap<Integer, Calendar> createdOn = new HashMap<>();
            ArrayList<HHSurveyResponseItem> items = new ArrayList<>();

            for (HHSurvey survey : response.surveys) {
                if (survey.responses == null || survey.responses.length <= 0) continue;

                for (HHSurveyResponse surveyResponse : survey.responses) {
                    HHSurveyResponseItem item = new HHSurveyResponseItem();
                    item.survey = survey.id;
                    item.response = surveyResponse.id;
                    items.add(item);

                    createdOn.put(surveyResponse.id, surveyResponse.createdOnCalendar());
                }
            }

            // Sorts newest first by comparing the second item's time to the first's. A pair where
            // either time is missing compares as equal.
            Collections.sort(items, new Comparator() {
                public int compareResponses (HHSurveyResponseItem item1, HHSurveyResponseItem item2) {
                    Calendar createdOn1 = createdOn.get(item1.response);
                    Calendar createdOn2 = createdOn.get(item2.response);

                    if (createdOn1 != null && createdOn2 != null) {
                        return createdOn2.compareTo(createdOn1);
                    }

                    return 0;
                }

                @Override
                public int compare(Object o1, Object o2) {
                    return compareResponses((HHSurveyResponseItem) o1, (HHSurveyResponseItem) o2);
                }
            });

            pastResponses = items.toArray(new HHSurveyResponseItem[0]);

            // Redraws only if the past tab is still showing; otherwise the data waits for the next
            // tab switch.
            if (showPastResponses) {
                refreshList();
            }

        } else if (response.api.command.equals("institutionsurvey-update")) {
            pastResponses = null; // load update data next time

        } else {
            super.onApiResponse(response);
        }
    }
}
