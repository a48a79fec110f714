/*
 * Lists opportunities in one of two modes chosen by an intent extra: upcoming, loaded by
 * "opportunities-list", or ongoing, loaded by "opportunities-listongoing". SessionStore caches the
 * id list for each mode. onCreate clears its own mode's cache so a new screen fetches afresh,
 * while later resumes reuse the cached ids and only rebind. bindList builds the adapter, header,
 * search field and filter controls on its first call and afterwards only swaps the ids. Search
 * text and the filter map from FilterSheet both feed the adapter's filter. applySearchText keeps
 * the empty-list text and the ongoing tab in step with them.
 */
package us.cytador.activities;

import app.data.SessionStore;

import app.commitment.FilterSheet;

import adapters.OpportunityListAdapter;

import app.screen.ScreenRegistry;

import app.api.ApiRequestTask;

import app.util.AppUtils;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import us.cytador.R;
import us.cytador.models.Opportunity;
import us.cytador.models.ServiceRequest;
import us.cytador.models.ServiceResponse;

public class FindOpportunitiesActivity extends DrawerBaseActivity {
    /**
     * Boolean extra; true opens ongoing mode. The ongoing tab starts another instance with it set.
     */
    public static String SHOW_ONGOING_EXTRA = "showOngoingOpportunities";

    DrawerBaseActivity context = this;

    /**
     * Mode flag, set once in onCreate from the intent.
     */
    Boolean ongoingOnly = false;
    /**
     * Ids currently listed, as strings, taken from the SessionStore cache. It is null until that
     * cache is filled.
     */
    String[] opportunityIds;
    int totalCount = 0;
    ListView listView;
    OpportunityListAdapter adapter;
    View headerView;
    EditText searchField;
    TextWatcher searchWatcher;
    FilterSheet filterDialog;
    /**
     * Filter map applied to the adapter. An empty map means no filters, and the empty-list text
     * depends on that.
     */
    HashMap activeFilters = new HashMap<>();
    ApiRequestTask loadTask;

    public String logTag = "OPFA";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        screenId = ScreenRegistry.ScreenId.OpportunityFindActivity;
        super.onCreate(savedInstanceState);
        setContentView(screenId.getLayoutId());
		Log.i(logTag, "CREATED");

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            this.ongoingOnly = extras.getBoolean(SHOW_ONGOING_EXTRA, false);
        }

        highlightViewId = R.id.header_label;
        // Clearing only this mode's cache makes onResume request a fresh list for a newly created
        // screen.
        resetCache();
        updateHeader();
    }

    private void resetCache() {
        if (this.ongoingOnly) {
            SessionStore.instance.clearOngoingIds();
        } else {
            SessionStore.instance.clearUpcomingIds();
        }
    }

    private String[] getCachedIds() {
        return this.ongoingOnly ? SessionStore.instance.getOngoingIds() : SessionStore.instance.getUpcomingIds();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A non-null cache, for example on return from the details screen, skips the request and
        // just rebinds.
        this.opportunityIds = getCachedIds();
        if (this.opportunityIds == null) {
            ServiceRequest srq = new ServiceRequest();
            String command = ongoingOnly ? "opportunities-listongoing" : "opportunities-list";
            loadTask = new ApiRequestTask(command, srq, context);
            loadTask.progressMessage = "Loading Opportunities...";
            loadTask.execute();
        } else {
            bindList();
        }
        AppUtils.hideKeyboardOnTouch(findViewById(R.id.container), context);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (loadTask != null) {
            loadTask.cancel(true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (searchField != null) searchField.removeTextChangedListener(searchWatcher);
    }

    @Override
    public void onApiResponse(ServiceResponse rsp) {
        if (rsp.api.command.equals("opportunities-list")) {
            // The upcoming response fills SessionStore with every opportunity, commitment and
            // timeslot and sets the ongoing count, even in ongoing mode. In that mode it then
            // returns without touching this screen.
            SessionStore.instance.loadData(rsp.opportunities, rsp.commitments, rsp.timeslots);
            SessionStore.instance.setOngoingCount(rsp.ongoingcount);
            if (this.ongoingOnly) return;
            // totalCount takes the ongoing count here.
            this.totalCount = SessionStore.instance.getOngoingCount();
            this.opportunityIds = SessionStore.instance.getUpcomingIds();
        } else if (rsp.api.command.equals("opportunities-listongoing")) {
            SessionStore.instance.setOngoingIdList(rsp.opportunities);
            // Ongoing ids that arrive while in upcoming mode are stored but not shown.
            if (!this.ongoingOnly) return;
            this.opportunityIds = SessionStore.instance.getOngoingIds();
        } else {
            super.onApiResponse(rsp);
            return;
        }
        bindList();
    }

    private void bindList() {
        listView = (ListView) findViewById(R.id.opportunities_list);
        if (listView == null) return;

        // Later calls keep the adapter and its listeners; only the ids are replaced and the empty
        // and search state refreshed.
        if (this.adapter != null) {
            this.adapter.replaceItems(this.opportunityIds);
            updateListState();
            applySearchText();
            return;
        }

        headerView = findViewById(R.id.opportunity_header_layout);
        // The search field is set up before the adapter; applySearchText later reads both.
        setupSearch(headerView);

        // 1 selects the adapter's row template
        adapter = new OpportunityListAdapter(this, R.layout.opportunity_list_row, 1, opportunityIds);
        listView.setAdapter(adapter);
        updateListState();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Click positions include header views, so subtracting them gives the adapter
                // index; with one header view, position 3 is item 2.
                position = position - listView.getHeaderViewsCount();
                Intent i = new Intent(context, OpportunityDetailsActivity.class);
                i.putExtra("opportunityid", adapter.getItem(position));
                startActivityAnimated(i, false);
            }
        });

        // The tab appears only in upcoming mode, with an ongoing count above zero and a non-empty
        // label.
        if (showsOngoingTab()) {
            View frame = headerView.findViewById(R.id.tab_ongoing);
            frame.setVisibility(View.VISIBLE);
            frame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens a new instance in ongoing mode rather than switching this one in
                    // place.
                    Intent i = new Intent(context, FindOpportunitiesActivity.class);
                    i.putExtra(FindOpportunitiesActivity.SHOW_ONGOING_EXTRA, true);
                    startActivityAnimated(i, false);
                }
            });
            TextView lblOngoing = ((TextView) headerView.findViewById(R.id.tab_label_ongoing));
            lblOngoing.setText(SessionStore.instance.getOngoingLabel(context));

            TextView btnOngoing = ((TextView) headerView.findViewById(R.id.ongoing_count));
            // The count is shown as a plain integer; Locale.US fixes the digits used.
            btnOngoing.setText(String.format(Locale.US, "%d", SessionStore.instance.getOngoingCount()));
            int color = SessionStore.instance.getAdjustedColor(context);
            // MULTIPLY blends the adjusted color into the badge background's own colors.
            btnOngoing.getBackground().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        }
        applySearchText();
    }

    /**
     * Returns false in ongoing mode, when the ongoing count is zero or less, or when the label is
     * "".
     */
    private boolean showsOngoingTab() {
        if (ongoingOnly) return false;
        if (SessionStore.instance.getOngoingCount() <= 0) return false;
        String ongoingLabel = SessionStore.instance.getOngoingLabel(context);
        return !ongoingLabel.equals("");
    }

    private void setupSearch(View layout) {
        searchField = (EditText)layout.findViewById(R.id.opportunity_search_field);
        searchWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                applySearchText();
            }
        };
        searchField.addTextChangedListener(searchWatcher);
        // The hint depends on the mode; ongoing mode also sets the text to 17sp.
        searchField.setHint(ongoingOnly ? R.string.opportunity_list_search_ongoing : R.string.opportunity_list_search_upcoming);
        if (ongoingOnly)
            searchField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);

        View filterButton = layout.findViewById(R.id.filter_button);
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sheet is created on the first tap and reused afterwards.
                if (filterDialog == null) {
                    filterDialog = new FilterSheet((FindOpportunitiesActivity)context);
                }
                // The sheet gets the opportunities for all current ids in list order, not only
                // those passing the filter, plus the current filter map and search text.
                ArrayList<Opportunity> opportunities = new ArrayList<>(opportunityIds.length);
                for (String opportunityid : opportunityIds) {
                    Opportunity opportunity = SessionStore.instance.getOpportunity(opportunityid);
                    opportunities.add(opportunity);
                }
                filterDialog.setOpportunities(opportunities.toArray(new Opportunity[0]), activeFilters, searchField.getText().toString());
            }
        });
        // The clear button drops the filters but keeps the search text.
        layout.findViewById(R.id.filter_clear_button).setOnClickListener(v -> clearFilters(false));
    }

    private void updateHeader() {
        // In ongoing mode the header shows the ongoing label; upcoming mode keeps the layout's
        // title.
        if (ongoingOnly) {
            TextView headerLabel = findViewById(R.id.header_label);
            headerLabel.setText(SessionStore.instance.getOngoingLabel(context));
        }
    }

    private void updateListState() {
        int themeColor = SessionStore.instance.getThemeColor(context);

        // With the ongoing header shown, an empty list shows no empty view
        if (showsOngoingTab() && (opportunityIds == null || opportunityIds.length <= 0)) {
            listView.setEmptyView(null);
        } else {
            // The empty layout lives inside headerView, and its text depends on the mode.
            LinearLayout emptyLayout = (LinearLayout) headerView.findViewById(R.id.opportunities_empty_layout);
            emptyLayout.setBackgroundColor(themeColor);
            TextView label = (TextView) emptyLayout.findViewById(R.id.empty_label);
            label.setText(ongoingOnly ? R.string.no_opportunities_upcoming : R.string.no_opportunities);
            listView.setEmptyView(emptyLayout);
        }
        LinearLayout searchLayout = (LinearLayout) headerView.findViewById(R.id.opportunity_search_layout);
        // The search box shows only when at least one id is listed.
        searchLayout.setVisibility(opportunityIds != null && opportunityIds.length > 0 ? View.VISIBLE : View.GONE);
        searchLayout.setBackgroundColor(themeColor);
    }

    /**
     * Needs the adapter and searchField, so it runs only after bindList's first setup. The
     * watcher, bindList and both filter methods call it.
     */
    private void applySearchText() {
        String searchStr = searchField.getText().toString();
        adapter.getFilter().filter(searchStr);

        int themeColor = SessionStore.instance.getThemeColor(context);
        LinearLayout emptyLayout = (LinearLayout) listView.getEmptyView();
        if (emptyLayout != null) {
            emptyLayout.setBackgroundColor(themeColor);
            TextView label = (TextView) emptyLayout.findViewById(R.id.empty_label);
            // The default text shows only with no search and no filters; one active filter with an
            // empty search still gives the no-match text.
            if (searchStr.isEmpty() && this.activeFilters.isEmpty()) {
                label.setText(ongoingOnly ? R.string.no_opportunities_upcoming : R.string.no_opportunities);
            } else {
                label.setText(R.string.empty_opportunity_search);
            }
        }

        if (showsOngoingTab()) {
            // The ongoing tab is hidden while any search text is typed.
            headerView.findViewById(R.id.tab_ongoing).setVisibility(searchStr.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * With clearSearch true, emptying the field fires the watcher, so one search runs with the old
     * filters before the new map is set and applied below.
     */
    public void applyFilters(HashMap activeFilters, boolean clearSearch) {
        if (clearSearch) searchField.setText("");
        this.activeFilters = activeFilters;
        adapter.setFilters(this.activeFilters);

        applySearchText();
        // The clear-filters button shows only while at least one filter is active.
        headerView.findViewById(R.id.filter_clear_button).setVisibility(this.activeFilters.isEmpty() ? View.GONE : View.VISIBLE);
    }

    public void clearFilters(boolean clearSearch) {
        if (clearSearch) searchField.setText("");
        // A fresh map is assigned rather than the old one emptied, so any map passed earlier to
        // the sheet or to applyFilters stays unchanged.
        activeFilters = new HashMap();
        adapter.setFilters(activeFilters);

        applySearchText();
        headerView.findViewById(R.id.filter_clear_button).setVisibility(View.GONE);
    }
}
