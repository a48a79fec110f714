/*
 * onCreate reads the Start extra and wires the row and Edit Teams clicks. refreshHeader sends a
 * report-impact request, and onApiResponse stores the report, rebuilds the ranking and fills the
 * list. ranked and rankedIsBranch are rebuilt together on each reply, so a list position maps to
 * one item and its kind.
 */
package us.cytador.activities;

import app.api.ApiRequestTask;
import app.data.SessionStore;
import app.screen.ScreenRegistry;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Locale;

import us.cytador.R;
import us.cytador.models.HHReportImpactItem;
import us.cytador.models.Institution;
import us.cytador.models.ServiceRequest;
import us.cytador.models.ServiceResponse;

/**
 * Ranks the report's branches and teams by impact. Only the branches and teams chosen for the
 * current institution are listed (all of them while none is chosen). A row opens the overview
 * of that branch or team; Edit Teams chooses the teams.
 */
public class TeamImpactRankingActivity extends DrawerBaseActivity {

    /**
     * Kept in impact order, highest first; rankedIsBranch holds the flag for the item at the same
     * index.
     */
    private final ArrayList<HHReportImpactItem> ranked = new ArrayList<>();
    private final ArrayList<Boolean> rankedIsBranch = new ArrayList<>();
    private String start;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is read from screenId, so it is set before setContentView uses it.
        screenId = ScreenRegistry.ScreenId.ImpactsActivity;
        super.onCreate(savedInstanceState);
        setContentView(screenId.getLayoutId());
        // Start may be null if the extra is absent, and it is passed on unchanged to the request
        // and to each opened overview.
        start = getIntent().getStringExtra("Start");

        ((ListView) findViewById(R.id.rankingList)).setOnItemClickListener((parent, view, position, id) -> {
            Intent i = new Intent(this, TeamImpactOverviewActivity.class);
            // The row position indexes ranked because rows are built in the same order, and the
            // flag picks BranchID or TeamID as the key.
            i.putExtra(rankedIsBranch.get(position) ? "BranchID" : "TeamID", ranked.get(position).id);
            i.putExtra("Start", start);
            startActivityAnimated(i, false);
        });
        findViewById(R.id.btnEditTeams).setOnClickListener(v -> startActivityAnimated(new Intent(this, EditTeamsActivity.class), false));
    }

    /** Called on each resume and after an institution switch, so the list is the current institution's. */
    @Override
    protected void refreshHeader() {
        super.refreshHeader();
        Institution inst = SessionStore.instance.getCurrentInstitution(this);
        if (inst == null) return;

        ServiceRequest request = new ServiceRequest();
        request.institutionid = inst.id;
        request.start = start;
        // BranchID wins over TeamID; when both are 0 or missing, neither filter is set.
        int branchId = getIntent().getIntExtra("BranchID", 0);
        int teamId = getIntent().getIntExtra("TeamID", 0);
        if (branchId > 0) {
            request.branchid = branchId;
        } else if (teamId > 0) {
            request.teamid = teamId;
        }
        ApiRequestTask api = new ApiRequestTask("report-impact", request, this);
        // Set before execute so the task creates its progress dialog.
        api.progressMessage = "Loading report...";
        api.execute();
    }

    /**
     * Inserts each chosen item into ranked by impact. An empty chosen set lets every item through.
     */
    private void addChosen(HHReportImpactItem[] items, SparseBooleanArray chosen, boolean isBranch) {
        if (items == null) return;
        for (HHReportImpactItem item : items) {
            if (chosen.size() == 0 || chosen.get(item.id, false)) {
                int at = 0;
                while (at < ranked.size() && ranked.get(at).impact >= item.impact) at++;
                ranked.add(at, item);
                rankedIsBranch.add(at, isBranch);
            }
        }
    }

    @Override
    public void onApiResponse(ServiceResponse resp) {
        if (resp.api.command.equals("report-impact")) {
            SessionStore.instance.setReport(resp.report);
            ranked.clear();
            rankedIsBranch.clear();
            addChosen(resp.report.branches, SessionStore.instance.getReportBranches(this), true);
            addChosen(resp.report.teams, SessionStore.instance.getReportTeams(this), false);

            ArrayList<String> rows = new ArrayList<>();
            for (int i = 0; i < ranked.size(); i++) {
                HHReportImpactItem item = ranked.get(i);
                // Integer division truncates, so a timevalidated of 150 shows "2 hours"; numbering
                // starts at 1.
                rows.add(String.format(Locale.US, "%d. %s: %d hours", i + 1, item.name, item.timevalidated / 60));
            }
            ((ListView) findViewById(R.id.rankingList)).setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        } else {
            // Replies to other commands go to the base activity.
            super.onApiResponse(resp);
        }
    }
}
