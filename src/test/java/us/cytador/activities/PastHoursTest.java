/*
 * Robolectric tests for logging past volunteer hours and requesting VTO, driving the screens
 * through their views and checking both the server's recorded JSON state and the in-memory
 * SessionStore. Private helpers read the newest alert, tap save, set date or time pickers relative
 * to today, fill a standard entry, and find commitments in the state JSON. These helpers carry the
 * picker, dialog and validation flow that the five tests share. Each test signs in first, so the
 * screens open with a session and the server data that the assertions expect.
 */
package us.cytador.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.data.SessionStore;
import us.cytador.R;
import us.cytador.ServerTestBase;

public class PastHoursTest extends ServerTestBase {

    /**
     * Returns null when no AlertDialog has been shown yet; otherwise it returns the message text
     * of the newest AlertDialog, which may be left over from an earlier step.
     */
    private static String alert() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null ? null : shadowOf(d).getMessage().toString();
    }

    /** Taps save; returns the message of the alert shown last. */
    private static String save(EditPastCommitmentActivity screen) {
        screen.findViewById(R.id.btnPastCommitmentSave).performClick();
        // Runs the queued work so that the save request and any resulting alert finish before the
        // message is read.
        idle();
        return alert();
    }

    /** Taps a view that opens the date or time picker and sets it to today plus days, at hour:00. */
    private static void pick(FragmentActivity a, int viewId, String tag, int days, int hour) {
        a.findViewById(viewId).performClick();
        idle();
        // The picker is a DialogFragment added under the given tag ("datePicker" or "timePicker"),
        // so it can only be looked up after the click and the idle step above.
        android.app.Dialog d = ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
        Calendar c = Calendar.getInstance();
        // For a date picker with days = -1, this gives yesterday's year, zero-based month and day
        // of month. A time picker ignores days, and a date picker ignores hour.
        c.add(Calendar.DATE, days);
        if (d instanceof DatePickerDialog) {
            ((DatePickerDialog) d).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
        } else {
            ((TimePickerDialog) d).updateTime(hour, 0);
        }
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming with the positive button and then idling lets the screen apply the picked
        // value before the caller checks it.
        idle();
    }

    /** Fills the parts of the entry form that every new entry needs, the institution's survey included. */
    private static void fillEntry(EditPastCommitmentActivity screen) {
        type(screen, R.id.tvTfPastCommitmentOrganizationName, "Riverside Food Bank");
        type(screen, R.id.tvTfPastCommitmentOpportunityName, "Canned food drive");
        type(screen, R.id.etTfPastCommitmentHours, "2");
        type(screen, R.id.etTfPastCommitmentMinutes, "30");
        ((View) screen.findViewById(R.id.tvSelect).getParent()).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
    }

    /**
     * Scans the "commitments" array in order and returns null when no entry has the id. The delete
     * test relies on that null to show the entry is gone.
     */
    private static JsonObject commitment(JsonObject state, int id) {
        for (JsonElement e : state.getAsJsonArray("commitments")) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /**
     * Assumes "commitments" is non-empty and treats the newest addition as the last element.
     */
    private static JsonObject last(JsonObject state) {
        JsonArray a = state.getAsJsonArray("commitments");
        return a.get(a.size() - 1).getAsJsonObject();
    }

    @Test
    public void addPastCommitmentListsFreeSlotsOfThePickedDay() throws Exception {
        signIn("casey@example.org", "Password1");
        AddPastCommitmentActivity screen = open(AddPastCommitmentActivity.class, intent(AddPastCommitmentActivity.class));
        ViewGroup list = screen.findViewById(R.id.timeslotList);
        pick(screen, R.id.txtDate, "datePicker", -3, 0);
        // Three days back has no free slots and yesterday has exactly one, so the list goes from
        // empty to one row.
        assertEquals(0, list.getChildCount());
        pick(screen, R.id.txtDate, "datePicker", -1, 0);
        assertEquals(1, list.getChildCount());
        list.getChildAt(0).performClick();
        Intent slot = started(screen);
        // Tapping the slot starts an activity whose intent carries the slot id as a string extra.
        // That intent is reused below to open the form.
        assertEquals("3004", slot.getStringExtra("timeslotid"));
        screen.findViewById(R.id.btnSubmit).performClick();
        Intent next = started(screen);
        assertEquals(EditPastCommitmentActivity.class.getName(), next.getComponent().getClassName());
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -1);
        // %tF formats the Calendar as yyyy-MM-dd, so only the date part of startDate is compared,
        // not its time or offset.
        assertEquals(String.format("%tF", c), next.getStringExtra("startDate").substring(0, 10));

        EditPastCommitmentActivity form = open(EditPastCommitmentActivity.class, slot);
        // The form is saved without any typing, so every value it sends comes from the slot intent
        // and the data loaded for it.
        form.findViewById(R.id.btnPastCommitmentSave).performClick();
        idle();
        JsonObject cm = last(state());
        assertEquals("3004", cm.get("timeslot").getAsString());
        // The saved start keeps the slot's time of day, not midnight of the picked date.
        assertTrue(cm.get("start").getAsString().contains("T15:00:00"));
    }

    @Test
    public void logHoursForSomethingNotListed() throws Exception {
        signIn("alex@example.org", "Password1");
        List<Runnable> held = new ArrayList<>();
        // AsyncTask work is queued in held instead of run, so the settings load cannot finish
        // while the form is active.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        ActivityController<EditPastCommitmentActivity> form = Robolectric.buildActivity(EditPastCommitmentActivity.class,
                intent(EditPastCommitmentActivity.class).putExtra("startDate", "2024-01-05T00:00:00+00:00")).setup();
        form.pause().stop(); // left before the settings came, then back
        // From here on tasks run at once. The held ones finish while the activity is stopped, and
        // the later resume must still show their results.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        held.forEach(Runnable::run);
        form.restart().resume();
        idle();
        EditPastCommitmentActivity screen = form.get();
        fillEntry(screen);
        // A full stop and restart cycle must keep the typed and picked values in place.
        form.pause().stop().restart().resume(); // what was entered stays
        assertEquals("30", text(screen, R.id.etTfPastCommitmentMinutes));
        // The coordinator and category are not typed; they come from item 1 picked in fillEntry.
        assertEquals("Maria Lopez", text(screen, R.id.tvTfPastCommitmentCoordinatorName));
        assertEquals("Hunger Relief", text(screen, R.id.tvTfPastCommitmentOpportunityCategory));
        screen.findViewById(R.id.btnPastCommitmentSave).performClick();
        idle();
        Intent home = started(screen);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        JsonObject cm = last(state());
        assertEquals(home.getIntExtra("commitmentid", 0), cm.get("id").getAsInt());
        // 2 hours and 30 minutes are sent as 2 × 60 + 30 = 150 minutes.
        assertEquals(150, cm.get("duration").getAsInt());
        // The start date comes from the startDate extra (2024-01-05), not from today.
        assertEquals("2024-01-05", cm.get("start").getAsString().substring(0, 10));
        assertNotNull(SessionStore.instance.getCommitment(cm.get("id").getAsInt()));
        JsonArray opps = state().getAsJsonArray("opportunities");
        JsonObject opp = opps.get(opps.size() - 1).getAsJsonObject();
        assertEquals("Canned food drive", opp.get("name").getAsString());
        // Logging a name that is not listed creates a new opportunity on the server, linked to
        // organization 1.
        assertEquals(1, opp.get("organization").getAsInt());
    }

    @Test
    public void editOrDeleteALoggedEntry() throws Exception {
        signIn("alex@example.org", "Password1");
        // The commitment list is opened before the form is opened by commitmentid.
        open(CommitmentsActivity.class, intent(CommitmentsActivity.class));
        EditPastCommitmentActivity screen = open(EditPastCommitmentActivity.class,
                intent(EditPastCommitmentActivity.class).putExtra("commitmentid", 11));
        assertEquals("Riverside Public Library", text(screen, R.id.tvTfPastCommitmentOrganizationName));
        assertEquals("Library Book Sale", text(screen, R.id.tvTfPastCommitmentOpportunityName));
        assertEquals("Education", text(screen, R.id.tvTfPastCommitmentOpportunityCategory));
        assertEquals("30", text(screen, R.id.etTfPastCommitmentMinutes));
        assertEquals("Sorted donated books.", text(screen, R.id.tvTfPastCommitmentMessage));

        String start = commitment(state(), 15).get("start").getAsString();
        // The original start is read first so the edit can be shown to leave it unchanged.
        screen = open(EditPastCommitmentActivity.class, intent(EditPastCommitmentActivity.class).putExtra("commitmentid", 15));
        assertEquals("3", text(screen, R.id.etTfPastCommitmentHours));
        type(screen, R.id.etTfPastCommitmentHours, "2");
        save(screen);
        assertTrue(screen.isFinishing());
        // Changing hours from 3 to 2 stores 120 minutes, which means the minutes field on this
        // entry contributes nothing.
        assertEquals(120, commitment(state(), 15).get("duration").getAsInt());
        assertEquals(start, commitment(state(), 15).get("start").getAsString());

        screen = open(EditPastCommitmentActivity.class, intent(EditPastCommitmentActivity.class).putExtra("commitmentid", 15));
        screen.findViewById(R.id.btnPastCommitmentDelete).performClick();
        // Delete asks for confirmation, and only the positive button in that dialog removes the
        // entry.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(screen.isFinishing());
        // The removal message is stored on SessionStore for a later screen to show, not shown by
        // this one.
        assertEquals(screen.getString(R.string.s_commitment_removed), SessionStore.instance.pendingAlertMessage);
        assertNull(commitment(state(), 15));
    }

    @Test
    public void formChecksShowTheirMessages() {
        signIn("alex@example.org", "Password1");
        AddPastCommitmentActivity add = open(AddPastCommitmentActivity.class, intent(AddPastCommitmentActivity.class));
        add.findViewById(R.id.btnSubmit).performClick();
        // Submitting with no date fails first with the missing-date message.
        assertEquals(add.getString(R.string.msg_missing_date), alert());
        pick(add, R.id.txtDate, "datePicker", 2, 0);
        add.findViewById(R.id.btnSubmit).performClick();
        // A date two days ahead passes the date check but is still refused, because this screen is
        // for past hours.
        assertEquals(add.getString(R.string.msg_fix_inputs), alert());

        EditPastCommitmentActivity s = open(EditPastCommitmentActivity.class,
                intent(EditPastCommitmentActivity.class).putExtra("startDate", "2024-01-05T00:00:00+00:00"));
        // Each save below changes one field from the previous step so that the next check in order
        // produces its message. Moving a step changes which message appears.
        assertEquals(s.getString(R.string.error_missing_opportunity), save(s));
        // The alert's positive button carries the whoops_sentence text, not a plain OK.
        assertEquals(s.getString(R.string.whoops_sentence),
                ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        type(s, R.id.tvTfPastCommitmentOpportunityName, "Canned food drive");
        assertEquals(s.getString(R.string.error_missing_category), save(s));
        type(s, R.id.tvTfPastCommitmentOrganizationName, "Riverside Food Bank");
        type(s, R.id.tvTfPastCommitmentCoordinatorEmail, "maria@");
        assertEquals(s.getString(R.string.error_invalid_email), save(s));
        type(s, R.id.tvTfPastCommitmentCoordinatorEmail, "");
        type(s, R.id.tvTfPastCommitmentCoordinatorPhone, "555014");
        // A six-digit phone number fails phone validation.
        assertEquals(s.getString(R.string.invalid_phone_number), save(s));
        type(s, R.id.tvTfPastCommitmentCoordinatorPhone, "");
        type(s, R.id.tvTfPastCommitmentOrganizationName, "");
        // With the organization name, email and phone all empty, the coordinator-contact check
        // fails.
        assertEquals(s.getString(R.string.error_coordinator_contact), save(s));
        type(s, R.id.tvTfPastCommitmentOrganizationName, "Riverside Food Bank");
        type(s, R.id.tvTfPastCommitmentOpportunityCategory, "Nothing like it");
        // A typed category that matches no known category is reported as missing.
        assertEquals(s.getString(R.string.error_missing_category), save(s));
        type(s, R.id.tvTfPastCommitmentOpportunityCategory, "Education");
        type(s, R.id.etTfPastCommitmentHours, "0");
        // Hours set to 0, with no minutes typed, gives a zero duration and fails the duration
        // check.
        assertEquals(s.getString(R.string.invalid_duration), save(s));
        type(s, R.id.tvTfPastCommitmentTime, "");
        // Clearing the time field is reported as a missing commitment date.
        assertEquals(s.getString(R.string.error_missing_commitment_date), save(s));
    }

    @Test
    public void requestPersonalVto() throws Exception {
        signIn("alex@example.org", "Password1");
        EditVTORequestActivity screen = open(EditVTORequestActivity.class, intent(EditVTORequestActivity.class));
        // The shared past-commitment layout shows VTO-specific instructions on this screen.
        assertEquals("Request VTO", text(screen, R.id.svPastCommitmentInstructions));
        fillEntry(screen);
        // Unlike the past-hours form, this form takes a date two days ahead, at 10:00.
        pick(screen, R.id.tvChPastCommitmentDateWhen, "datePicker", 2, 0);
        pick(screen, R.id.tvChPastCommitmentTime, "timePicker", 0, 10);
        screen.findViewById(R.id.btnPastCommitmentSave).performClick();
        idle();
        assertEquals(HomeActivity.class.getName(), started(screen).getComponent().getClassName());
        JsonObject cm = last(state());
        // The requested VTO is the same 2 h 30 min entry in minutes (150), and the entry is
        // recorded as signed up, not as attended.
        assertEquals(150, cm.get("usevto").getAsInt());
        assertEquals("signedup", cm.get("attendance").getAsString());
        JsonObject membership = state().getAsJsonArray("users").get(0).getAsJsonObject().getAsJsonArray("memberships").get(0).getAsJsonObject();
        assertEquals(810, membership.get("vto").getAsInt());
        // The institution's available VTO in SessionStore must match the membership value now on
        // the server.
        assertEquals(Integer.valueOf(810), SessionStore.instance.getInstitutionById(1).vto.available);
    }
}
