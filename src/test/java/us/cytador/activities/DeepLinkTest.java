/*
 * Checks how outside links reach screens: a push tap delivered to the splash screen, an https link
 * matched by the manifest's filter, and the intent that HomeActivity.resolveDeepLink builds for
 * each kind of path. Each test signs in first. Successive started() calls take the recorded
 * intents one by one, and here their order mirrors the screen stack from the top down.
 */
package us.cytador.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import app.data.SessionStore;
import us.cytador.ServerTestBase;

public class DeepLinkTest extends ServerTestBase {
    /**
     * Only the path after this host picks the screen; the host just completes the links.
     */
    private static final String SITE = "https://app.service-portal.example";

    private static void assertStarted(Class<?> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void pushTapOnTheSplashAsksOnTheNextScreenThenOpensItsLink() {
        signIn("alex@example.org", "Password1");
        Intent push = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class)
                .putExtra("hhpopup", "A new shift needs you").putExtra("hhappurl", SITE + "/commitment/6");
        // The tap reaches the splash screen that is already open.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class)).create();
        // newIntent hands the push to the splash screen that was already created, as a tap on a
        // running screen does.
        splash.newIntent(push).start().postCreate(null).resume();
        idle();
        Intent next = started(splash.get());
        assertStarted(HomeActivity.class, next);
        HomeActivity home = open(HomeActivity.class, next);
        // The push text appears on Home as a question, and only confirming it opens the link.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("A new shift needs you", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent details = started(home);
        assertStarted(OpportunityDetailsActivity.class, details);
        // The /commitment/6 path becomes the integer extra commitmentid 6.
        assertEquals(6, details.getIntExtra("commitmentid", 0));
        assertStarted(CommitmentsActivity.class, started(home)); // beneath it, above Home
        assertStarted(HomeActivity.class, started(home));
        open(OpportunityDetailsActivity.class, details);
    }

    @Test
    public void linkFromTheManifestFilterOpensItsScreenFromTheSplash() {
        signIn("alex@example.org", "Password1");
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(SITE + "/opportunity/101/checkin?key=1357&ref=%25zz"));
        // Confirms that the package manager resolves this link to the splash screen through the
        // manifest.
        assertEquals(SplashActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo.name);
        // setClass targets the splash screen explicitly while keeping ACTION_VIEW and the link's
        // data.
        SplashActivity splash = open(SplashActivity.class, link.setClass(RuntimeEnvironment.getApplication(), SplashActivity.class));
        Intent details = started(splash);
        assertStarted(OpportunityDetailsActivity.class, details);
        assertEquals("101", details.getStringExtra("opportunityid"));
        // The query string arrives decoded, so %25zz becomes %zz.
        assertEquals("key=1357&ref=%zz", details.getStringExtra("opportunitycheckinquerystring"));
        assertStarted(FindOpportunitiesActivity.class, started(splash));
        open(OpportunityDetailsActivity.class, details);
    }

    @Test
    public void resolveDeepLinkBranches() {
        signIn("alex@example.org", "Password1");
        HomeActivity home = open(HomeActivity.class, new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
        // Called directly, so each branch is checked without starting any screen.
        Intent ongoing = home.resolveDeepLink(Uri.parse(SITE + "/opportunities/ongoing"));
        assertStarted(FindOpportunitiesActivity.class, ongoing);
        assertTrue(ongoing.getBooleanExtra(FindOpportunitiesActivity.SHOW_ONGOING_EXTRA, false));
        Intent past = home.resolveDeepLink(Uri.parse(SITE + "/commitments/past"));
        assertStarted(CommitmentsActivity.class, past);
        assertTrue(past.getBooleanExtra(CommitmentsActivity.SHOW_PAST_EXTRA, false));
        Intent survey = home.resolveDeepLink(Uri.parse(SITE + "/survey/30"));
        assertStarted(SurveyActivity.class, survey);
        assertEquals(30, survey.getIntExtra("surveyid", 0));
        // A non-numeric id falls back to the list screen.
        Intent opp = home.resolveDeepLink(Uri.parse(SITE + "/opportunity/abc"));
        assertStarted(FindOpportunitiesActivity.class, opp);
        assertFalse(opp.hasExtra("opportunityid"));
        // Non-numeric commitment and survey ids both fall back to the commitments list.
        assertStarted(CommitmentsActivity.class, home.resolveDeepLink(Uri.parse(SITE + "/commitment/abc")));
        assertStarted(CommitmentsActivity.class, home.resolveDeepLink(Uri.parse(SITE + "/survey/abc")));
        // Unknown or missing path, or a required profile still to fill: nothing.
        assertNull(home.resolveDeepLink(Uri.parse(SITE + "/teams/3")));
        assertNull(home.resolveDeepLink(Uri.parse(SITE + "/")));
        // Marking the first institution's profile as required makes even a known path resolve to
        // null.
        SessionStore.instance.getProfile().getInstitutions()[0].profile.status = "required";
        assertNull(home.resolveDeepLink(Uri.parse(SITE + "/commitments")));
    }
}
