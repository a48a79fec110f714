/*
 * Drives the splash, e-mail, password, single sign-on, forgot-password, password-update and logout
 * screens under Robolectric against the stub server that ServerTestBase supplies. Each test checks
 * which activity a step launches, which alert or toast appears, and what ends up in SessionStore
 * and in the server's recorded state. The back-to-back started asserts expect it to hand over an
 * activity's launched intents one at a time, in order. Delayed splash navigation is driven by
 * advancing the paused main looper with later. The static helpers are package-visible so other
 * tests in this package can reuse them.
 */
package us.cytador.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.Switch;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import adapters.NavigationAdapter;
import app.data.SessionStore;
import stubserver.StubServer;
import us.cytador.R;
import us.cytador.ServerTestBase;
import us.cytador.models.HHRequestUser;
import us.cytador.models.ServiceRequest;

/**
 * Each test begins with the state ServerTestBase prepares, so sign-ins and preferences set in one
 * test are not assumed by another.
 */
public class SignInTest extends ServerTestBase {
    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    // ---- helpers shared with SettingsTest

    /** The app's link the stub's single sign-on page returns to, with the token of a new session for sam. */
    static Uri singleSignOnReturn(StubServer server) throws IOException {
        // The login and the redirect are URL-encoded query values, so the stub receives the
        // address and the app's examplesso return link as plain parameters.
        HttpURLConnection sso = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port()
                + "/sso/start?login=sam%40example.org&redirect=examplesso%3A%2F%2Fsaml%2Fv1%2Floggedin").openConnection();
        // Turning off redirects keeps the 3xx reply itself, so its Location header, the app link
        // carrying the token, can be read instead of being followed.
        sso.setInstanceFollowRedirects(false);
        return Uri.parse(sso.getHeaderField("Location"));
    }

    /** Marks the tutorial as seen, so a sign-in goes on past it. */
    static void tutorialSeen() {
        // commit writes synchronously, so the flag is on disk before the next activity reads the
        // default preferences.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("is_first_Time", false).commit();
    }

    static String alert() {
        // getLatestAlertDialog returns the most recent alert, so callers use this only after a
        // step that shows one.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    static String target(Intent intent) {
        // The greedy pattern strips everything up to the last dot, so a short name such as
        // ".activities.HomeActivity" becomes "HomeActivity" and fully qualified names reduce the
        // same way.
        return intent.getComponent().getShortClassName().replaceAll(".*\\.", "");
    }

    static void later(long ms) {
        // Moves the paused main looper's clock forward by ms and runs whatever was posted with a
        // delay up to then, which is how the splash's 2000 ms wait is passed without sleeping.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    // ---- jobs

    @Test
    public void splashWithoutSessionOpensLoginAfterTheDelayUnlessLeftEarly() {
        SplashActivity splash = open(SplashActivity.class, new Intent());
        // Right after opening, nothing has been launched yet, because the splash only navigates
        // once its delay has passed.
        assertNull(started(splash));
        later(2000);
        assertEquals("LoginActivity", target(started(splash)));

        ActivityController<SplashActivity> left = Robolectric.buildActivity(SplashActivity.class).setup();
        // Pausing and stopping before the delay runs out must cancel the pending navigation, so
        // advancing the clock afterwards launches nothing.
        left.pause().stop();
        later(2000);
        assertNull(started(left.get()));
    }

    @Test
    public void splashSignsInWithTheStoredAuthcode() {
        tutorialSeen();
        signIn("alex@example.org", "Password1");
        // With a stored session and the tutorial already seen, the splash goes straight to
        // HomeActivity.
        assertEquals("HomeActivity", target(started(open(SplashActivity.class, new Intent()))));
        SplashActivity linked = open(SplashActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.service-portal.example/commitments")));
        // A VIEW intent for the /commitments link makes the splash launch CommitmentsActivity
        // first and then HomeActivity behind it.
        assertEquals("CommitmentsActivity", target(started(linked)));
        assertEquals("HomeActivity", target(started(linked)));

        signIn("jordan@example.org", "Password1");
        SplashActivity splash = open(SplashActivity.class, new Intent());
        Intent profile = started(splash);
        // This account must complete a profile first: the splash opens SettingsProfileActivity
        // with institutionid 1, then HomeActivity.
        assertEquals("SettingsProfileActivity", target(profile));
        assertEquals(1, profile.getIntExtra("institutionid", 0));
        assertEquals("HomeActivity", target(started(splash)));

        signIn("taylor@example.org", "TempPass1");
        splash = open(SplashActivity.class, new Intent());
        // A temporary password sends the splash to AccountUpdateActivity and shows the
        // expired-password toast.
        assertEquals("AccountUpdateActivity", target(started(splash)));
        assertEquals(app().getString(R.string.err_pwd_expired), ShadowToast.getTextOfLatestToast());

        // Storing "expired" as the user string makes the stub reject the stored authcode, so the
        // splash falls back to LoginActivity and clears the local session.
        SessionStore.instance.saveUserString(app(), "expired");
        splash = open(SplashActivity.class, new Intent());
        assertEquals("LoginActivity", target(started(splash)));
        assertFalse(SessionStore.instance.hasSession());
    }

    @Test
    public void splashOfflineAlertsThenOpensLogin() {
        signIn("alex@example.org", "Password1");
        // A null active network makes the app see itself offline.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        SplashActivity splash = open(SplashActivity.class, new Intent());
        assertEquals(app().getString(R.string.err_network_title), alert());
        // Button -1 is DialogInterface.BUTTON_POSITIVE, which dismisses the network alert and lets
        // the delayed move to login proceed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(-1).performClick();
        later(2000);
        Intent login = started(splash);
        assertEquals("LoginActivity", target(login));
        // The default true in getBooleanExtra makes the assert fail if the extra is missing, so
        // hasNetwork must be sent explicitly as false.
        assertFalse(login.getBooleanExtra("hasNetwork", true));
    }

    @Test
    public void emailStepOpensThePasswordStepOrSingleSignOn() {
        LoginActivity login = open(LoginActivity.class, new Intent());
        // Pressing the button with an empty address shows an alert and launches nothing.
        login.findViewById(R.id.loginButton).performClick();
        assertEquals(app().getString(R.string.login_error_message_missing_username), alert());

        type(login, R.id.username, "alex@example.org");
        login.findViewById(R.id.loginButton).performClick();
        idle();
        // A password account goes on to the password step, which receives the address as
        // loginUser.
        assertEquals("alex@example.org", started(login).getStringExtra("loginUser"));

        type(login, R.id.username, "sam@example.org");
        login.findViewById(R.id.loginButton).performClick();
        idle();
        // A single sign-on account is instead sent to the browser: a VIEW intent to the stub's
        // /sso/start page, with the app's return link as the redirect parameter.
        Intent browser = started(login);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString().startsWith("http://127.0.0.1:" + server.port() + "/sso/start"));
        assertEquals("examplesso://saml/v1/loggedin", browser.getData().getQueryParameter("redirect"));
    }

    @Test
    public void passwordStepSignsInAndStoresTheSession() {
        Intent next = signIn("alex@example.org", "Password1");
        // The first sign-in while the tutorial is unseen opens TutorialActivity marked fromLogin;
        // the same sign-in again opens HomeActivity, which means finishing that first sign-in
        // marked the tutorial as seen.
        assertEquals("TutorialActivity", target(next));
        assertTrue(next.getBooleanExtra("fromLogin", false));
        assertEquals("alex@example.org", SessionStore.instance.getProfile().login);
        assertEquals("HomeActivity", target(signIn("alex@example.org", "Password1")));

        Intent profile = signIn("jordan@example.org", "Password1");
        assertEquals("SettingsProfileActivity", target(profile));
        // A required profile is opened with return set to "home" so it continues to the home
        // screen afterwards.
        assertEquals("home", profile.getStringExtra("return"));

        Intent update = signIn("taylor@example.org", "TempPass1");
        assertEquals("AccountUpdateActivity", target(update));
        // The temporary password travels on as tempPwd so the update screen can send it as the
        // current password.
        assertEquals("TempPass1", update.getStringExtra("tempPwd"));
    }

    @Test
    public void passwordStepRejectsAWrongOrEmptyPassword() {
        // signIn gives back null when nothing was launched; a wrong password shows the server's
        // message and leaves no session.
        assertNull(signIn("alex@example.org", "Wrong1234"));
        assertEquals("The e-mail address or password you entered is incorrect.", alert());
        assertFalse(SessionStore.instance.hasSession());
        assertNull(signIn("alex@example.org", ""));
        assertEquals(app().getString(R.string.login_error_message_missing_password), alert());
    }

    @Test
    public void credentialsLoginLeavesTheStoredAuthcodeOut() {
        // A stale authcode is stored first, to prove a login made with credentials does not attach
        // it.
        SessionStore.instance.saveUserString(app(), "expired");
        ServiceRequest request = new ServiceRequest();
        request.user = new HHRequestUser();
        request.user.login = "alex@example.org";
        request.user.password = "Password1";
        // The reply's request.session object shows what the request sent, and it must have no
        // authcode key.
        JsonObject reply = JsonParser.parseString(request.performServiceRequest("user-login", app())).getAsJsonObject();
        assertFalse(reply.getAsJsonObject("request").getAsJsonObject("session").has("authcode"));
        // A login request with no user must come back with error code -1.
        reply = JsonParser.parseString(new ServiceRequest().performServiceRequest("user-login", app())).getAsJsonObject();
        assertEquals(-1, reply.getAsJsonObject("error").get("code").getAsInt());
    }

    @Test
    public void singleSignOnReturnSignsInWithTheToken() throws IOException {
        tutorialSeen();
        Uri back = singleSignOnReturn(server);
        // Opening the login screen with the returned link as a VIEW intent completes the sign-on
        // and, with the tutorial seen, lands on HomeActivity.
        LoginActivity login = open(LoginActivity.class, new Intent(Intent.ACTION_VIEW, back));
        assertEquals("HomeActivity", target(started(login)));
        assertTrue(SessionStore.instance.getSession().isSingleSignOn());
        // The token from the return link is what gets stored as the session's user string.
        assertEquals(back.getQueryParameter("token"), SessionStore.instance.getUserString(app()));

        // The loggedout return link means the single sign-on failed, which is reported with a
        // toast.
        open(LoginActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("examplesso://saml/v1/loggedout")));
        assertEquals(app().getString(R.string.login_error_message_failed_singlesignon), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void forgotPasswordSendsTheResetAndLoginShowsTheNotice() throws IOException {
        ForgotPwdActivity empty = open(ForgotPwdActivity.class, new Intent());
        empty.findViewById(R.id.btn_submit).performClick();
        // Submitting without an address shows the need_username alert.
        assertEquals(app().getString(R.string.need_username), alert());

        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class,
                new Intent().putExtra("loginUser", "jordan@example.org")).setup();
        login.get().findViewById(R.id.btnForgotUser).performClick();
        ForgotPwdActivity forgot = open(ForgotPwdActivity.class, started(login.get()));
        ((Switch) forgot.findViewById(R.id.sms_switch)).setChecked(true);
        forgot.findViewById(R.id.btn_submit).performClick();
        idle();
        assertTrue(forgot.isFinishing());
        JsonObject jordan = user("jordan@example.org");
        assertEquals("sms", jordan.getAsJsonObject("lastreset").get("via").getAsString());
        // Pausing and resuming the login screen after the reset makes it show an alert.
        login.pause().resume();
        idle();
        assertEquals(app().getString(R.string.theme_background_color), alert());

        // The temporary password leads to the password update, which the required profile waits for.
        AccountUpdateActivity update = open(AccountUpdateActivity.class, signIn("jordan@example.org", jordan.get("temppassword").getAsString()));
        assertFalse(update.isFinishing());
        type(update, R.id.txtNewPwd, "Fresh2024");
        type(update, R.id.txtPwdAgain, "Fresh2024");
        update.findViewById(R.id.btnSubmit).performClick();
        idle();
        // After the new password is accepted, the required profile follows before anything else,
        // and the server now holds the new password.
        assertEquals("SettingsProfileActivity", target(started(update)));
        assertEquals("Fresh2024", user("jordan@example.org").get("password").getAsString());
    }

    @Test
    public void temporaryPasswordIsReplacedAndSignsInAgain() throws IOException {
        tutorialSeen();
        AccountUpdateActivity update = open(AccountUpdateActivity.class, signIn("taylor@example.org", "TempPass1"));
        type(update, R.id.txtNewPwd, "Fresh2024");
        type(update, R.id.txtPwdAgain, "Fresh2024");
        update.findViewById(R.id.btnSubmit).performClick();
        idle();
        // With the tutorial seen and no profile required, a replaced temporary password leads
        // straight to HomeActivity and the session stops being temporary.
        assertEquals("HomeActivity", target(started(update)));
        assertEquals("Fresh2024", user("taylor@example.org").get("password").getAsString());
        assertFalse(SessionStore.instance.getSession().isTemporary());
    }

    @Test
    public void passwordRulesAreCheckedBeforeSending() throws IOException {
        signIn("alex@example.org", "Password1");
        // fromSettings with resetPwd opens the update screen in the mode that also asks for the
        // current password.
        AccountUpdateActivity update = open(AccountUpdateActivity.class,
                new Intent().putExtra("fromSettings", true).putExtra("resetPwd", true));
        // Each row holds the current, new and repeated password and the alert expected; the first
        // five are caught in the app, and the last is refused by the server because the current
        // password is wrong.
        String[][] cases = {
                {"", "Password2", "Password2", app().getString(R.string.msg_error_cur_pwd)},
                {"Password1", "", "", app().getString(R.string.pwd_required)},
                {"Password1", "Pass2", "Pass2", app().getString(R.string.pwd_length)},
                {"Password1", "password", "password", app().getString(R.string.pwd_complexity)},
                {"Password1", "Password2", "Password3", app().getString(R.string.msg_error_pwd_dont_match)},
                {"Wrong1234", "Password2", "Password2", "Your current password is incorrect."}};
        for (String[] c : cases) {
            type(update, R.id.txtCurrentPwd, c[0]);
            type(update, R.id.txtNewPwd, c[1]);
            type(update, R.id.txtPwdAgain, c[2]);
            update.findViewById(R.id.btnSubmit).performClick();
            idle();
            assertEquals(c[3], alert());
        }
        // None of the rows may change the stored password, so it is still Password1 afterwards.
        assertEquals("Password1", user("alex@example.org").get("password").getAsString());
    }

    @Test
    public void logoutEndsTheSessionAndAnExpiredSessionLogsOutLocally() throws IOException {
        tutorialSeen();
        signIn("alex@example.org", "Password1");
        SettingsActivity settings = open(SettingsActivity.class, new Intent());
        ListView menu = settings.findViewById(R.id.menu_list);
        NavigationAdapter nav = (NavigationAdapter) menu.getAdapter();
        int row = 0;
        // Finds the menu row whose key is "logout", so the test does not depend on where that row
        // sits in the menu.
        while (!nav.getItemKey(row).equals("logout")) {
            row++;
        }
        // The row index doubles as the item id for the click.
        menu.performItemClick(null, row, row);
        idle();
        Intent login = started(settings);
        assertEquals("LoginActivity", target(login));
        // FLAG_ACTIVITY_CLEAR_TASK must be set so the login screen replaces the whole signed-in
        // task.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertFalse(SessionStore.instance.hasSession());
        // Logging out must also end the session on the server, leaving its sessions object empty.
        assertEquals(0, state().getAsJsonObject("sessions").size());
        assertEquals(app().getString(R.string.logged_out), ShadowToast.getTextOfLatestToast());

        signIn("alex@example.org", "Password1");
        settings = open(SettingsActivity.class, new Intent());
        // Expiring the stored authcode makes the next server call from settings fail.
        SessionStore.instance.saveUserString(app(), "expired");
        ((Switch) settings.findViewById(R.id.ntSwitchEmail)).toggle();
        idle();
        assertEquals("LoginActivity", target(started(settings)));
        assertFalse(SessionStore.instance.hasSession());
        // Because the call was rejected, the server's email notification value stays at 1.
        assertEquals(1, user("alex@example.org").getAsJsonObject("notifications").get("email").getAsInt());
    }
}
