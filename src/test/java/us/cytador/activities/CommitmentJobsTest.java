/*
 * Drives the commitment screens of a seeded, signed-in user against the stub server. It covers the
 * upcoming and past lists with search, the home screen's rule for recent commitments, attendance
 * from check-in through the hours survey to validation, the checks that block a save, commitment
 * surveys, and photo uploads. Each test signs in, opens screens through the base class and fakes
 * taps, then reads the server's /state to see what was stored. Helpers route WebView link taps
 * through the page's WebViewClient, answer picker dialogs through their positive button and return
 * file picker results by hand.
 */
package us.cytador.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

import app.data.SessionStore;
import host.AppHost;
import us.cytador.R;
import us.cytador.ServerTestBase;
import us.cytador.models.Commitment;

public class CommitmentJobsTest extends ServerTestBase {
    /**
     * Stored timestamps carry an offset; converting them into this zone gives the wall-clock day
     * and hour that the pickers are set to and the expected values are built from.
     */
    private static final ZoneId CHICAGO = ZoneId.of("America/Chicago");

    @Test
    public void myCommitmentsSortsBothTabsSearchesReloadsAndOpensTheDetails() {
        signIn("alex@example.org", "Password1");
        assertNull(SessionStore.instance.getCommitment(4)); // a row's commitment the session does not hold yet
        // Opening the details with both extras loads commitment 4 into the session, which the next
        // assert checks by id.
        OpportunityDetailsActivity d = open(OpportunityDetailsActivity.class,
                intent(OpportunityDetailsActivity.class).putExtra("opportunityid", "103").putExtra("commitmentid", 4));
        assertEquals(d.getString(R.string.text_commitment_details), text(d, R.id.heading));
        assertEquals(Integer.valueOf(4), SessionStore.instance.getCommitment(4).id);
        // Built through a controller instead of open() so that the same screen can later be paused
        // and resumed.
        ActivityController<CommitmentsActivity> upcoming = Robolectric.buildActivity(CommitmentsActivity.class, intent(CommitmentsActivity.class)).setup();
        idle();
        // rows() joins the string form of each adapter item, so this is the expected order of the
        // seeded upcoming commitments.
        assertEquals("2 13 14 6 12", rows(upcoming.get()));
        // Setting the changed flag and then cycling pause and resume must make the screen reload
        // and clear the flag again.
        SessionStore.instance.setCommitmentsChanged(true);
        upcoming.pause().resume();
        idle();
        assertFalse(SessionStore.instance.getCommitmentsChanged());

        // SHOW_PAST_EXTRA opens the same screen on its past tab.
        CommitmentsActivity past = open(CommitmentsActivity.class, intent(CommitmentsActivity.class).putExtra(CommitmentsActivity.SHOW_PAST_EXTRA, true));
        assertEquals("7 9 1 8 15 11 3 4 10 5", rows(past));
        ((EditText) past.findViewById(R.id.search_field)).setText("reading");
        // The search result does not appear at once, so this polls up to 50 times, 10 ms apart
        // (about half a second), stopping as soon as the rows match; the assert after it reports
        // the last rows if they never do.
        for (int i = 0; i < 50 && !rows(past).equals("7 4 5"); i++) {
            sleepAndIdle();
        }
        assertEquals("7 4 5", rows(past));
        ((ListView) past.findViewById(R.id.app_list)).performItemClick(null, 1, 0);
        Intent next = started(past);
        assertEquals(OpportunityDetailsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("103", next.getStringExtra("opportunityid"));
        assertEquals(4, next.getIntExtra("commitmentid", 0));
    }

    @Test
    public void homeRecentCommitmentsKeepStartedUnloggedOnesAndValidatedOnesWithAReflectionDue() {
        signIn("alex@example.org", "Password1");
        // Opening the upcoming list loads the commitments that getPastCommitments then filters.
        open(CommitmentsActivity.class, intent(CommitmentsActivity.class));
        assertEquals("2 7 9", ids(SessionStore.instance.getPastCommitments()));
        // Removing the three that qualify first shows which of the remaining commitments also pass
        // the filter.
        for (int id : new int[]{2, 7, 9}) {
            SessionStore.instance.removeCommitment(id);
        }
        // 15 is logged past hours, 11 is older than two weeks, 12 and 13 have not started
        assertEquals("1 8", ids(SessionStore.instance.getPastCommitments()));
        // Giving the first survey of commitment 8 a response drops it from the list, so a
        // validated commitment stays only while its reflection is unanswered.
        SessionStore.instance.getCommitment(8).surveys[0].response = 1;
        assertEquals("1", ids(SessionStore.instance.getPastCommitments()));
    }

    @Test
    public void attendanceIsCheckedInThenOutWithTheHoursSurveyThenValidated() throws Exception {
        signIn("alex@example.org", "Password1");
        // Commitment 2 opens in its record-attendance state, before any check-in.
        OpportunityDetailsActivity d = details(2);
        assertEquals(d.getString(R.string.text_record_attendance), text(d, R.id.status));
        // The first tap checks in: the server stores the slot's start as the check-in and no
        // check-out yet.
        click(d.findViewById(R.id.commitBtn));
        JsonObject c = commitment(2);
        assertEquals(c.get("start").getAsString(), c.get("checkin").getAsString());
        assertFalse(c.has("checkout"));

        assertEquals(d.getString(R.string.text_check_in_out), text(d, R.id.status));
        // The check-out is picked one minute after the stored check-in, converted to Chicago time.
        ZonedDateTime out = pickCheckout(d, c);
        ((EditText) d.findViewById(R.id.surveysLayout).findViewById(R.id.editText)).setText("Sorted cans");
        // The second tap saves the check-out together with the hours survey, whose answer lands in
        // question 521 of survey 52.
        click(d.findViewById(R.id.commitBtn));
        c = commitment(2);
        assertEquals("recorded", c.get("attendance").getAsString());
        // Both sides are OffsetDateTime, so the stored check-out must match the picked Chicago
        // time, offset included.
        assertEquals(out.toOffsetDateTime(), OffsetDateTime.parse(c.get("checkout").getAsString()));
        assertEquals("Sorted cans", response(c, 52).get("521").getAsString());

        // After the hours are recorded, the screen asks for a validation key; here 4321 is
        // accepted and attendance becomes validated.
        assertEquals(d.getString(R.string.text_enter_validation_key), text(d, R.id.status));
        ((EditText) d.findViewById(R.id.validationKey)).setText("4321");
        click(d.findViewById(R.id.commitBtn));
        assertEquals("validated", commitment(2).get("attendance").getAsString());
        assertEquals(d.getString(R.string.text_attendance_recorded), text(d, R.id.status));
    }

    @Test
    public void attendanceChecksStopTheSaveAndAWrongKeyIsRefused() throws Exception {
        signIn("alex@example.org", "Password1");
        OpportunityDetailsActivity validate = details(1);
        // With no key entered, the tap shows the missing-key error in an alert, which alertMessage
        // reads and closes.
        click(validate.findViewById(R.id.commitBtn));
        assertEquals(validate.getString(R.string.error_supply_validation_key), alertMessage());
        ((EditText) validate.findViewById(R.id.validationKey)).setText("1111");
        click(validate.findViewById(R.id.commitBtn));
        // This message is compared as literal text, unlike the resource strings checked around it.
        assertEquals("The validation key is not correct.", alertMessage());
        // A refused key leaves the attendance at recorded.
        assertEquals("recorded", commitment(1).get("attendance").getAsString());

        OpportunityDetailsActivity logTime = details(7);
        assertEquals(logTime.getString(R.string.text_validate_attendance), text(logTime, R.id.status));
        ((TextView) logTime.findViewById(R.id.recordedCheckoutTime)).setText("");
        click(logTime.findViewById(R.id.commitBtn));
        assertEquals(logTime.getString(R.string.error_supply_checkout), alertMessage());
        ((TextView) logTime.findViewById(R.id.recordedCheckinTime)).setText("");
        click(logTime.findViewById(R.id.commitBtn));
        assertEquals(logTime.getString(R.string.error_supply_checkin), alertMessage());
        // Neither blocked save reached the server, so commitment 7 still has no check-in.
        assertFalse(commitment(7).has("checkin"));
    }

    @Test
    public void checkInAndOutJustAfterMidnightKeepTheirDayBothWays() throws Exception {
        signIn("alex@example.org", "Password1");
        OpportunityDetailsActivity d = details(7);
        // Both times are just after midnight, on a slot that lies on the previous Chicago day.
        pickTime(d.findViewById(R.id.recordedCheckinTimeBtn), 0, 30);
        pickTime(d.findViewById(R.id.recordedCheckoutTimeBtn), 0, 45);
        // The tag holds the 24-hour HH:mm:ss form, while the visible text is in 12-hour form.
        assertTrue(d.findViewById(R.id.recordedCheckinTime).getTag().toString().startsWith("00:30:"));
        click(d.findViewById(R.id.commitBtn));

        JsonObject c = commitment(7);
        // The expected day is yesterday in Chicago; a check-in at 00:30 must stay on that day, not
        // move to the next one.
        LocalDate day = LocalDate.now(CHICAGO).minusDays(1);
        assertEquals(day.atTime(0, 30), OffsetDateTime.parse(c.get("checkin").getAsString()).toLocalDateTime());
        assertEquals(day.atTime(0, 45), OffsetDateTime.parse(c.get("checkout").getAsString()).toLocalDateTime());
        // 00:30 to 00:45 is 15, so timerecorded counts minutes.
        assertEquals(15, c.get("timerecorded").getAsInt());
        // After the save, the field still shows 12:30 AM with tag 00:30:00, so reading the stored
        // value back does not shift the hour or day.
        assertEquals("12:30 AM", text(d, R.id.recordedCheckinTime));
        assertEquals("00:30:00", d.findViewById(R.id.recordedCheckinTime).getTag().toString());
    }

    @Test
    public void aDateAndTimePickedInACommitmentSurveyReachItsQuestionOnly() throws Exception {
        signIn("alex@example.org", "Password1");
        OpportunityDetailsActivity d = details(2);
        // Checking in first brings up the survey form inside surveysLayout, which holds the date
        // and time questions.
        click(d.findViewById(R.id.commitBtn));
        View form = d.findViewById(R.id.surveysLayout);
        // The month is passed 1-based here; pickDate converts it for the dialog.
        pickDate(form.findViewById(R.id.datePickerLayout), LocalDate.of(2026, 3, 5));
        pickTime(form.findViewById(R.id.timePickerLayout), 9, 15);
        // A check-out is still needed for the save; it is picked after the survey's date and time.
        pickCheckout(d, commitment(2));
        assertTrue(form.findViewById(R.id.tvTime).getTag().toString().startsWith("09:15:"));

        click(d.findViewById(R.id.commitBtn));
        // The survey's date and time form one value for question 522, "yyyy-MM-dd HH:mm:ss", and
        // the check-out picked later does not change it.
        assertEquals("2026-03-05 09:15:00", response(commitment(2), 52).get("522").getAsString());
    }

    @Test
    public void commitmentSurveysSaveFromTheSheetAndTheReflectionButtonAndShowTheServersErrors() throws Exception {
        signIn("alex@example.org", "Password1");
        OpportunityDetailsActivity d = details(3);
        // The slot-surveys link opens the survey sheet as a dialog, read back as the latest
        // dialog.
        link(d, "hhapp://slot-surveys/2001");
        Dialog sheet = ShadowDialog.getLatestDialog();
        EditText learned = sheet.findViewById(R.id.survey_layout).findViewById(R.id.editText);
        // Emptying the required answer makes the submit fail: a general alert appears, and a
        // message shows in the error view next to the question.
        learned.setText("");
        click(sheet.findViewById(R.id.survey_submit_button));
        assertEquals("Please correct the errors marked on the form.", alertMessage());
        assertEquals("This question is required.", ((TextView) ((View) learned.getParent()).findViewById(R.id.tvError)).getText().toString());
        learned.setText("Bring more bags.");
        click(sheet.findViewById(R.id.survey_submit_button));
        // A successful submit closes the sheet and stores the answer under question 502 of survey
        // 50.
        assertFalse(sheet.isShowing());
        assertEquals("Bring more bags.", response(commitment(3), 50).get("502").getAsString());

        OpportunityDetailsActivity recorded = details(1);
        link(recorded, "hhapp://slot-surveys/1001");
        sheet = ShadowDialog.getLatestDialog();
        // For commitment 1 the sheet hides its optional-questions toggle bar.
        assertEquals(View.GONE, sheet.findViewById(R.id.survey_optional_toggle_bottombar).getVisibility());
        ((EditText) sheet.findViewById(R.id.survey_layout).findViewById(R.id.editText)).setText("Stacked boxes");
        click(sheet.findViewById(R.id.survey_submit_button));
        assertEquals("Stacked boxes", response(commitment(1), 52).get("521").getAsString());

        OpportunityDetailsActivity tutoring = details(8);
        View reflection = tutoring.findViewById(R.id.reflectionLayout);
        ((EditText) reflection.findViewById(R.id.editText)).setText("Fractions clicked.");
        // The reflection button saves question 611 of survey 61 and then hides the reflection
        // block.
        click(reflection.findViewById(R.id.btnSubmit));
        assertEquals("Fractions clicked.", response(commitment(8), 61).get("611").getAsString());
        assertEquals(View.GONE, tutoring.findViewById(R.id.reflectionLayout).getVisibility());
    }

    @Test
    public void aPickedPhotoUploadsShowsOnThePageAndIsDeletedAndARefusedOneShowsWhy() throws Exception {
        // Registers the picked-files provider under the authority host.files, so the content URIs
        // that pick() builds resolve to files on disk.
        Robolectric.setupContentProvider(AppHost.PickedFiles.class, "host.files");
        signIn("alex@example.org", "Password1");
        OpportunityDetailsActivity d = details(3);
        link(d, "hhapp://opp-upload");
        Dialog sheet = ShadowDialog.getLatestDialog();
        pick(d, sheet, new File("stubs/server/img/photo-1.png"));
        // Commitment 3 starts with one photo, so after the upload there are two and the new one is
        // at index 1.
        List<JsonElement> photos = commitment(3).getAsJsonArray("photos").asList();
        assertEquals(2, photos.size());
        JsonObject photo = photos.get(1).getAsJsonObject();
        // The page is updated through JavaScript that contains the new photo's URL.
        assertTrue(shadowOf(web(d)).getLastEvaluatedJavascript().contains(photo.get("url").getAsString()));
        assertEquals("Done", ((TextView) sheet.findViewById(R.id.sheetButton)).getText().toString());

        // A small text file serves as a refused upload; its error line starts with the file's
        // name.
        File note = Files.createTempFile("note", ".txt").toFile();
        Files.writeString(note.toPath(), "not a photo");
        pick(d, sheet, note);
        assertTrue(((TextView) sheet.findViewById(R.id.tvUploadError)).getText().toString()
                .startsWith(note.getName() + ": Only these file types can be uploaded here"));

        // The delete link asks for confirmation first; confirming leaves one photo on the server.
        link(d, "hhapp://opp-photo-delete/" + photo.get("id").getAsInt());
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(1, commitment(3).getAsJsonArray("photos").size());
    }

    // ---- helpers

    /** The details page of a commitment, as a row or a /commitment/<id> link opens it, with the page loaded. */
    private static OpportunityDetailsActivity details(int commitmentId) {
        // onPageFinished is called by hand so that whatever the screen does once its page is ready
        // has run before the test reads it.
        OpportunityDetailsActivity d = open(OpportunityDetailsActivity.class, intent(OpportunityDetailsActivity.class).putExtra("commitmentid", commitmentId));
        shadowOf(web(d)).getWebViewClient().onPageFinished(web(d), "file:///android_asset/");
        return d;
    }

    private static WebView web(Activity d) {
        return d.findViewById(R.id.pusWebView);
    }

    /** A tap on a link of the page: its WebViewClient decides, as for a real tap. */
    private static void link(Activity d, String url) {
        // The returned boolean is ignored; the tap is judged only by what the client does with the
        // URL.
        shadowOf(web(d)).getWebViewClient().shouldOverrideUrlLoading(web(d), url);
        idle();
    }

    private static void click(View v) {
        v.performClick();
        idle();
    }

    private static void pickTime(View opener, int hour, int minute) {
        click(opener);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // updateTime fires no callback; only the positive button passes the time on to the screen.
        picker.updateTime(hour, minute);
        click(picker.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    private static void pickDate(View opener, LocalDate day) {
        click(opener);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are 0-based while LocalDate months are 1-based, so 5 March 2026
        // is passed as month 2.
        picker.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        click(picker.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /** Picks a check-out a minute after the check-in (and its day, when the slot runs over midnight). */
    private static ZonedDateTime pickCheckout(OpportunityDetailsActivity d, JsonObject commitment) {
        // The check-in is parsed with its offset, moved to Chicago and advanced one minute; for
        // example, a check-in at 23:59 gives 00:00 on the next day, which is why the date is
        // picked too when its button is shown.
        ZonedDateTime out = OffsetDateTime.parse(commitment.get("checkin").getAsString()).atZoneSameInstant(CHICAGO).plusMinutes(1);
        // isShown is true only if the button and all its ancestors are visible, so the date is
        // picked only when the screen offers it.
        if (d.findViewById(R.id.recordedCheckoutDateBtn).isShown()) {
            pickDate(d.findViewById(R.id.recordedCheckoutDateBtn), out.toLocalDate());
        }
        pickTime(d.findViewById(R.id.recordedCheckoutTimeBtn), out.getHour(), out.getMinute());
        return out;
    }

    /** Taps the sheet's add-a-file row and hands the picked file back as the file picker would. */
    private static void pick(Activity d, Dialog sheet, File file) {
        // Tapping the add-a-file row starts the chooser for a result, which is answered below
        // instead of a real picker.
        click(sheet.findViewById(R.id.uploadButtonLayout));
        IntentForResult chooser = shadowOf(d).getNextStartedActivityForResult();
        // 101 is the request code the sheet's chooser must use for its result to be routed back.
        assertEquals(101, chooser.requestCode);
        Uri picked = Uri.parse("content://host.files" + file.getAbsolutePath());
        shadowOf(d).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        idle();
    }

    private static void sleepAndIdle() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            // The checked exception is rethrown unchecked so callers need no throws clause.
            throw new RuntimeException(e);
        }
        idle();
    }

    private static String rows(CommitmentsActivity screen) {
        ListView list = screen.findViewById(R.id.app_list);
        List<String> ids = new ArrayList<>();
        // Reads the adapter rather than the child views, so rows that are not laid out on screen
        // still count.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ids.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        return String.join(" ", ids);
    }

    private static String ids(List<Commitment> commitments) {
        List<String> ids = new ArrayList<>();
        commitments.forEach(c -> ids.add(String.valueOf(c.id)));
        return String.join(" ", ids);
    }

    /** The message of the alert shown last, which is then closed. */
    private static String alertMessage() {
        // The alert is closed after reading so that the next check sees whichever dialog appears
        // next.
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        alert.dismiss();
        // String.valueOf turns a missing message into "null" instead of throwing.
        return String.valueOf(shadowOf(alert).getMessage());
    }

    private JsonObject commitment(int id) throws Exception {
        // Fetches a fresh /state on each call, so it reflects every write the screens have made so
        // far.
        for (JsonElement e : state().getAsJsonArray("commitments")) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) {
                return e.getAsJsonObject();
            }
        }
        // Returns null when no commitment has the id; callers that read its fields would then
        // fail.
        return null;
    }

    /** The answers of the commitment's response to the survey, by question id. */
    private JsonObject response(JsonObject commitment, int survey) throws Exception {
        // The commitment's responses object maps a survey id to a response id; for example {"52":
        // 9} leads to response 9, whose answers are returned.
        int id = commitment.getAsJsonObject("responses").get(String.valueOf(survey)).getAsInt();
        for (JsonElement e : state().getAsJsonArray("responses")) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) {
                return e.getAsJsonObject().getAsJsonObject("questions");
            }
        }
        return null;
    }
}
