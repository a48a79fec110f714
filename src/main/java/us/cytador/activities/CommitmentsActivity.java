/*
 * Shows the signed-in user's commitments as either an upcoming list or a past list, fetched with a
 * "commitment-list" request. onResume starts the request when nothing is loaded yet or
 * SessionStore flags a change. onApiResponse then stores the opportunities, commitments and
 * timeslots in SessionStore, keeps the commitment ids in response order, and builds the adapter,
 * the search box and the tabs. The visible list is a filtered, sorted copy of those ids held as
 * strings, and buildVisibleIds rebuilds it whenever the tab changes. Tapping a row opens
 * OpportunityDetailsActivity for that commitment and its opportunity.
 */
package us.cytador.activities;

import app.data.SessionStore;

import adapters.OpportunityListAdapter;

import app.screen.ScreenRegistry;

import app.api.ApiRequestTask;

import app.util.AppUtils;

import app.util.FontHelper;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;

import us.cytador.R;
import us.cytador.models.Commitment;
import us.cytador.models.Opportunity;
import us.cytador.models.ServiceRequest;
import us.cytador.models.ServiceResponse;
import us.cytador.models.Timeslot;

public class CommitmentsActivity extends DrawerBaseActivity {
    /**
     * Boolean intent extra; when true, the screen opens on the past list instead of the upcoming
     * one.
     */
    public static String SHOW_PAST_EXTRA = "showPastCommitments";

    DrawerBaseActivity context = this;

    ListView listView;
    OpportunityListAdapter adapter;
    /**
     * Ids of every commitment from the last response, in response order. It stays null until the
     * first response arrives, and onResume treats null as the signal to load.
     */
    Integer[] commitmentIds;
    /**
     * Ids the adapter shows for the current tab, as strings, already filtered and sorted by
     * buildVisibleIds.
     */
    String[] visibleIds;
    EditText searchField;
    TextWatcher searchWatcher;
    ApiRequestTask loadTask;

    /**
     * True for the upcoming tab and false for past; buildVisibleIds, updateViews and the
     * empty-list text all read it.
     */
    private Boolean showUpcoming = true;

    public String logTag = "COMMA";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // screenId is set before super.onCreate, and setContentView below takes its layout from
        // it.
        screenId = ScreenRegistry.ScreenId.CommitmentsActivity;
        super.onCreate(savedInstanceState);
        setContentView(screenId.getLayoutId());
		if (ScreenRegistry.debug) Log.i(logTag, "CREATED");

        Bundle extras = getIntent().getExtras();
        // Only an explicit true switches to past; a missing extra or a missing extras bundle keeps
        // the upcoming list.
        if (extras != null && extras.getBoolean(SHOW_PAST_EXTRA, false)) {
            showUpcoming = false;
        }

        int themeColor = SessionStore.instance.getThemeColor(context);
        LinearLayout headerLayout = (LinearLayout)findViewById(R.id.header_layout);
        headerLayout.setBackgroundColor(themeColor);
        LinearLayout searchLayout = (LinearLayout)findViewById(R.id.search_layout);
        searchLayout.setBackgroundColor(themeColor);

        highlightViewId = R.id.app_title;
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppUtils.hideKeyboardOnTouch(findViewById(R.id.main_wrapper), context);
        if (ScreenRegistry.debug) Log.i("VolunteerApp", "Commitments List onResume");

        Boolean resetFlag = SessionStore.instance.getCommitmentsChanged();
        // Loads on the first resume, or when the shared flag says commitments changed; otherwise
        // the list from the earlier response stays. The flag is cleared once the response is
        // handled.
        if (this.commitmentIds == null || resetFlag) {
            ServiceRequest srq = new ServiceRequest();
            loadTask = new ApiRequestTask("commitment-list",srq, context);
            loadTask.progressMessage = "Loading Commitments...";
            loadTask.execute();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (loadTask != null) {
            // If the request never finished, commitmentIds is still null, so the next onResume
            // sends it again.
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
        if (rsp.api.command.equals("commitment-list")) {
            // The array is sized from the commitments so ids keep the server's order.
            // Opportunities are stored first, so each commitment's opportunity is already in
            // SessionStore.
            this.commitmentIds = new Integer[rsp.commitments.length];
            for (Opportunity o : rsp.opportunities)
                SessionStore.instance.addOpportunity(o);

            int upcoming = 0;
            // One Calendar serves the whole pass, so every commitment is judged against the same
            // moment.
            Calendar cal = Calendar.getInstance(Locale.US);
            for (int i = 0; i < rsp.commitments.length; i++) {
                Commitment c = rsp.commitments[i];
                this.commitmentIds[i] = c.id;
                SessionStore.instance.addCommitment(c);

                if (c.isUpcoming(cal))
                    upcoming++;
            }
            // The count covers every upcoming commitment, including waitlisted ones.
            SessionStore.instance.upcomingLabelCount = upcoming;

            for (Timeslot t : rsp.timeslots)
                SessionStore.instance.addTimeslot(t);

            // The list and search box must exist before bindTabs. updateViews reads the list's
            // empty view and clears the search field, which fires the search watcher.
            visibleIds = buildVisibleIds();
            setupList();
            bindTabs();
            SessionStore.instance.setCommitmentsChanged(false);
        } else {
            super.onApiResponse(rsp);
        }
    }

    private void onTabClick(View v) {
        // Only the upcoming button and the past label carry this listener. A click on the upcoming
        // button selects upcoming; the other click selects past.
        showUpcoming = v.getId() == R.id.tab_upcoming;
        visibleIds = buildVisibleIds();
        adapter.replaceItems(visibleIds);
        updateViews();
    }

    private void setupList() {
        listView = (ListView) findViewById(R.id.app_list);
        // Without the list view, no adapter, search or click handling is set up.
        if (listView == null) return;

        // 3 selects the adapter's row template
        adapter = new OpportunityListAdapter(this, R.layout.opportunity_list_row, 3, visibleIds);
        adapter.hidePinned = true;
        listView.setAdapter(adapter);

        setupSearch();
        int themeColor = SessionStore.instance.getThemeColor(context);
        LinearLayout emptyLayout = (LinearLayout)findViewById(R.id.no_opportunities_layout);
        emptyLayout.setBackgroundColor(themeColor);
        listView.setEmptyView(emptyLayout);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // Adapter items are commitment ids as strings, so they are parsed back to find the
            // commitment.
            String cid = adapter.getItem(position);
            if (cid == null) return;
            Commitment c = SessionStore.instance.getCommitment(Integer.parseInt(cid));
            Intent i = new Intent(context, OpportunityDetailsActivity.class);
            i.putExtra("opportunityid", c.opportunityid);
            i.putExtra("commitmentid", c.id);
            startActivityAnimated(i, false);
        });
    }

    /**
     * Works from commitmentIds, so it needs a loaded response. The upcoming tab keeps every
     * upcoming commitment, waitlisted included, sorted by start ascending. The past tab keeps
     * non-upcoming ones whose attendance is not "waitlisted", sorted descending. For example,
     * starts at 09:00 and 14:00 on one day show as 09:00 then 14:00 on upcoming, and as 14:00 then
     * 09:00 on past.
     */
    private String[] buildVisibleIds() {
        ArrayList<Commitment> list = new ArrayList<>();
        Calendar cal = Calendar.getInstance(Locale.US);
        for (Integer cid : this.commitmentIds) {
            // The looked-up commitment is used without a null check, so every id must be in
            // SessionStore; onApiResponse adds each one.
            Commitment c = SessionStore.instance.getCommitment(cid);
            boolean isUpcoming = c.isUpcoming(cal);
            if (showUpcoming && isUpcoming)
                list.add(c);
            else if (!showUpcoming && (!isUpcoming && !c.attendance.equals("waitlisted")))
                list.add(c);
        }
        Collections.sort(list, showUpcoming ?
                (o1, o2) -> CommitmentsActivity.compareStartAsc(o1, o2) :
                (o1, o2) -> CommitmentsActivity.compareStartDesc(o1, o2));

        // The adapter takes string ids, so the sorted commitments are turned back into id strings
        // in sorted order.
        String[] ids = new String[list.size()];
        for (int i = 0; i < list.size(); i++)
            ids[i] = Integer.toString(list.get(i).id);
        return ids;
    }

    private void bindTabs() {
        TextView lblUpcoming = (TextView)findViewById(R.id.tab_label_upcoming);
        TextView lblPast = (TextView)findViewById(R.id.tab_label_past);
        TextView btnUpcoming = (TextView)findViewById(R.id.tab_upcoming);
        TextView btnPast = (TextView)findViewById(R.id.tab_past);

        View.OnClickListener listener = v -> { onTabClick(v); };
        FontHelper.uppercaseText(lblUpcoming);
        FontHelper.uppercaseText(lblPast);
        FontHelper.uppercaseText(btnUpcoming);
        FontHelper.uppercaseText(btnPast);
        // Only the tab that switches to the other list is clickable
        lblPast.setOnClickListener(listener);
        btnUpcoming.setOnClickListener(listener);

        // Applies the visibility, hint and empty text for whichever tab showUpcoming currently
        // names.
        updateViews();
    }

    /**
     * Orders by start Calendar; the descending version swaps the arguments to reverse the order.
     */
    private static int compareStartAsc(Commitment c1, Commitment c2) {
        return c1.getStartCal().compareTo(c2.getStartCal());
    }

    private static int compareStartDesc(Commitment c1, Commitment c2) {
        return c2.getStartCal().compareTo(c1.getStartCal());
    }

    private void setupSearch() {
        searchWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Filters the adapter by the typed text; the matching rules belong to the
                // adapter's filter.
                adapter.getFilter().filter(s.toString());
                View emptyLayoutView = listView.getEmptyView();
                TextView emptyTextView = (TextView) emptyLayoutView.findViewById(R.id.main_label);
                // Non-empty search text shows the no-match message. Clearing it restores the tab's
                // own empty text; for example, deleting "abc" on the past tab shows
                // no_commitments.
                emptyTextView.setText(s.length() > 0 ? R.string.empty_list_search
                        : (showUpcoming ? R.string.no_commitments_upcoming : R.string.no_commitments));
            }
        };
        searchField = (EditText)findViewById(R.id.search_field);
        searchField.addTextChangedListener(searchWatcher);
    }

    private void updateViews() {
        TextView lblUpcoming = (TextView)findViewById(R.id.tab_label_upcoming);
        TextView lblPast = (TextView)findViewById(R.id.tab_label_past);
        TextView btnUpcoming = (TextView)findViewById(R.id.tab_upcoming);
        TextView btnPast = (TextView)findViewById(R.id.tab_past);

        // On the upcoming tab the two labels show and the buttons are hidden; on past it is the
        // reverse. Either way, the clickable control leads to the other tab.
        btnUpcoming.setVisibility(showUpcoming ? View.GONE : View.VISIBLE);
        btnPast.setVisibility(showUpcoming ? View.GONE : View.VISIBLE);
        lblUpcoming.setVisibility(showUpcoming ? View.VISIBLE : View.GONE);
        lblPast.setVisibility(showUpcoming ? View.VISIBLE : View.GONE);

        EditText searchField = (EditText)findViewById(R.id.search_field);
        searchField.setHint(showUpcoming ? R.string.commitment_search_future : R.string.commitment_search_past);
        // Clearing the text fires the watcher, which resets the adapter filter to empty for the
        // new list.
        searchField.setText("");

        LinearLayout searchLayout = (LinearLayout)findViewById(R.id.search_layout);
        // The search box is hidden when the current tab has no commitments.
        searchLayout.setVisibility(visibleIds.length < 1 ? View.GONE : View.VISIBLE);

        int themeColor = SessionStore.instance.getThemeColor(context);
        // The empty view is attached in setupList, so updateViews must run after it.
        LinearLayout emptyLayout = (LinearLayout)listView.getEmptyView();
        TextView emptyLabel = (TextView)emptyLayout.findViewById(R.id.main_label);
        emptyLabel.setText(showUpcoming ? R.string.no_commitments_upcoming : R.string.no_commitments);
        emptyLayout.setBackgroundColor(themeColor);
    }
}
