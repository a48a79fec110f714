/*
 * Exercises the forms-and-surveys list and the survey screen against the stub server: grouping by
 * institution, past responses, filling each question type, editing an earlier response, file
 * uploads through a content resolver, date and time pickers, and reloading the past tab after a
 * submit. Questions are reached through the views that SessionStore keeps on each loaded survey
 * question. Saved answers are read back from the server's /state by response id, where 0 means the
 * newest.
 */
package us.cytador.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;

import app.data.SessionStore;
import us.cytador.R;
import us.cytador.ServerTestBase;
import us.cytador.models.HHSurveyQuestion;
import us.cytador.models.MessageEvent;

public class FormsAndSurveysTest extends ServerTestBase {

    /**
     * responseid 0 opens a blank form for a new response; a stored response id opens that response
     * filled in.
     */
    static SurveyActivity survey(int surveyId, int responseId) {
        return open(SurveyActivity.class, intent(SurveyActivity.class).putExtra("surveyid", surveyId).putExtra("responseid", responseId));
    }

    /** The view of the given question of the survey on screen. */
    static View q(int surveyId, int questionId) {
        // Works only after a survey screen has attached views to that survey's questions; an
        // unknown question id gives null.
        for (HHSurveyQuestion q : SessionStore.instance.getSurvey(surveyId).questions) {
            if (q.id == questionId) return q.view;
        }
        return null;
    }

    static String rowText(ListView list, int i) {
        View row = list.getAdapter().getView(i, null, list);
        TextView t = row.findViewById(R.id.headerTitle);
        // Header rows have a headerTitle and print as "# title"; survey rows print as "title |
        // description".
        return t != null ? "# " + t.getText() : ((TextView) row.findViewById(R.id.tvSurveyTitle)).getText() + " | "
                + ((TextView) row.findViewById(R.id.tvSurveyDescription)).getText();
    }

    static AlertDialog latest() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String message(AlertDialog d) {
        return String.valueOf(shadowOf(d).getMessage());
    }

    /** Submits the form, then answers OK on the dialog that follows. */
    static String submit(SurveyActivity screen) {
        screen.findViewById(R.id.btnSubmiston3).performClick();
        idle();
        // The message is read before OK is pressed, because pressing OK may finish the screen.
        String msg = message(latest());
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return msg;
    }

    @Test
    public void listGroupsUpcomingByInstitutionAndOpensPastResponsesNewestFirst() {
        signIn("alex@example.org", "Password1");
        // The sign-in reply reached SessionStore through ApiRequestTask (mergeSurveys / setSurveys).
        assertNotNull(SessionStore.instance.getSurvey(30));
        FormsAndSurveysActivity forms = open(FormsAndSurveysActivity.class, intent(FormsAndSurveysActivity.class));
        ListView list = forms.findViewById(R.id.messageList);
        // Five rows: two institution headers at positions 0 and 3, with three surveys between and
        // after them.
        assertEquals(5, list.getAdapter().getCount());
        assertEquals("# Riverside Community Partners", rowText(list, 0));
        assertEquals("Annual Volunteer Feedback | Help us plan next year's programs.", rowText(list, 1));
        assertEquals("# Northside Volunteers Alliance", rowText(list, 3));

        forms.findViewById(R.id.tabPastResponses).performClick();
        idle();
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(rowText(list, 0).startsWith("Annual Volunteer Feedback | submitted "));
        assertTrue(rowText(list, 1).startsWith("Safety Training Acknowledgement | submitted "));
        // Newest first, so row 0 is response 1002 of survey 30.
        list.performItemClick(null, 0, 0);
        Intent next = started(forms);
        assertEquals(SurveyActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(30, next.getIntExtra("surveyid", 0));
        assertEquals(1002, next.getIntExtra("responseid", 0));
    }

    @Test
    public void answeringEveryChoiceAndTextQuestionSubmitsAResponse() throws Exception {
        signIn("casey@example.org", "Password1");
        SurveyActivity screen = survey(30, 0);
        assertEquals("Annual Volunteer Feedback", ((TextView) screen.findViewById(R.id.tvRespond2)).getText().toString());
        // Tapping question 303 opens a choice list; item 1 shows "Satisfied" and is stored as "3".
        q(30, 303).performClick();
        shadowOf(latest()).clickOnItem(1);
        ((EditText) q(30, 304).findViewById(R.id.editText)).setText("More cleanups");
        ((ViewGroup) q(30, 305).findViewById(R.id.selectionsLayout)).getChildAt(2).findViewById(R.id.tvSelectionText).performClick();
        // Item 3 of question 306's list is stored as ["Blood drive"].
        q(30, 306).findViewById(R.id.tvSelect).performClick();
        shadowOf(latest()).clickOnItem(3);
        ((EditText) q(30, 310).findViewById(R.id.editText)).setText("Otters");
        assertEquals("Satisfied", ((TextView) q(30, 303).findViewById(R.id.tvSelect)).getText().toString());

        assertEquals("Your response has been submitted.", submit(screen));
        assertTrue(screen.isFinishing());
        // response(0) is the newest stored response, the one just submitted, made by user 5.
        JsonObject answers = response(0).getAsJsonObject("questions");
        assertEquals(5, response(0).get("user").getAsInt());
        // Only the five answered questions are stored.
        assertEquals(5, answers.size());
        assertEquals("3", answers.get("303").getAsString());
        assertEquals("More cleanups", answers.get("304").getAsString());
        // Multiple-choice answers are stored as JSON arrays of labels.
        assertEquals("[\"Reading buddies\"]", answers.get("305").toString());
        assertEquals("[\"Blood drive\"]", answers.get("306").toString());
        assertEquals("Otters", answers.get("310").getAsString());
    }

    @Test
    public void aPastResponseOpensFilledInAndAnEditableOneIsResubmitted() throws Exception {
        signIn("alex@example.org", "Password1");
        SurveyActivity screen = survey(31, 1003);
        assertEquals("View Response", ((TextView) screen.findViewById(R.id.tvRespond2)).getText().toString());
        // The viewed response cannot be edited, so the submit button is hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.btnSubmiston3).getVisibility());
        assertTrue(((TextView) screen.findViewById(R.id.txtNotice)).getText().toString().startsWith("This response was initially submitted on "));
        assertEquals("certificate.png", ((TextView) q(31, 324).findViewById(R.id.tvFilename)).getText().toString());

        screen = survey(30, 1002);
        assertEquals("Edit Response", ((TextView) screen.findViewById(R.id.tvRespond2)).getText().toString());
        assertTrue(((TextView) screen.findViewById(R.id.txtNotice)).getText().toString().startsWith("You are editing a response initially submitted on "));
        assertEquals("Very satisfied", ((TextView) q(30, 303).findViewById(R.id.tvSelect)).getText().toString());
        EditText more = q(30, 304).findViewById(R.id.editText);
        assertEquals("More weekend river cleanups.", more.getText().toString());
        more.setText("Even more cleanups.");
        assertEquals("Your response has been updated.", submit(screen));
        assertEquals("Even more cleanups.", response(1002).getAsJsonObject("questions").get("304").getAsString());
        // Question 305 was left as loaded, so its earlier selections are resubmitted unchanged.
        assertEquals("[\"Food bank\",\"River cleanup\"]", response(1002).getAsJsonObject("questions").get("305").toString());
    }

    /** A picked file whose provider knows its name but not its size. */
    static Uri pickable(String name, byte[] data) {
        Uri uri = Uri.parse("content://files.test/" + name);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(data));
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(uri, new BaseCursor() {
            public boolean moveToFirst() { return true; }
            // DISPLAY_NAME is column 0; any other column, such as the size, maps to 1, which
            // isNull reports as empty, so the size has to come from the bytes themselves.
            public int getColumnIndex(String column) { return OpenableColumns.DISPLAY_NAME.equals(column) ? 0 : 1; }
            public String getString(int column) { return name; }
            public boolean isNull(int column) { return column == 1; }
            public void close() { }
        });
        return uri;
    }

    static void pick(Activity screen, View uploadQuestion, Uri uri) {
        uploadQuestion.findViewById(R.id.uploadButtonLayout).performClick();
        // The chooser's intent is answered with RESULT_OK and the picked URI, as a file picker
        // would.
        Intent chooser = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
    }

    @Test
    public void aPickedFileOfUnknownSizeIsUploadedShownRemovedAndSubmitted() throws Exception {
        signIn("casey@example.org", "Password1");
        SurveyActivity screen = survey(31, 0);
        View upload = q(31, 324);
        pick(screen, upload, pickable("first.png", new byte[] {1, 2, 3}));
        ViewGroup rows = upload.findViewById(R.id.uploadedFilesLayout);
        assertEquals("first.png", ((TextView) rows.getChildAt(0).findViewById(R.id.tvFilename)).getText().toString());
        // Question 324 allows one file, so the add button is hidden while it holds one.
        assertEquals(View.GONE, upload.findViewById(R.id.uploadButtonLayout).getVisibility()); // maxfiles 1
        JsonObject files = state().getAsJsonObject("files");
        assertEquals(1, files.size());
        // The stored size of 3 equals the three bytes passed in, although the cursor gave no size.
        assertEquals(3, files.entrySet().iterator().next().getValue().getAsJsonObject().get("size").getAsInt());
        rows.getChildAt(0).findViewById(R.id.tvFilename).performClick();
        // Tapping the file name starts an intent for its server URL, and that URL serves back the
        // same three bytes.
        try (InputStream served = new URL(started(screen).getData().toString()).openStream()) {
            assertEquals(3, served.readAllBytes().length);
        }

        rows.getChildAt(0).findViewById(R.id.btnRemove).performClick();
        // Removing the file clears its row, so a new file can be picked for the same question.
        assertEquals(0, rows.getChildCount());
        pick(screen, upload, pickable("cert.pdf", new byte[] {4, 5}));
        ((ViewGroup) q(31, 322).findViewById(R.id.selectionsLayout)).getChildAt(0).findViewById(R.id.cbSelection).performClick();
        ((ViewGroup) q(31, 322).findViewById(R.id.selectionsLayout)).getChildAt(1).findViewById(R.id.cbSelection).performClick();
        // Accepting the date dialog unchanged keeps its preset date, which is enough to answer
        // question 323.
        q(31, 323).findViewById(R.id.datePickerLayout).performClick();
        idle();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Your response has been submitted.", submit(screen));
        JsonObject saved = response(0);
        // The first file attached to the saved response is cert.pdf, the one picked after
        // first.png was removed.
        assertEquals("cert.pdf", saved.getAsJsonObject("files").entrySet().iterator().next().getValue().getAsJsonObject().get("name").getAsString());
    }

    @Test
    public void datePickerAndTimePickerReturnTheirValuesIntoTheQuestions() throws Exception {
        signIn("alex@example.org", "Password1");
        SurveyActivity screen = survey(40, 0);
        ((EditText) q(40, 401).findViewById(R.id.editText)).setText("Picnic");
        q(40, 404).findViewById(R.id.datePickerLayout).performClick();
        idle();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Month 6 is July, since DatePickerDialog months are 0-based, giving 2030-07-04.
        date.updateDate(2030, 6, 4);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        q(40, 404).findViewById(R.id.timePickerLayout).performClick();
        idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(17, 45);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Shown in 12-hour form, while the answer is stored as 17:45:00 with the date.
        assertEquals("5:45 PM", ((TextView) q(40, 404).findViewById(R.id.tvTime)).getText().toString());

        assertEquals("Your response has been submitted.", submit(screen));
        assertEquals("2030-07-04 17:45:00", response(0).getAsJsonObject("questions").get("404").getAsString());
    }

    @Test
    public void thePastTabReloadsAfterASubmit() {
        signIn("alex@example.org", "Password1");
        // Built through a controller so the list can be stopped and restarted around a submit made
        // in another screen.
        ActivityController<FormsAndSurveysActivity> forms = Robolectric.buildActivity(FormsAndSurveysActivity.class,
                intent(FormsAndSurveysActivity.class).putExtra("showPastResponses", true)).setup();
        idle();
        ListView list = forms.get().findViewById(R.id.messageList);
        assertEquals(2, list.getAdapter().getCount());
        forms.pause().stop();

        SurveyActivity screen = survey(40, 0);
        ((EditText) q(40, 401).findViewById(R.id.editText)).setText("Picnic");
        submit(screen);
        // Restarting must reload the past tab: three rows now, with the new response first.
        forms.restart().resume();
        idle();
        assertEquals(3, list.getAdapter().getCount());
        assertTrue(rowText(list, 0).startsWith("Neighborhood Event Ideas | submitted "));
        // The submit leaves no sticky MessageEvent on the default EventBus, so screens that
        // register later receive none.
        assertNull(EventBus.getDefault().getStickyEvent(MessageEvent.class));
    }
}
