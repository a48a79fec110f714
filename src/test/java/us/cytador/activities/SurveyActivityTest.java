/*
 * Exercises SurveyActivity and the forms list, using shared helpers from FormsAndSurveysTest to
 * open surveys, reach questions and read alerts. Tests either seed answers into the response
 * stored in SessionStore before the survey opens, or edit the views and press submit. They then
 * compare the collected responses, the error text under each question, the alert message, and what
 * the server stored. One test routes AsyncTask work into a list through ShadowPausedAsyncTask, so
 * a file upload stays running until the test releases it.
 */
package us.cytador.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static us.cytador.activities.FormsAndSurveysTest.latest;
import static us.cytador.activities.FormsAndSurveysTest.message;
import static us.cytador.activities.FormsAndSurveysTest.pick;
import static us.cytador.activities.FormsAndSurveysTest.pickable;
import static us.cytador.activities.FormsAndSurveysTest.q;
import static us.cytador.activities.FormsAndSurveysTest.rowText;
import static us.cytador.activities.FormsAndSurveysTest.survey;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import app.data.SessionStore;
import us.cytador.R;
import us.cytador.ServerTestBase;
import us.cytador.models.HHFileUpload;
import us.cytador.models.HHSurvey;
import us.cytador.models.HHSurveyQuestion;

public class SurveyActivityTest extends ServerTestBase {

    static String error(int survey, int question) {
        // An error counts only while its view is visible; a hidden error view gives an empty
        // string, whatever text it still holds.
        TextView e = q(survey, question).findViewById(R.id.tvError);
        return e.getVisibility() == View.VISIBLE ? e.getText().toString() : "";
    }

    @Test
    public void getResponseGivesBackEveryTypeOfAnswerAndLeavesOutEmptyOnes() {
        signIn("alex@example.org", "Password1");
        // Answers are written into the stored response 1002 of survey 30 before the survey opens,
        // so the layout starts from them.
        HashMap<Integer, Object> answers = SessionStore.instance.getSurveyResponse(SessionStore.instance.getSurvey(30), 1002).questions;
        answers.put(306, new ArrayList<>(Arrays.asList("Blood drive", "Food bank")));
        answers.put(307, "2025-03-01 18:30:00");
        answers.put(308, "2024-05-02 00:00:00");
        answers.put(309, "2025-03-01 07:15:00");
        answers.put(310, "Otters");
        HashMap<Integer, Object> got = survey(30, 1002).currentSurveyLayout.getResponse().responses;
        // Eight answers come back, for questions 303 to 310; any question left empty adds no
        // entry.
        assertEquals(8, got.size());
        assertEquals("4", got.get(303));
        assertEquals("More weekend river cleanups.", got.get(304));
        assertEquals(Arrays.asList("Food bank", "River cleanup"), got.get(305));
        assertEquals(Arrays.asList("Blood drive", "Food bank"), got.get(306));
        assertEquals("2025-03-01 18:30:00", got.get(307));
        // Question 308 keeps only the date of its value, and 309 only the time, so the other half
        // of each depends on the layout and is not checked.
        assertTrue(((String) got.get(308)).startsWith("2024-05-02 "));
        assertTrue(((String) got.get(309)).endsWith(" 07:15:00"));
        assertEquals("Otters", got.get(310));
        HHFileUpload stray = new HHFileUpload();
        stray.name = "old.pdf"; // a saved file that no upload question lists
        // A saved file that no upload question lists must not appear in question 324's answer,
        // which stays the one listed file, seedcert.
        SessionStore.instance.getSurveyResponse(SessionStore.instance.getSurvey(31), 1003).files.put("stray", stray);
        assertEquals(Arrays.asList("seedcert"), survey(31, 1003).currentSurveyLayout.getResponse().responses.get(324));
    }

    @Test
    public void aHalfSetDateTimeOrARunningUploadKeepsTheFormFromBeingSent() throws Exception {
        signIn("alex@example.org", "Password1");
        SurveyActivity screen = survey(30, 1002);
        Calendar day = Calendar.getInstance();
        q(30, 307).findViewById(R.id.datePickerLayout).performClick();
        idle();
        // Only the date is set, so question 307 is half filled and submitting stops with one
        // error.
        screen.onDatePicked(day);
        screen.findViewById(R.id.btnSubmiston3).performClick();
        idle();
        assertEquals("Please correct the following error", message(latest()));
        assertEquals("You must enter a date and time.", error(30, 307));
        // No updated field on the server's response 1002 shows that nothing was sent.
        assertNull(response(1002).get("updated"));

        q(30, 307).findViewById(R.id.timePickerLayout).performClick();
        idle();
        screen.onTimeChosen(day);
        List<Runnable> held = new ArrayList<>();
        // Background tasks are collected in held instead of running, so the photo upload started
        // next stays in progress.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        pick(screen, q(30, 311), pickable("photo.png", new byte[] {1}));
        screen.findViewById(R.id.btnSubmiston3).performClick();
        idle();
        // Submitting while an upload is still running is refused with this message.
        assertEquals("Please wait for file uploads to complete.", message(latest()));
        assertNull(response(1002).get("updated"));
        // Running the held tasks finishes the upload, after which its row hides the uploading
        // indicator.
        held.forEach(Runnable::run);
        idle();
        ViewGroup row = (ViewGroup) ((ViewGroup) q(30, 311).findViewById(R.id.uploadedFilesLayout)).getChildAt(0);
        assertEquals(View.GONE, row.findViewById(R.id.uploadingLayout).getVisibility());
    }

    @Test
    public void theServersErrorsReachTheirQuestions() throws Exception {
        signIn("casey@example.org", "Password1");
        HHSurvey form = SessionStore.instance.getSurvey(31);
        HHSurveyQuestion unknown = new HHSurveyQuestion();
        unknown.id = 399;
        unknown.type = "signature"; // a type the app does not show
        // An extra question of an unshown type is appended to survey 31, to check that it neither
        // blocks the form nor adds an error.
        form.questions = Arrays.copyOf(form.questions, form.questions.length + 1);
        form.questions[form.questions.length - 1] = unknown;
        SurveyActivity screen = survey(31, 0);
        ((ViewGroup) q(31, 322).findViewById(R.id.selectionsLayout)).getChildAt(0).findViewById(R.id.cbSelection).performClick();
        screen.findViewById(R.id.btnSubmiston3).performClick();
        idle();
        assertEquals("Please correct the following 2 errors", message(latest()));
        assertEquals("Please choose at least 2.", error(31, 322));
        assertEquals("This question is required.", error(31, 323));
        assertEquals("", error(31, 324));
        // The server's responses array stays at 5, so the rejected submission added nothing.
        assertEquals(5, state().getAsJsonArray("responses").size());

        pick(screen, q(31, 324), pickable("notes.txt", new byte[] {1}));
        // A .txt file is refused on the device, before any upload, with this line under question
        // 324, and no file row is added.
        assertEquals("notes.txt: Only these file types can be uploaded here: .pdf,.jpg,.jpeg,.png\n",
                ((TextView) q(31, 324).findViewById(R.id.tvUploadError)).getText().toString());
        assertEquals(0, ((ViewGroup) q(31, 324).findViewById(R.id.uploadedFilesLayout)).getChildCount());
    }

    @Test
    public void oneInstitutionListsWithoutHeadersAndNoResponsesShowTheEmptyMessage() {
        signIn("casey@example.org", "Password1");
        FormsAndSurveysActivity forms = open(FormsAndSurveysActivity.class,
                intent(FormsAndSurveysActivity.class).putExtra("showPastResponses", true));
        ListView list = forms.findViewById(R.id.messageList);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, forms.findViewById(R.id.instructionalLayout).getVisibility());
        assertEquals("You have not answered any forms or surveys yet.", ((TextView) forms.findViewById(R.id.emptyInstructions)).getText().toString());
        forms.findViewById(R.id.tabUpcoming).performClick();
        // The upcoming tab lists this account's two forms, with no institution header rows, since
        // the account belongs to a single institution.
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(rowText(list, 0).startsWith("Annual Volunteer Feedback | "));
    }

    @Test
    public void anUnknownSurveyOrResponseIsNotFound() {
        signIn("alex@example.org", "Password1");
        // Survey 99 does not exist, and response 1003 belongs to survey 31, not 30; both cases
        // show the not-found alert.
        for (int[] ids : new int[][] {{99, 0}, {30, 1003}}) {
            SurveyActivity screen = survey(ids[0], ids[1]);
            assertEquals("Survey not found.", message(latest()));
            // Confirming the alert finishes the screen.
            latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            assertTrue(screen.isFinishing());
        }
    }
}
