/*
 * Checks the statistics screens for a signed-in user: the overview totals, organisation names and
 * pie slices, the goals list with its requirement sheets, and the itemized list of ended
 * commitments with its portfolio export. Views are read by two recursive walkers: texts collects
 * visible text in layout order, and tap clicks the clickable ancestor of a matching text. Pie
 * slices are read with TeamImpactTest.sweeps. Data comes from the stub server after signIn, except
 * in one test, which feeds a hand-built commitment-list reply straight into the activity's
 * onApiResponse.
 */
package us.cytador.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import adapters.CommitmentAdapter;
import app.data.SessionStore;
import com.google.gson.GsonBuilder;
import us.cytador.R;
import us.cytador.ServerTestBase;
import us.cytador.models.Commitment;
import us.cytador.models.ServiceResponse;

public class StatsTest extends ServerTestBase {

    static <T extends Activity> T screen(Class<T> type) {
        // The intent names the activity class explicitly, so a screen opens the same way whether
        // or not a test adds extras.
        return open(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    /** The texts shown under v, in order. */
    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        // An invisible view hides its whole subtree, so nothing under a GONE or INVISIBLE parent
        // is collected.
        if (v.getVisibility() != View.VISIBLE) return out;
        // Buttons and edit fields are TextViews too, so labels such as "DONE" appear in the list;
        // empty texts are skipped.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        // Children are visited in order, depth first, so the list follows the order in which the
        // layout shows them.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    /** Taps the clickable view that holds the text. */
    static boolean tap(View v, String text) {
        // The text must match exactly; a partial match is not enough.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            while (!v.isClickable()) v = (View) v.getParent();
            return v.performClick();
        }
        // The search stops at the first match whose click was handled; if performClick returns
        // false, later matches are still tried.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) if (tap(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    static String startedClass(Activity a) {
        return started(a).getComponent().getClassName();
    }

    @Test
    public void overviewShowsTheUsersHoursAndPiesAndOpensItemizedAndGoals() {
        signIn("alex@example.org", "Password1");
        StatsOverviewActivity stats = screen(StatsOverviewActivity.class);
        // 12.5 is the total of validated hours, and 9 the hours for the year.
        assertEquals("12.5", text(stats, R.id.txtTotal));
        assertEquals("9", text(stats, R.id.txtYearH));
        assertEquals(Arrays.asList("Green Riverside", "Riverside Literacy Project", "Riverside Public Library"),
                Arrays.asList(text(stats, R.id.txtNM0), text(stats, R.id.txtNM1), text(stats, R.id.txtNM2)));
        // 240, 150 and 150 of 750 minutes, and the other 210 as "Other"
        assertEquals(Arrays.asList(115.2f, 72f, 72f, 100.8f), TeamImpactTest.sweeps(stats.findViewById(R.id.pieorg)));
        stats.findViewById(R.id.btnTimelines).performClick();
        assertEquals(StatsItemizedActivity.class.getName(), startedClass(stats));
        stats.findViewById(R.id.btnGoals).performClick();
        assertEquals(StatsGoalsActivity.class.getName(), startedClass(stats));

        // Without goals in the session, the overview hides its goals button.
        SessionStore.instance.setGoals(null);
        assertEquals(View.GONE, screen(StatsOverviewActivity.class).findViewById(R.id.btnGoals).getVisibility());
    }

    @Test
    public void goalsOpenTheirRequirementsWithTierAndRequirementText() {
        signIn("alex@example.org", "Password1");
        StatsGoalsActivity goals = screen(StatsGoalsActivity.class);
        View charts = goals.findViewById(R.id.goalChartsContainer);
        List<String> shown = texts(charts);
        // The institution's own title comes first in the goals list, and the other institution's
        // goals follow after this institution's last goal.
        assertEquals(0, shown.indexOf("Riverside Community Partners"));
        assertTrue(shown.indexOf("Northside Volunteers Alliance") > shown.indexOf("Hunger Relief Hero"));

        tap(charts, "Community Champion");
        idle();
        // The sheet lists each tier's percent, name and requirement; "all of the following" and
        // "any of the following" introduce tiers with several requirements, and progress reads as
        // "done of target", for example 7.5 of 10 hours.
        assertEquals(Arrays.asList("Goal Requirements", "Community Champion", "75", "Bronze", "7.5 of 10 hours",
                "45", "Silver", "all of the following:", "Validated hours", "7.5 of 25 hours", "Commitments", "3 of 5 commitments",
                "25", "Gold", "any of the following:", "Validated hours", "7.5 of 50 hours", "Commitments", "3 of 12 commitments", "DONE"),
                texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));

        tap(charts, "Hunger Relief Hero");
        idle();
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("0 of 20 hours"));

        // A reached tier shows its check and only the target
        tap(charts, "Northside Starter");
        idle();
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        List<String> reqs = texts(sheet);
        // Entries 2 to 10 cover the first two tiers; the reached tier shows only its target, "1
        // commitment", without a count of what was done.
        assertEquals(Arrays.asList("First Steps", "1 commitment", "17", "Regular", "all of the following:", "Commitments",
                "1 of 5 commitments", "Validated hours", "1.5 of 10 hours"), reqs.subList(2, 11));
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.goalrequirements_completed_imageview).getVisibility());
    }

    static List<Integer> listed(StatsItemizedActivity a) {
        ListView list = a.findViewById(R.id.lstServices);
        List<Integer> ids = new ArrayList<>();
        // The list has header or footer views, so its adapter is a HeaderViewListAdapter and the
        // CommitmentAdapter is unwrapped from it before reading the commitment ids in display
        // order.
        for (Commitment c : ((CommitmentAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).commitments) ids.add(c.id);
        return ids;
    }

    @Test
    public void itemizedListsEndedCommitmentsNewestFirstAndOpensThePortfolio() throws Exception {
        signIn("alex@example.org", "Password1");
        StatsItemizedActivity itemized = screen(StatsItemizedActivity.class);
        // Only ended commitments are listed, with the newest start first.
        assertEquals(Arrays.asList(7, 9, 1, 8, 15, 11, 3, 4, 10, 5), listed(itemized));
        assertEquals(View.VISIBLE, itemized.findViewById(R.id.llPortfolio).getVisibility());

        itemized.findViewById(R.id.btnPortfolio).performClick();
        idle();
        // Confirming the portfolio dialog's positive button makes the activity open the generated
        // portfolio with a VIEW intent.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent view = started(itemized);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The portfolio is fetched from the intent's address, and its total of 12.50 must match
        // the 12.5 the overview shows.
        try (InputStream in = new URL(view.getDataString()).openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("Total validated hours: 12.50"));
        }
    }

    @Test
    public void itemizedDropsUnvalidatedAttendanceUntrackedSlotsAndUnendedOnes() {
        signIn("alex@example.org", "Password1");
        StatsItemizedActivity itemized = screen(StatsItemizedActivity.class);
        // The xxx pattern writes the offset with a colon, for example +02:00, in each start time.
        DateTimeFormatter iso = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx");
        String past = ZonedDateTime.now().minusDays(5).format(iso), recent = ZonedDateTime.now().minusDays(2).format(iso);
        // Each commitment lasts 60 minutes and has timevalidated and timerecorded at 0; only its
        // id, slot, attendance and start differ.
        String cm = "{\"id\":%d,\"opportunityid\":\"103\",\"timeslotid\":\"%s\",\"attendance\":\"%s\",\"timevalidated\":0,\"timerecorded\":0,\"duration\":60,\"start\":\"%s\"}";
        // Slot t0 has tracktime 0, so commitment 903 in it is untracked; slot 3001 is not listed
        // among the timeslots.
        String json = "{\"api\":{\"command\":\"commitment-list\"},\"opportunities\":[],\"timeslots\":[{\"id\":\"t0\",\"tracktime\":0}],\"commitments\":["
                + String.join(",", String.format(cm, 901, "3001", "validated", past), String.format(cm, 902, "3001", "waitlisted", past),
                String.format(cm, 903, "t0", "signedup", past), String.format(cm, 904, "3001", "recorded", past),
                String.format(cm, 905, "3001", "signedup", recent), String.format(cm, 906, "3001", "signedup", ZonedDateTime.now().plusDays(1).format(iso)))
                + "]}";
        // The Gson instance fills only fields marked @Expose, so the reply is parsed into
        // ServiceResponse the same way a server reply would be.
        itemized.onApiResponse(new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().fromJson(json, ServiceResponse.class));
        idle();
        // Of the six commitments, only 905 (signed up, two days ago) and 904 (recorded, five days
        // ago) remain, newest first; waitlisted 902, untracked 903 and future 906 are among those
        // dropped.
        assertEquals(Arrays.asList(905, 904), listed(itemized));
        // For this list the portfolio section is hidden.
        assertEquals(View.GONE, itemized.findViewById(R.id.llPortfolio).getVisibility());
    }
}
