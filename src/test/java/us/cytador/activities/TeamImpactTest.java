/*
 * Covers the team impact overview, the ranking list and the team editor. The tests check totals
 * and participation, pie slices derived from the HHReport cached in SessionStore, the refetch
 * after a date filter, ranking by hours, the chosen teams saved to preferences, and when the
 * cached report is reused or replaced as the institution, branch or team changes. sweeps reads a
 * pie by drawing it onto a Canvas that only records each arc's sweep, and StatsTest reuses it.
 * Screens are opened with StatsTest.screen or the base class's open and intent.
 */
package us.cytador.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static us.cytador.activities.StatsTest.screen;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import app.data.SessionStore;
import us.cytador.R;
import us.cytador.ServerTestBase;
import us.cytador.models.HHReport;
import us.cytador.models.HHReportTopItem;

public class TeamImpactTest extends ServerTestBase {

    /** The sweep of each slice the pie draws. */
    static List<Float> sweeps(View pie) {
        List<Float> out = new ArrayList<>();
        // Only drawArc is overridden, so the list holds one sweep per arc, in drawing order, and
        // ignores any other drawing.
        pie.draw(new Canvas() {
            @Override
            public void drawArc(RectF oval, float start, float sweep, boolean center, Paint paint) {
                out.add(sweep);
            }
        });
        return out;
    }

    static List<String> rows(TeamImpactRankingActivity ranking) {
        ListView list = ranking.findViewById(R.id.rankingList);
        List<String> out = new ArrayList<>();
        // Each ranking item is the displayed line, for example "1. North Branch: 15 hours".
        for (int i = 0; i < list.getAdapter().getCount(); i++) out.add((String) list.getAdapter().getItem(i));
        return out;
    }

    @Test
    public void overviewShowsTheInstitutionAndTheDateFilterRefetches() {
        signIn("alex@example.org", "Password1");
        TeamImpactOverviewActivity impact = screen(TeamImpactOverviewActivity.class);
        assertEquals("Riverside Community Partners", text(impact, R.id.textInstitutionName));
        // 19 is the institution's hours, and 100% its participation.
        assertEquals("19", text(impact, R.id.textTotalTime));
        assertEquals("100%", text(impact, R.id.textParticipation));
        assertEquals("North Branch / Green Team", text(impact, R.id.textMemberOf));
        // each listed organisation's minutes, then what they leave of the total as "Other"
        HHReport report = SessionStore.instance.getReport();
        List<Float> expected = new ArrayList<>();
        // rest starts at the institution's validated minutes and loses each listed organisation's
        // d, so what remains becomes the Other slice.
        int rest = report.institution.timevalidated;
        for (HHReportTopItem o : report.organizations) {
            // Each slice is 360 × d / timevalidated degrees, computed in float.
            expected.add(360f * o.d / report.institution.timevalidated);
            rest -= o.d;
        }
        expected.add(360f * rest / report.institution.timevalidated);
        // Three listed organisations plus Other make four slices.
        assertEquals(4, expected.size());
        assertEquals(expected, sweeps(impact.findViewById(R.id.organizationChart)));

        impact.findViewById(R.id.dateAddressToggle).performClick();
        idle();
        Calendar since = Calendar.getInstance();
        // Moving the start 46 days back narrows the report, so after Apply the total drops to 17
        // and participation to 75%.
        since.add(Calendar.DAY_OF_MONTH, -46);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(since.get(Calendar.YEAR), since.get(Calendar.MONTH), since.get(Calendar.DAY_OF_MONTH));
        // Confirming the picker only sets the date; the report is fetched again when Apply is
        // pressed.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        impact.findViewById(R.id.btnApply).performClick();
        idle();
        assertEquals("17", text(impact, R.id.textTotalTime));
        assertEquals("75%", text(impact, R.id.textParticipation));
        // %tF formats the chosen day as yyyy-MM-dd, which the new report's start must begin with.
        assertTrue(SessionStore.instance.getReport().start.startsWith(String.format("%tF", since)));
    }

    @Test
    public void rankingListsTheChosenTeamsByImpactAndOpensTheirOverview() {
        signIn("alex@example.org", "Password1");
        TeamImpactOverviewActivity impact = screen(TeamImpactOverviewActivity.class);
        impact.findViewById(R.id.cellRankingList).performClick();
        Intent toRanking = started(impact);
        // The ranking receives the overview's report start as Start, so both screens cover the
        // same period.
        assertEquals(SessionStore.instance.getReport().start, toRanking.getStringExtra("Start"));
        TeamImpactRankingActivity ranking = open(TeamImpactRankingActivity.class, toRanking);
        assertEquals(Arrays.asList("1. North Branch: 15 hours", "2. Green Team: 14 hours", "3. South Branch: 4 hours",
                "4. River Team: 4 hours", "5. Blue Team: 1 hours"), rows(ranking));

        ranking.findViewById(R.id.btnEditTeams).performClick();
        EditTeamsActivity edit = open(EditTeamsActivity.class, started(ranking));
        ListView teams = edit.findViewById(R.id.addEditTeamList);
        // Row 2 of the editor is Blue Team; adding it shows its delete button and saves its id,
        // 112, under ReportTeams-1.
        View blue = teams.getAdapter().getView(2, null, teams);
        assertEquals("Blue Team", ((TextView) blue.findViewById(R.id.teamName)).getText().toString());
        blue.findViewById(R.id.addTeamBtn).performClick();
        assertEquals(View.VISIBLE, blue.findViewById(R.id.delTeamBtn).getVisibility());
        assertEquals("112", RuntimeEnvironment.getApplication().getSharedPreferences("cytador_prefs", Context.MODE_PRIVATE).getString("ReportTeams-1", null));

        ranking = open(TeamImpactRankingActivity.class, toRanking);
        // Once a choice is saved, the ranking keeps the branches and only the chosen team, so
        // Green Team and River Team drop out.
        assertEquals(Arrays.asList("1. North Branch: 15 hours", "2. South Branch: 4 hours", "3. Blue Team: 1 hours"), rows(ranking));
        shadowOf((ListView) ranking.findViewById(R.id.rankingList)).performItemClick(2);
        Intent toTeam = started(ranking);
        // Tapping a team row opens the overview with that team's id as TeamID.
        assertEquals(112, toTeam.getIntExtra("TeamID", 0));
        TeamImpactOverviewActivity team = open(TeamImpactOverviewActivity.class, toTeam);
        assertEquals("Blue Team", text(team, R.id.textBranchName));
        assertEquals("1", text(team, R.id.textTotalTime));
        // one organisation covers the team's whole time: no "Other"
        assertEquals(Arrays.asList(360f), sweeps(team.findViewById(R.id.organizationChart)));
    }

    @Test
    public void cachedReportServesOnlyTheSameInstitutionBranchAndTeam() {
        signIn("alex@example.org", "Password1");
        screen(TeamImpactOverviewActivity.class);
        HHReport institution = SessionStore.instance.getReport();
        screen(TeamImpactOverviewActivity.class);
        // Opening the same institution overview again reuses the cached report object instead of
        // fetching a new one.
        assertSame(institution, SessionStore.instance.getReport());

        Intent branch = new Intent(RuntimeEnvironment.getApplication(), TeamImpactOverviewActivity.class).putExtra("BranchID", 11);
        open(TeamImpactOverviewActivity.class, branch);
        HHReport branchReport = SessionStore.instance.getReport();
        assertEquals(Integer.valueOf(11), branchReport.branch.id);
        open(TeamImpactOverviewActivity.class, branch);
        assertSame(branchReport, SessionStore.instance.getReport());

        // Copying the branch intent but setting BranchID to 0 and adding TeamID 111 asks for a
        // team report, which has no branch.
        open(TeamImpactOverviewActivity.class, new Intent(branch).putExtra("TeamID", 111).putExtra("BranchID", 0));
        assertEquals(Integer.valueOf(111), SessionStore.instance.getReport().team.id);
        assertNull(SessionStore.instance.getReport().branch);
        // Going back to the plain institution overview replaces the team report, so its team is
        // null.
        screen(TeamImpactOverviewActivity.class);
        assertNull(SessionStore.instance.getReport().team);

        // another institution's cached report is replaced
        SessionStore.instance.setInstitution(RuntimeEnvironment.getApplication(), SessionStore.instance.getInstitutions()[1]);
        TeamImpactOverviewActivity other = screen(TeamImpactOverviewActivity.class);
        assertEquals(Integer.valueOf(2), SessionStore.instance.getReport().institution.id);
        assertEquals("Northside Volunteers Alliance", text(other, R.id.textInstitutionName));
    }

    @Test
    public void rankingAndItsTeamsFollowAnInstitutionSwitch() {
        signIn("alex@example.org", "Password1");
        TeamImpactRankingActivity ranking = open(TeamImpactRankingActivity.class, intent(TeamImpactRankingActivity.class));
        ranking.findViewById(R.id.institution_name_text).performClick();
        // Choosing item 1 of the institution picker switches the ranking to the second
        // institution.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        // Both teams have 1 hour, and the ranking shows them as Weekend Crew first, then Tutors.
        assertEquals(Arrays.asList("1. Weekend Crew: 1 hours", "2. Tutors: 1 hours"), rows(ranking));
        ranking.findViewById(R.id.btnEditTeams).performClick();
        EditTeamsActivity edit = open(EditTeamsActivity.class, started(ranking));
        ListView teams = edit.findViewById(R.id.addEditTeamList);
        // The team editor opened from the ranking also lists the new institution's teams.
        View first = teams.getAdapter().getView(0, null, teams);
        assertEquals("Weekend Crew", ((TextView) first.findViewById(R.id.teamName)).getText().toString());
    }
}
