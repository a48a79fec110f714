/*
 * Robolectric tests of the opportunity flow: the upcoming and ongoing lists, search, the filter
 * sheet, the links on the details page, and sign-up, edit, waitlist promotion and cancel of
 * commitments. Results are checked both on screen and in the JSON state of the server. The find
 * helper signs in as the user field and opens the list. The details helper opens the details page
 * and feeds it the page-load events it needs. The link helper routes a URL through the page's
 * WebViewClient just as a tap would. commitmentOn reads the server state for the user's commitment
 * on a timeslot. Since find, detailsIntent and commitmentOn all read the user field, a test must
 * set it before its first call to any of them.
 */
package us.cytador.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

import app.data.SessionStore;
import us.cytador.R;
import us.cytador.ServerTestBase;

public class OpportunityJobsTest extends ServerTestBase {
    /**
     * Holds the email that find signs in with. It also picks the user id that commitmentOn looks
     * for: 1 for the alex account, 5 for any other.
     */
    private String user = "alex@example.org";

    @Test
    public void findListsUpcomingOpensOngoingAndDetails() {
        FindOpportunitiesActivity find = find();
        ListView list = find.findViewById(R.id.opportunities_list);
        // The list shows seven upcoming opportunities, and the ongoing badge counts two more.
        assertEquals(7, list.getAdapter().getCount());
        assertEquals("2", text(find, R.id.ongoing_count));
        View row = list.getAdapter().getView(5, null, list);
        assertEquals("Blood Drive Greeters", ((TextView) row.findViewById(R.id.tvOpportunityTitle)).getText().toString());
        // Both sides are upper-cased, so text-case styling on the status label cannot fail the
        // check.
        assertEquals(find.getString(R.string.sash_slots_open).toUpperCase(), ((TextView) row.findViewById(R.id.opportunityStatusTV)).getText().toString().toUpperCase());

        find.findViewById(R.id.tab_ongoing).performClick();
        // The ongoing tab starts another FindOpportunitiesActivity, which lists only the two
        // ongoing opportunities.
        FindOpportunitiesActivity ongoing = open(FindOpportunitiesActivity.class, started(find));
        assertEquals(2, ((ListView) ongoing.findViewById(R.id.opportunities_list)).getAdapter().getCount());

        list.performItemClick(null, 0, 0);
        // The first row opens the details of opportunity 102.
        assertEquals("102", started(find).getStringExtra("opportunityid"));
    }

    @Test
    public void searchNarrowsTheListAndShowsTheEmptyText() {
        FindOpportunitiesActivity find = find();
        ListView list = find.findViewById(R.id.opportunities_list);
        ((EditText) find.findViewById(R.id.opportunity_search_field)).setText("youth");
        // Filtering runs off the main thread, so the count is read only after settle.
        settle();
        assertEquals(2, list.getAdapter().getCount());
        ((EditText) find.findViewById(R.id.opportunity_search_field)).setText("no such thing");
        settle();
        assertEquals(0, list.getAdapter().getCount());
        // When no row matches, the empty label shows the search text string.
        assertEquals(find.getString(R.string.empty_opportunity_search), text(find, R.id.empty_label));
    }

    @Test
    public void filterSheetCountsAppliesAndClears() {
        FindOpportunitiesActivity find = find();
        ListView list = find.findViewById(R.id.opportunities_list);
        find.findViewById(R.id.filter_button).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        String shown = texts(sheet.getWindow().getDecorView());
        // The first argument is the message, so a failure prints the whole text of the sheet.
        assertTrue(shown, shown.contains("INSTITUTIONS") && shown.contains("Show 7 Opportunities"));
        // expanded with every option listed, the sheet fits the screen and its Show button is in sight
        ((BottomSheetDialog) sheet).getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        // Runs the main looper for a simulated second so that the state change and the layout
        // finish before visibility is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // getGlobalVisibleRect returns false when the button is clipped entirely out of sight.
        assertTrue(label(sheet.getWindow().getDecorView(), "Show 7 Opportunities").getGlobalVisibleRect(new Rect()));
        // ONLY Northside leaves its three opportunities
        assertEquals("3", count(sheet, "Northside Volunteers Alliance"));
        // The ONLY control on a row selects that option alone within its group.
        row(sheet, "Northside Volunteers Alliance").findViewById(R.id.filterOnly).performClick();
        shown = texts(sheet.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Show 3 Opportunities"));
        // each group counts with the other groups' choices, not its own
        assertEquals("4", count(sheet, "Riverside Community Partners"));
        assertEquals("2", count(sheet, "Youth Mentoring"));
        assertEquals("0", count(sheet, "Hunger Relief"));
        assertEquals("2", count(sheet, "Northside Youth Club"));
        label(sheet.getWindow().getDecorView(), "Show 3 Opportunities").performClick();
        settle();
        // After Show, the list keeps only Northside's three opportunities.
        assertEquals(3, list.getAdapter().getCount());
        View clear = find.findViewById(R.id.filter_clear_button);
        // The clear button shows only while a filter is active, and it hides again once cleared.
        assertEquals(View.VISIBLE, clear.getVisibility());
        clear.performClick();
        settle();
        assertEquals(7, list.getAdapter().getCount());
        assertEquals(View.GONE, clear.getVisibility());
    }

    @Test
    public void detailsPageLinksOpenTheirTargets() throws Exception {
        OpportunityDetailsActivity details = details("201");
        // The page HTML is handed to the WebView as data with a base URL, and it carries the
        // opportunity title.
        assertTrue(shadowOf(web(details)).getLastLoadDataWithBaseURL().data.contains("After-School Tutoring"));

        link(details, "hhapp://opp-map");
        // The map link opens a geo intent, the phone link a tel intent, and the email link a
        // chooser. A plain https link opens as a view intent.
        assertTrue(started(details).getData().toString().startsWith("geo:0,0?q="));
        link(details, "hhapp://opp-phonecoordinator");
        assertEquals("tel:6175550144", started(details).getData().toString());
        link(details, "hhapp://opp-emailcoordinator");
        assertEquals(Intent.ACTION_CHOOSER, started(details).getAction());
        link(details, "https://northside.example/");
        assertEquals("https://northside.example/", started(details).getData().toString());

        Dialog before = ShadowDialog.getLatestDialog();
        link(details, "hhapp://opp-participants/6002");
        // For timeslot 6002 the participants link opens no new dialog, while 6001 shows a list
        // that includes Sam P.
        assertSame(before, ShadowDialog.getLatestDialog());
        link(details, "hhapp://opp-participants/6001");
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Sam P."));

        // The check-in query extra checks the user in to timeslot 1002 of opportunity 101. It
        // shows a confirmation, and the server commitment gains a checkin entry.
        OpportunityDetailsActivity checkin = details(detailsIntent("101").putExtra("opportunitycheckinquerystring", "timeslotid=1002"));
        assertEquals("You are checked in to Food Bank Sorting Shift.", text(checkin, R.id.message));
        assertTrue(commitmentOn("1002").has("checkin"));

        // A JavaScript console error from the page is reported to the server, whose errors list
        // then holds its text.
        shadowOf(web(details)).getWebChromeClient().onConsoleMessage(new ConsoleMessage("boom", "page", 7, ConsoleMessage.MessageLevel.ERROR));
        idle();
        assertTrue(state().get("errors").toString().contains("boom"));
    }

    @Test
    public void signUpAddsTheCommitmentShownOnPageAndInMyCommitments() throws Exception {
        OpportunityDetailsActivity details = details("201");
        link(details, "hhapp://opp-commit/6002");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The extras toggle reveals the message field and the option checkboxes.
        dialog.findViewById(R.id.extras_toggle).performClick();
        ((EditText) dialog.findViewById(R.id.message)).setText("Happy to help");
        label(dialog.findViewById(R.id.checkboxes), "I need a volunteer T-shirt").performClick();
        dialog.findViewById(R.id.save).performClick();
        idle();
        JsonObject added = commitmentOn("6002");
        // The T-shirt checkbox is stored as options.tshirt = 1.
        assertEquals(1, added.getAsJsonObject("options").get("tshirt").getAsInt());
        assertEquals("signedup", added.get("attendance").getAsString());
        assertEquals("Happy to help", added.get("message").getAsString());
        assertFalse(dialog.isShowing());
        // After saving, the page is updated by evaluated JavaScript that names the new timeslot.
        assertTrue(shadowOf(web(details)).getLastEvaluatedJavascript().contains("\"timeslotid\":\"6002\""));

        link(details, "hhapp://opp-addtocalendar/6002");
        // The add-to-calendar link starts an insert aimed at the calendar's events URI.
        assertEquals(CalendarContract.Events.CONTENT_URI, started(details).getData());

        CommitmentsActivity mine = open(CommitmentsActivity.class, new Intent(RuntimeEnvironment.getApplication(), CommitmentsActivity.class));
        ListView list = mine.findViewById(R.id.app_list);
        String ids = "";
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each item's string form is followed by a comma, so id 12 cannot match inside "123,".
            ids += list.getAdapter().getItem(i) + ",";
        }
        assertTrue(ids, ids.contains(added.get("id").getAsString() + ","));
    }

    @Test
    public void signUpChecksTimesAndGuestsOnAnOvernightSlot() throws Exception {
        OpportunityDetailsActivity details = details("102");
        link(details, "hhapp://opp-commit/2005");
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.plusadults)).setText("-1");
        dialog.findViewById(R.id.save).performClick();
        assertEquals("You must enter a positive integer for additional adults.", alertMessage());
        ((EditText) dialog.findViewById(R.id.plusadults)).setText("1");
        ((EditText) dialog.findViewById(R.id.pluskids)).setText("two");
        dialog.findViewById(R.id.save).performClick();
        assertEquals("You must enter a positive integer for additional children.", alertMessage());
        ((EditText) dialog.findViewById(R.id.pluskids)).setText("");
        // the slot runs 22:00 to 01:00: an end date on the start's day puts the end first
        TextView endDate = dialog.findViewById(R.id.end_date_button), startTime = dialog.findViewById(R.id.start_time_label);
        // The date buttons keep their date in their tags. Copying the start's date into the end
        // puts the 01:00 end before the 22:00 start.
        Object day = endDate.getTag();
        endDate.setTag(((TextView) dialog.findViewById(R.id.start_date_button)).getTag());
        dialog.findViewById(R.id.save).performClick();
        assertEquals(details.getString(R.string.bad_start_end_times), alertMessage());
        endDate.setTag(day);
        CharSequence time = startTime.getText();
        // With the start time blanked, the save stops with the start-required alert.
        startTime.setText("");
        dialog.findViewById(R.id.save).performClick();
        assertEquals(details.getString(R.string.start_required), alertMessage());
        // Neither rejected save reached the server.
        assertNull(commitmentOn("2005"));

        startTime.setText(time);
        dialog.findViewById(R.id.save).performClick();
        idle();
        JsonObject added = commitmentOn("2005");
        assertEquals(slotStart("2005"), added.get("start").getAsString());
        // The save keeps the slot's own start, and the duration is 180 minutes, from 22:00 to
        // 01:00.
        assertEquals(180, added.get("duration").getAsInt());
        assertEquals(1, added.get("plusadults").getAsInt());
        // the reused sheet shows another slot's sign-up without these guests
        link(details, "hhapp://opp-commit/2003");
        // The same dialog is reused for slot 2003, but its adult-guest field starts empty.
        assertEquals("", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.plusadults)).getText().toString());
    }

    @Test
    public void editUpdatesTheCommitment() throws Exception {
        OpportunityDetailsActivity details = details("103");
        // The user already has a commitment on timeslot 3003, so saving edits it rather than
        // adding a new one.
        link(details, "hhapp://opp-commit/3003");
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.extras_toggle).performClick();
        ((EditText) dialog.findViewById(R.id.message)).setText("Running late");
        dialog.findViewById(R.id.save).performClick();
        idle();
        assertEquals("Running late", commitmentOn("3003").get("message").getAsString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void waitlistedCommitmentWithRoomAttendsByPromotion() throws Exception {
        // The user is switched before details(), so both the sign-in and commitmentOn use this
        // account (id 5).
        user = "casey@example.org";
        OpportunityDetailsActivity details = details("105");
        link(details, "hhapp://opp-commit/5003");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A waitlisted commitment on a slot with room shows an Attend button, and saving it makes
        // the commitment signedup.
        assertEquals(details.getString(R.string.attend).toUpperCase(), ((TextView) dialog.findViewById(R.id.save)).getText().toString().toUpperCase());
        dialog.findViewById(R.id.save).performClick();
        idle();
        assertEquals("signedup", commitmentOn("5003").get("attendance").getAsString());
    }

    @Test
    public void cancelFromThePageOrTheShownCommitment() throws Exception {
        OpportunityDetailsActivity details = details("103");
        // The delete link asks for confirmation. After deleting, the details page stays open.
        link(details, "hhapp://opp-commit-delete/3003");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(commitmentOn("3003"));
        assertFalse(details.isFinishing());

        // With a commitmentid extra, deleting from the dialog finishes the details page. The next
        // CommitmentsActivity then shows the deleted alert.
        details = details(detailsIntent("102").putExtra("commitmentid", 13));
        link(details, "hhapp://opp-commit/2003");
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(commitmentOn("2003"));
        assertTrue(details.isFinishing());
        open(CommitmentsActivity.class, new Intent(RuntimeEnvironment.getApplication(), CommitmentsActivity.class));
        assertEquals(details.getString(R.string.text_commitment_deleted), alertMessage());
    }

    // ---- helpers

    private FindOpportunitiesActivity find() {
        // Each call signs in again as the current user before opening the list.
        signIn(user, "Password1");
        return open(FindOpportunitiesActivity.class, new Intent(RuntimeEnvironment.getApplication(), FindOpportunitiesActivity.class));
    }

    /** Opens the list (which loads the session's opportunities), then the details page, as a row tap does. */
    private OpportunityDetailsActivity details(String opportunityId) {
        return details(detailsIntent(opportunityId));
    }

    private Intent detailsIntent(String opportunityId) {
        // The list is opened first only while the session has no upcoming ids. Otherwise the ids
        // already loaded are reused.
        if (SessionStore.instance.getUpcomingIds() == null) {
            find();
        }
        return new Intent(RuntimeEnvironment.getApplication(), OpportunityDetailsActivity.class).putExtra("opportunityid", opportunityId);
    }

    private static OpportunityDetailsActivity details(Intent intent) {
        OpportunityDetailsActivity details = open(OpportunityDetailsActivity.class, intent);
        // Signals the end of page loading at the asset base URL, then sends the loaded link as the
        // page itself would.
        shadowOf(web(details)).getWebViewClient().onPageFinished(web(details), "file:///android_asset/");
        link(details, "hhapp://opp-loaded");
        return details;
    }

    private static WebView web(OpportunityDetailsActivity details) {
        return details.findViewById(R.id.pusWebView);
    }

    /** A tap on a link of the page: its WebViewClient decides, as for a real tap. */
    private static void link(OpportunityDetailsActivity details, String url) {
        // Any URL that the client does not claim is loaded by the WebView. idle then lets the
        // resulting work run.
        if (!shadowOf(web(details)).getWebViewClient().shouldOverrideUrlLoading(web(details), url)) {
            web(details).loadUrl(url);
        }
        idle();
    }

    /** Lets the list's filter thread publish its results. */
    private static void settle() {
        // Twenty rounds of idling plus a 10 ms sleep, about 200 ms in all, give the background
        // filter time to post its results. One last idle then delivers them.
        for (int i = 0; i < 20; i++) {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        idle();
    }

    /** The signed-in user's commitment on the timeslot in the server's state, or null. */
    private JsonObject commitmentOn(String timeslot) throws Exception {
        // Returns the first commitment that matches both the user id and the timeslot id, or null
        // when none does.
        for (JsonElement e : state().getAsJsonArray("commitments")) {
            JsonObject c = e.getAsJsonObject();
            if (c.get("user").getAsInt() == (user.startsWith("alex") ? 1 : 5) && c.get("timeslot").getAsString().equals(timeslot)) {
                return c;
            }
        }
        return null;
    }

    private String slotStart(String timeslot) throws Exception {
        // Searches every opportunity's timeslots in the server state for the id. The result is
        // null if that id is absent.
        for (JsonElement o : state().getAsJsonArray("opportunities")) {
            for (JsonElement ts : o.getAsJsonObject().getAsJsonArray("timeslots")) {
                if (ts.getAsJsonObject().get("id").getAsString().equals(timeslot)) {
                    return ts.getAsJsonObject().get("start").getAsString();
                }
            }
        }
        return null;
    }

    /** The message of the alert shown last (progress dialogs aside), which is then closed. */
    private static String alertMessage() {
        // Walks from the newest dialog back. It skips ProgressDialog, which is itself an
        // AlertDialog, and any dialog that was already dismissed. Dismissing the match lets the
        // next call find an earlier alert.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof AlertDialog && !(shown.get(i) instanceof ProgressDialog) && shown.get(i).isShowing()) {
                shown.get(i).dismiss();
                return String.valueOf(shadowOf((AlertDialog) shown.get(i)).getMessage());
            }
        }
        return null;
    }

    private static String texts(View v) {
        // Depth-first, this collects the text of each TextView whose own visibility is VISIBLE.
        // The visibility of its parents is not checked.
        StringBuilder s = new StringBuilder();
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
            s.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                s.append(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return s.toString();
    }

    /** The shown text view that reads text. */
    private static TextView label(View v, String text) {
        // Returns the first exact match in depth-first order, or null. Visibility is not checked.
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
            return (TextView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView found = label(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The filter sheet's row of the option. */
    private static View row(Dialog sheet, String option) {
        // The row is the label's direct parent, so the ONLY control and the count must be siblings
        // of the option label.
        return (View) label(sheet.getWindow().getDecorView(), option).getParent();
    }

    private static String count(Dialog sheet, String option) {
        // Reads the count shown beside the option, as text.
        return ((TextView) row(sheet, option).findViewById(R.id.filterCount)).getText().toString();
    }
}
