package us.cytador;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import com.google.firebase.FirebaseApp;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import app.data.SessionStore;
import stubserver.StubServer;
import us.cytador.activities.LoginActivity;

/** Starts a fresh stub server per test, points the app at it and runs its tasks in line. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {
    protected StubServer server;

    @Before
    public void startServer() {
        server = StubServer.start(0);
        System.setProperty("cytador.server", "http://127.0.0.1:" + server.port());
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Android starts Firebase through the manifest's FirebaseInitProvider; Robolectric does not.
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
        SessionStore.instance.resetAll(RuntimeEnvironment.getApplication());
        // one-shot notices and links left by an earlier test
        SessionStore.instance.pendingAlertMessage = null;
        SessionStore.instance.pendingDeepLink = null;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Signs in through the login screen's password step; returns the intent it started. */
    protected static Intent signIn(String login, String password) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class);
        LoginActivity screen = open(LoginActivity.class, intent.putExtra("loginUser", login));
        ((EditText) screen.findViewById(R.id.password)).setText(password);
        screen.findViewById(R.id.loginButton).performClick();
        idle();
        return started(screen);
    }

    /** The stub server's live state (its GET /state). */
    protected JsonObject state() throws IOException {
        try (InputStream in = new URL("http://127.0.0.1:" + server.port() + "/state").openStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /** A seeded user's stored record. */
    protected JsonObject user(String login) throws IOException {
        for (var u : state().getAsJsonArray("users")) {
            if (u.getAsJsonObject().get("login").getAsString().equals(login)) {
                return u.getAsJsonObject();
            }
        }
        return null;
    }

    /** The server's stored survey response with the given id (0: the newest). */
    protected JsonObject response(int id) throws IOException {
        JsonObject last = null;
        for (var r : state().getAsJsonArray("responses")) {
            last = r.getAsJsonObject();
            if (last.get("id").getAsInt() == id) return last;
        }
        return id == 0 ? last : null;
    }

    protected static Intent intent(Class<?> screen) {
        return new Intent(RuntimeEnvironment.getApplication(), screen);
    }

    protected static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    protected static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    /** Runs what the main looper has queued, replies of the app's server calls included. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** The activity the given one started last, or null. */
    protected static Intent started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }
}
