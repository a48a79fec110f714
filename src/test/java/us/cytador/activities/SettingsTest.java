/*
 * Robolectric tests for the settings screens: notification switches, phone change through a
 * country picker, password reset, and volunteer-profile surveys, including a profile that an
 * institution requires. Each test signs in, opens SettingsActivity or a screen it launches, and
 * drives it through views and dialogs. Results are checked against the server's stored user and
 * response JSON, SessionStore, and the alerts shown on return. Shared helpers from SignInTest
 * (app, alert, target) and the local question/pickItem helpers locate survey rows and choose list
 * items by label. The @Before step marks the tutorial as seen before each test.
 */
package us.cytador.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static us.cytador.activities.SignInTest.app;
import static us.cytador.activities.SignInTest.alert;
import static us.cytador.activities.SignInTest.target;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.Arrays;

import app.data.SessionStore;
import us.cytador.R;
import us.cytador.ServerTestBase;
import us.cytador.models.HHPhoneNumber;
import us.cytador.views.HHPhoneNumberInput;

public class SettingsTest extends ServerTestBase {
    @Before
    public void skipTutorial() {
        // Without this, a tutorial could take the place of the screens that the tests open.
        SignInTest.tutorialSeen();
    }

    /** The view of the survey's question at this position (headers and content count). */
    static View question(SettingsProfileActivity screen, int index) {
        // Indexes count every child of the questions container, headers included, so question 3
        // need not be the third question.
        return ((ViewGroup) screen.findViewById(R.id.setupProfileSurvey2).findViewById(R.id.questions)).getChildAt(index);
    }

    JsonObject latestResponse() throws IOException {
        // Assumes at least one response exists and that the newest one is the last element.
        JsonArray all = state().getAsJsonArray("responses");
        return all.get(all.size() - 1).getAsJsonObject();
    }

    static void pickItem(String label) {
        ShadowAlertDialog picker = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // The label must appear among the dialog's items. The item is chosen by its text, so
        // reordering the list does not break callers.
        picker.clickOnItem(Arrays.asList(picker.getItems()).indexOf(label));
        idle();
    }

    @Test
    public void notificationSwitchesAreKeptByTheServer() throws IOException {
        signIn("alex@example.org", "Password1");
        SettingsActivity settings = open(SettingsActivity.class, new Intent());
        assertEquals("alex@example.org", ((TextView) settings.findViewById(R.id.setup_email_value)).getText().toString());
        assertEquals("5125550101", ((TextView) settings.findViewById(R.id.setup_phone_value)).getText().toString());
        ((Switch) settings.findViewById(R.id.ntSwitchEmail)).setChecked(false);
        ((Switch) settings.findViewById(R.id.ntSwitchSMS)).setChecked(false);
        idle();
        // Both switches are cleared before idle, so the server ends with both flags at 0. The SMS
        // switch is stored under "push".
        JsonObject notes = user("alex@example.org").getAsJsonObject("notifications");
        assertEquals(0, notes.get("email").getAsInt());
        assertEquals(0, notes.get("push").getAsInt());
        assertFalse(SessionStore.instance.getProfile().isEmailNotificationOn());

        // Signing in again loads the profile fresh, so the unchecked switches prove the values
        // came back from the server.
        signIn("alex@example.org", "Password1");
        settings = open(SettingsActivity.class, new Intent());
        assertFalse(((Switch) settings.findViewById(R.id.ntSwitchEmail)).isChecked());
        assertFalse(((Switch) settings.findViewById(R.id.ntSwitchSMS)).isChecked());
    }

    @Test
    public void phoneNumberChangesThroughTheCountryPicker() throws Exception {
        signIn("alex@example.org", "Password1");
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        settings.get().findViewById(R.id.setup_change_phone).performClick();
        Intent intent = shadowOf(settings.get()).getNextStartedActivity();
        // The phone-change row starts AccountUpdateActivity with changePhoneNum set, and that
        // intent is then opened directly.
        assertTrue(intent.getBooleanExtra("changePhoneNum", false));
        AccountUpdateActivity update = open(AccountUpdateActivity.class, intent);
        HHPhoneNumberInput phone = update.findViewById(R.id.phoneNumberInput);
        update.findViewById(R.id.hhCountryHeader).performClick();
        pickItem("Canada (1)");
        assertEquals("CA", ((TextView) update.findViewById(R.id.lblPhoneCountry)).getText().toString());
        ImageView flag = update.findViewById(R.id.imgFlag);
        // The flag image loads off the main thread. This polls up to 100 times, 50 ms apart (about
        // 5 s), idling between tries until a drawable appears.
        for (int i = 0; i < 100 && flag.getDrawable() == null; i++) {
            Thread.sleep(50);
            idle();
        }
        assertNotNull(flag.getDrawable());

        type(update, R.id.txtCurrentPwd, "Password1");
        type(update, R.id.txtNumber, "");
        update.findViewById(R.id.btnSubmit).performClick();
        // An empty number fails with the phone error even though the current password is filled
        // in.
        assertEquals(app().getString(R.string.msg_error_phone), alert());
        HHPhoneNumber noCountry = new HHPhoneNumber();
        noCountry.number = "4165550199";
        noCountry.country = "";
        // Setting the value with an empty country leaves the number itself valid, so the
        // country-code error appears instead.
        phone.setPhoneNumber(noCountry);
        update.findViewById(R.id.btnSubmit).performClick();
        assertEquals(app().getString(R.string.msg_error_phone_code), alert());

        update.findViewById(R.id.hhCountryHeader).performClick();
        pickItem("Canada (1)");
        // After Canada is picked again, the same number passes and the update finishes the screen.
        update.findViewById(R.id.btnSubmit).performClick();
        idle();
        assertTrue(update.isFinishing());
        JsonObject stored = user("alex@example.org").getAsJsonObject("phone");
        assertEquals("4165550199", stored.get("number").getAsString());
        assertEquals("CA", stored.get("country").getAsString());
        // The success alert shows only when settings resumes, after the update screen has closed.
        settings.pause().resume();
        idle();
        assertEquals(app().getString(R.string.phone_details_change_successful), alert());
        assertEquals("4165550199", ((TextView) settings.get().findViewById(R.id.setup_phone_value)).getText().toString());
    }

    @Test
    public void passwordResetFromSettingsAndHiddenForSingleSignOn() throws IOException {
        signIn("alex@example.org", "Password1");
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        settings.get().findViewById(R.id.setup_reset_pwd).performClick();
        Intent intent = shadowOf(settings.get()).getNextStartedActivity();
        assertTrue(intent.getBooleanExtra("resetPwd", false));
        AccountUpdateActivity update = open(AccountUpdateActivity.class, intent);
        // In reset-password mode the phone input is hidden.
        assertEquals(View.GONE, update.findViewById(R.id.phoneNumberInput).getVisibility());
        type(update, R.id.txtCurrentPwd, "Password1");
        type(update, R.id.txtNewPwd, "Password2");
        type(update, R.id.txtPwdAgain, "Password2");
        update.findViewById(R.id.btnSubmit).performClick();
        idle();
        assertTrue(update.isFinishing());
        // The server's user record now holds the new password.
        assertEquals("Password2", user("alex@example.org").get("password").getAsString());
        settings.pause().resume();
        idle();
        assertEquals(app().getString(R.string.msg_updated), alert());

        // Signing in through the single sign-on return URI replaces the password session, and the
        // settings screen opened next reflects that login.
        open(LoginActivity.class, new Intent(Intent.ACTION_VIEW, SignInTest.singleSignOnReturn(server)));
        SettingsActivity sso = open(SettingsActivity.class, new Intent());
        assertEquals(View.GONE, sso.findViewById(R.id.setup_reset_pwd).getVisibility());
        assertEquals(View.GONE, sso.findViewById(R.id.sectionSecurity).getVisibility());
        // Under single sign-on, the password controls are hidden and the profile header names the
        // institution.
        assertEquals("Edit Northside Profile", ((TextView) sso.findViewById(R.id.setupProfileInstName)).getText().toString());
    }

    @Test
    public void volunteerProfileShowsTheServersErrorsThenSaves() throws IOException {
        signIn("alex@example.org", "Password1");
        // Clears valid on the third institution. Only two rows are listed afterwards, and the
        // second row opens institution 2.
        SessionStore.instance.getProfile().getInstitutions()[2].valid = null; // received without the flag
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        LinearLayout rows = settings.get().findViewById(R.id.setupProfileInstLayout);
        assertEquals(2, rows.getChildCount());
        rows.getChildAt(1).performClick();
        Intent intent = shadowOf(settings.get()).getNextStartedActivity();
        assertEquals(2, intent.getIntExtra("institutionid", 0));
        SettingsProfileActivity profile = open(SettingsProfileActivity.class, intent);
        // This institution has no saved profile yet, so the editor opens in create mode.
        assertEquals("Create Profile", ((TextView) profile.findViewById(R.id.setupProfileEdit2Header)).getText().toString());

        profile.findViewById(R.id.setupProfileSubmitBtn).performClick();
        idle();
        // The first submit returns the server's errors: a general alert and a message under
        // question 0.
        assertEquals("Please correct the following error", alert());
        TextView error = question(profile, 0).findViewById(R.id.tvError);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals("This question is required.", error.getText().toString());

        ((EditText) question(profile, 0).findViewById(R.id.editText)).setText("Lex");
        question(profile, 3).findViewById(R.id.timePickerLayout).performClick();
        idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 7:30 picked here is sent as a value ending in " 07:30:00" for question 204.
        time.updateTime(7, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        profile.findViewById(R.id.setupProfileSubmitBtn).performClick();
        idle();
        assertTrue(profile.isFinishing());
        JsonObject saved = latestResponse();
        // Question 0 and question 3 map to survey question ids 201 and 204 in survey 20.
        assertEquals(20, saved.get("survey").getAsInt());
        assertEquals("Lex", saved.getAsJsonObject("questions").get("201").getAsString());
        assertTrue(saved.getAsJsonObject("questions").get("204").getAsString().endsWith(" 07:30:00"));
        settings.pause().resume();
        idle();
        assertEquals("Your volunteer profile has been updated.", alert());
    }

    @Test
    public void requiredProfileRedirectsUntilSaved() throws IOException {
        // The returned intent is reused below to open the required profile directly.
        Intent intent = signIn("jordan@example.org", "Password1");
        SettingsActivity settings = open(SettingsActivity.class, new Intent());
        Intent redirect = started(settings);
        assertEquals("SettingsProfileActivity", target(redirect));
        assertEquals("home", redirect.getStringExtra("return"));
        // While a required profile is unsaved, settings redirects to the profile with return
        // "home" and closes itself.
        assertTrue(settings.isFinishing());
        HomeActivity home = open(HomeActivity.class, new Intent());
        assertEquals("SettingsProfileActivity", target(started(home)));
        // Home also redirects, but stays open.
        assertFalse(home.isFinishing());

        SettingsProfileActivity profile = open(SettingsProfileActivity.class, intent);
        ((EditText) question(profile, 2).findViewById(R.id.editText)).setText("Pat Lee");
        question(profile, 3).performClick();
        // The "Medium" label is stored as "M" in the response.
        pickItem("Medium");
        question(profile, 5).findViewById(R.id.datePickerLayout).performClick();
        idle();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so 4 is May, and the saved answer starts with
        // "1990-05-17 ".
        date.updateDate(1990, 4, 17);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        profile.findViewById(R.id.setupProfileSubmitBtn).performClick();
        idle();
        assertEquals("HomeActivity", target(started(profile)));
        // Once the response is saved, no institution is required any more and the profile hands
        // off to HomeActivity.
        assertNull(SessionStore.instance.getRequiredInstitution());
        JsonObject answers = latestResponse().getAsJsonObject("questions");
        assertEquals("M", answers.get("104").getAsString());
        assertTrue(answers.get("106").getAsString().startsWith("1990-05-17 "));
    }

    @Test
    public void institutionWithoutProfileSurveyShowsNotFound() {
        signIn("alex@example.org", "Password1");
        SettingsProfileActivity profile = open(SettingsProfileActivity.class, new Intent().putExtra("institutionid", 3));
        // Institution 3 has no profile survey, so the screen shows a "Not Found" alert instead of
        // questions.
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Not Found", dialog.getTitle().toString());
        // Confirming the alert closes the profile screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(profile.isFinishing());
    }
}
