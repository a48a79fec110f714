/*
 * Shows an impact report for an institution, or for one branch or team in it, loaded through the
 * "report-impact" API command and cached in SessionStore. onCreate reads the branch and team ids
 * and an optional start date from the intent, then takes any cached report. onResume fetches again
 * when that report doesn't match the requested scope, and otherwise binds it straight away.
 * Responses reach onApiResponse, which caches the report and calls bindReport to fill the totals,
 * participation, memberships and two pie charts. The date picker and Apply button refetch from a
 * chosen start date, and the ranking cell opens TeamImpactRankingActivity with the same scope.
 */
package us.cytador.activities;

import app.commitment.DatePickerDialogFragment;
import app.data.SessionStore;
import app.api.ApiRequestTask;
import app.screen.ScreenRegistry;
import app.util.AppUtils;
import app.util.TimeUtils;
import app.util.DateTimePickerHelper;
import app.util.FontHelper;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import us.cytador.R;
import us.cytador.models.HHReport;
import us.cytador.models.HHReportImpactItem;
import us.cytador.models.HHReportMemberOf;
import us.cytador.models.HHReportTopItem;
import us.cytador.models.Institution;
import us.cytador.models.ServiceRequest;
import us.cytador.models.ServiceResponse;
import us.cytador.views.PieChart;

public class TeamImpactOverviewActivity extends DrawerBaseActivity implements DatePickerDialogFragment.CommitmentListener {

    /**
     * Zero means "not scoped"; when both ids are positive, fetchReport and openRanking use only
     * the branch.
     */
    Integer branchId = 0;
    Integer teamId = 0;
    /**
     * Used only for the first fetch in onResume; later Apply fetches pass their date directly and
     * don't update this field.
     */
    Calendar startDate = null;

    DateTimePickerHelper datePicker;

    /**
     * Null until a report comes from the cache or from an API response; bindReport and the chart
     * code assume it is set.
     */
    private HHReport report;

    /**
     * Passes null, so the request goes out with no start date.
     */
    private void reloadReport() {
        fetchReport(null);
    }

    /**
     * Returns without sending anything when no current institution exists, so the screen keeps its
     * old data. The result arrives later in onApiResponse.
     */
    private void fetchReport(Calendar d) {

        ServiceRequest request = new ServiceRequest();

        Institution inst = SessionStore.instance.getCurrentInstitution(this);
        if (inst != null) {
            request.institutionid = inst.id;

            if (d != null) {
                request.start = TimeUtils.formatRequestDate(d);
            }

            if (branchId > 0) {
                request.branchid = branchId;
            } else if (teamId > 0) {
                request.teamid = teamId;
            }

            // This command string must match the check in onApiResponse, or the response falls
            // through to the base class and is never bound.
            ApiRequestTask api = new ApiRequestTask("report-impact", request, this);
            api.progressMessage = "Loading report...";
            api.execute();
        }
    }

    /**
     * Forwards report.start rather than the date field, so a picked but unapplied date is not
     * carried into the ranking screen.
     */
    private void openRanking(View v) {
        Intent i = new Intent(context, TeamImpactRankingActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        if (branchId > 0) {
            i.putExtra("BranchID", branchId);
        } else if (teamId > 0) {
            i.putExtra("TeamID", teamId);
        }
        if (report != null) {
            i.putExtra("Start", report.start);
        }
        startActivityWithTransition(i, 0, 0, true);
    }

    private void showDatePicker(View v) {
        TextView dateField = findViewById(R.id.dateAddress);
        datePicker.showDatePicker(context, dateField);
    }

    /**
     * Truncates the picked day to midnight before fetching; if the field has no date, the fetch
     * goes out without a start.
     */
    private void applyDateFilter(View v) {
        TextView dateField = findViewById(R.id.dateAddress);
        Calendar d = DateTimePickerHelper.getDateFromView(dateField);
        if (d != null) {
            d.set(Calendar.HOUR_OF_DAY, 0);
            d.set(Calendar.MINUTE, 0);
            d.set(Calendar.SECOND, 0);
        }
        fetchReport(d);
    }

    /**
     * Chooses the branch item first, then the team, then the institution. If all three are null it
     * returns after the header refresh and leaves the rest of the screen as it was. The teams,
     * branches, organizations and categories arrays are read without null checks.
     */
    private void bindReport() {

        HHReportImpactItem i = report.branch;
        if (i == null) {
            i = report.team;
        }

        TextView branchName = findViewById(R.id.textBranchName);
        TextView instName = findViewById(R.id.textInstitutionName);

        // Calls the base version directly, which skips this class's override and its institution
        // check, so binding never starts another fetch.
        super.refreshHeader();

        int textColor = SessionStore.instance.getContrastColor(context);

        if (i != null) {
            branchName.setText(i.name);
            branchName.setVisibility(View.VISIBLE);
            instName.setVisibility(View.GONE);
        } else {
            i = report.institution;
            if (i == null) {
                return;
            }
            instName.setText(i.name);
            instName.setVisibility(View.VISIBLE);
            instName.setTextColor(textColor);
            branchName.setVisibility(View.GONE);
        }

        int themeColor = SessionStore.instance.getThemeColor(context);

        findViewById(R.id.setting_item_bar_2).setBackgroundColor(themeColor);
        findViewById(R.id.setting_item_bar_3).setBackgroundColor(themeColor);
        findViewById(R.id.line_separator_dark5).setBackgroundColor(themeColor);
        findViewById(R.id.cellMemberOf).setBackgroundColor(themeColor);
        findViewById(R.id.line_separator_dark8).setBackgroundColor(themeColor);

        ((TextView)findViewById(R.id.textTotalTimeAmount)).setTextColor(textColor);
        findViewById(R.id.cellTotalTime).setBackgroundColor(textColor);
        ((TextView)findViewById(R.id.textOrg1)).setTextColor(textColor);
        ((TextView)findViewById(R.id.textOrg2)).setTextColor(textColor);
        ((TextView)findViewById(R.id.textOrg3)).setTextColor(textColor);
        ((TextView)findViewById(R.id.textImpactTitle)).setTextColor(textColor);
        findViewById(R.id.cellImpact).setBackgroundColor(textColor);
        ((TextView)findViewById(R.id.report_categories)).setTextColor(textColor);
        ((TextView)findViewById(R.id.report_categories_1)).setTextColor(textColor);
        ((TextView)findViewById(R.id.report_categories_2)).setTextColor(textColor);

        View cellRankingList = findViewById(R.id.cellRankingList);
        // The ranking cell is shown only when the report has subgroups to rank.
        boolean hasSubgroups = report.teams.length > 0 || report.branches.length > 0;
        cellRankingList.setVisibility(hasSubgroups ? View.VISIBLE : View.GONE);

        // Integer division drops the remainder, so 150 becomes 2.
        Integer hours = i.timevalidated / 60;
        TextView oTotalTime = findViewById(R.id.textTotalTime);
        // US grouping is fixed regardless of device locale, so 1234 is shown as "1,234".
        oTotalTime.setText(NumberFormat.getNumberInstance(Locale.US).format(hours));

        int percentage;
        if (i.members > 0) {
            // The members check avoids division by zero. For example, 7 participants of 9 members
            // gives 77.7, which floors to 77%.
            percentage = (int)Math.floor((i.participants.doubleValue() / i.members.doubleValue()) * 100.0);
        } else {
            percentage = 0;
        }

        TextView txtParticipation = findViewById(R.id.textParticipation);
        txtParticipation.setText(String.format(Locale.US, "%d", percentage) + "%");

        if (report.memberof != null && report.memberof.length > 0) {
            findViewById(R.id.cellMemberOf).setVisibility(View.VISIBLE);
            // Joins the membership names with newlines and puts no separator before the first
            // name.
            String sText = "";
            for(HHReportMemberOf mof: report.memberof) {
                if (!sText.equals("")) {
                    sText += "\n";
                }
                sText += mof.getName();
            }
            TextView memberofText = findViewById(R.id.textMemberOf);
            memberofText.setText(sText);
        } else {
            findViewById(R.id.cellMemberOf).setVisibility(View.GONE);
        }

        if (report.organizations.length <= 0) {
            findViewById(R.id.impactList).setVisibility(View.GONE);
        } else {

            findViewById(R.id.impactList).setVisibility(View.VISIBLE);
            PieChart organizationChart = findViewById(R.id.organizationChart);
            // The chart total is the raw timevalidated value, not the hours shown above, so the
            // "Other" slice is measured in the same unit as the items.
            fillPieChart(organizationChart, report.organizations, i.timevalidated);

            // The legend shows at most three names. The chart gets every item, and its colour
            // indices 0 to 2 match the legend markers.
            HHReportTopItem[] organizations = report.organizations;
            TextView txtFirst = findViewById(R.id.textOrg1);
            txtFirst.setText(organizations[0].n);
            findViewById(R.id.markerOrg1).setBackgroundColor(SessionStore.instance.getAlphaColor(context, 0));

            if (organizations.length > 1) {
                TextView txtSecond = findViewById(R.id.textOrg2);
                txtSecond.setText(organizations[1].n);
                findViewById(R.id.markerOrg2).setBackgroundColor(SessionStore.instance.getAlphaColor(context, 1));
                findViewById(R.id.extraRowOrg2).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.extraRowOrg2).setVisibility(View.GONE);
            }

            if (organizations.length > 2) {
                TextView txtThird = findViewById(R.id.textOrg3);
                txtThird.setText(organizations[2].n);
                findViewById(R.id.markerOrg3).setBackgroundColor(SessionStore.instance.getAlphaColor(context, 2));
                findViewById(R.id.extraRowOrg3).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.extraRowOrg3).setVisibility(View.GONE);
            }
        }

        if (report.categories.length <= 0) {
            findViewById(R.id.categoryList).setVisibility(View.GONE);
        } else {

            findViewById(R.id.categoryList).setVisibility(View.VISIBLE);
            PieChart categoryChart = findViewById(R.id.categoryChart);
            fillPieChart(categoryChart, report.categories, i.timevalidated);

            HHReportTopItem[] categories = report.categories;
            TextView txtFirst = findViewById(R.id.report_categories);
            txtFirst.setText(categories[0].n);
            findViewById(R.id.markerCat1).setBackgroundColor(SessionStore.instance.getAlphaColor(context, 0));

            if (categories.length > 1) {
                TextView txtSecond = findViewById(R.id.report_categories_1);
                txtSecond.setText(categories[1].n);
                findViewById(R.id.markerCat2).setBackgroundColor(SessionStore.instance.getAlphaColor(context, 1));
                findViewById(R.id.extraRowCat2).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.extraRowCat2).setVisibility(View.GONE);
            }

            if (categories.length > 2) {
                TextView txtThird = findViewById(R.id.report_categories_2);
                txtThird.setText(categories[2].n);
                findViewById(R.id.markerCat3).setBackgroundColor(SessionStore.instance.getAlphaColor(context, 2));
                findViewById(R.id.extraRowCat3).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.extraRowCat3).setVisibility(View.GONE);
            }
        }

        // The divider between the two lists is shown only when both lists are visible.
        if (report.organizations.length > 0 && report.categories.length > 0) {
            findViewById(R.id.line_separator_dark3).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.line_separator_dark3).setVisibility(View.GONE);
        }

        // default date
        TextView dateField = findViewById(R.id.dateAddress);
        // Prefills the picker with the report's start date. The tag holds an ISO date with the
        // zero-based Calendar month shifted up by one, so March (2) is stored as 03.
        Calendar d = AppUtils.parseCalendar(report.start);
        if (d != null) {
            dateField.setTag(TimeUtils.formatIsoDate(d.get(Calendar.YEAR), d.get(Calendar.MONTH) + 1, d.get(Calendar.DAY_OF_MONTH)));
            dateField.setText(DateFormat.getDateInstance(DateFormat.MEDIUM).format(d.getTime()));
        }
        // Apply stays disabled until onDatePicked reports a new pick.
        findViewById(R.id.btnApply).setEnabled(false);
        findViewById(R.id.lineSeparator3).setBackgroundColor(getResources().getColor(R.color.marker_inactive));
    }

    private void bindRankingListener() {
        findViewById(R.id.cellRankingList).setOnClickListener((v) -> openRanking(v));
    }

    /**
     * Adds one slice per item, coloured by its index, and then an "Other" slice for any gap up to
     * actualValue. For example, items 300 and 200 against 600 give an Other slice of 100. The
     * chart is hidden when the items sum to zero or less, even if an Other slice was added.
     */
    private void fillPieChart(PieChart pieChart, HHReportTopItem[] items, int actualValue) {

        pieChart.clearSlices();
        int valueAdded = 0;

        for (int i = 0; i < items.length; i++) {
            HHReportTopItem item = items[i];
            pieChart.addSlice(item.n, item.d, SessionStore.instance.getAlphaColor(context, i));
            valueAdded += items[i].d;
        }

        // time not covered by the listed items goes into an "Other" slice
        if (valueAdded < actualValue) {
            pieChart.addSlice("Other", actualValue - valueAdded, SessionStore.instance.getAlphaColor(context, 3));
        }

        boolean isEmpty = valueAdded <= 0;
        pieChart.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
    }

    private void bindClickListeners() {
        FontHelper.uppercaseText(findViewById(R.id.labelTotalTime));
        FontHelper.uppercaseText(findViewById(R.id.labelParticipation));
        FontHelper.uppercaseText(findViewById(R.id.labelMemberOf));
        findViewById(R.id.dateAddressToggle).setOnClickListener((v) -> showDatePicker(v));
        findViewById(R.id.btnApply).setOnClickListener((v) -> applyDateFilter(v));
    }

    /**
     * Asks for a reload when there is no report, or when the cached report's branch or team
     * doesn't match the requested id in either direction. For example, a request with no branch
     * against a cached report that has a branch returns true. The institution is not compared
     * here; refreshHeader handles that.
     */
    private Boolean needsReload() {
        if (report == null) return true;
        if (branchId > 0) {
            HHReportImpactItem i = report.branch;
            // Both values are Integers, so equals compares their values instead of their
            // references.
            if (i == null || !i.id.equals(branchId)) {
                return true;
            }
        } else if (report.branch != null) {
            return true;
        }

        if (teamId > 0) {
            HHReportImpactItem i = report.team;
            if (i == null || !i.id.equals(teamId)) {
                return true;
            }
        } else if (report.team != null) {
            return true;
        }

        return false;
    }

    @Override
    public void onApiResponse(ServiceResponse resp) {
        if (resp.api.command.equals("report-impact")) {
            report = resp.report;
            // Caching the report lets the next instance of this screen skip the fetch when
            // needsReload finds the scope unchanged.
            SessionStore.instance.setReport(report);
            bindReport();
        } else {
            super.onApiResponse(resp);
        }
    }

    @Override
    public void onDatePicked(Calendar calendar) {
        // Enabling Apply and colouring its separator marks the pending pick; bindReport resets
        // both after each load.
        datePicker.setDate(calendar);
        int colorAdjusted = SessionStore.instance.getAdjustedColor(context);
        findViewById(R.id.btnApply).setEnabled(true);
        findViewById(R.id.lineSeparator3).setBackgroundColor(colorAdjusted);
    }

    @Override
    protected void refreshHeader() {
        // Reloads only when the institution changed (onResume handles the rest).
        Institution inst = SessionStore.instance.getCurrentInstitution(this);
        // Reloads only when a report, its institution and the current institution are all known
        // and the ids differ.
        if (report != null && report.institution != null && inst != null && !inst.id.equals(report.institution.id)) {
            reloadReport();
        }
        super.refreshHeader();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate and used below to choose the layout.
        screenId = ScreenRegistry.ScreenId.TeamRankingActivity;
        super.onCreate(savedInstanceState);

        setContentView(screenId.getLayoutId());

        tintViewIds = new ArrayList<>();
        tintViewIds.add(R.id.dateAddressIcon);

        datePicker = new DateTimePickerHelper();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // A missing extra defaults to 0, which means unscoped.
            branchId = extras.getInt("BranchID", 0);
            teamId = extras.getInt("TeamID", 0);
            String s = extras.getString("Start");
            if (s != null) {
                startDate = AppUtils.parseCalendar(s);
            }
        }

        // The cached report may belong to another scope or date; onResume decides through
        // needsReload whether to use it.
        report = SessionStore.instance.getReport();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Other methods here read context for colours and intents, so it is set before binding.
        context = this;

        if (needsReload()) {
            fetchReport(startDate);
        } else {
            bindReport();
        }

        // The listeners are set again on every resume.
        bindClickListeners();
        bindRankingListener();
    }
}
