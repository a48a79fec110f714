/*
 * Robolectric tests that drive the signed-in home shell: the home tiles, the drawer, switching
 * institution, the tutorial, the About and Privacy screens, and the push-token path, all against
 * the server that ServerTestBase sets up. Each test signs in first, so the screens read the
 * profile, institutions and goals held in the SessionStore.instance singleton. One test changes
 * that shared profile in place and rebuilds the drawer from it. The helpers read views directly:
 * follow checks the route of the last launch and opens it, tile finds a home tile by its title,
 * and rows reads the drawer titles in order.
 */
package us.cytador.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import app.commitment.GoalRequirementsDialog;
import app.data.SessionStore;
import us.cytador.R;
import us.cytador.ServerTestBase;
import us.cytador.gcm.HHFirebaseInstanceIdService;
import us.cytador.models.HHGoal;
import us.cytador.models.Institution;
import us.cytador.models.UserProfile;

public class HomeShellTest extends ServerTestBase {
    /** Asserts the next screen `from` started and opens it. */
    private static Activity follow(Activity from, Class<? extends Activity> type) {
        // The component class is compared before the screen is opened, so a tap that routes to the
        // wrong screen fails here rather than later inside that screen.
        Intent next = started(from);
        assertEquals(type.getName(), next.getComponent().getClassName());
        return open(type, next);
    }

    /**
     * Only direct children of scrollLayout are scanned. Children without a menu-button title view,
     * such as the banner at index 0, are skipped. The result is null when no tile reads exactly
     * the title, which the switch test uses to prove a tile is gone.
     */
    private static View tile(HomeActivity home, String title) {
        LinearLayout tiles = home.findViewById(R.id.scrollLayout);
        for (int i = 0; i < tiles.getChildCount(); i++) {
            TextView t = tiles.getChildAt(i).findViewById(R.id.textview_menu_button_title);
            if (t != null && title.contentEquals(t.getText())) return tiles.getChildAt(i);
        }
        return null;
    }

    /**
     * Each row is built through the adapter with no recycled view and read in position order, so
     * list assertions on the result check the order of the rows as well as their presence.
     */
    private static List<String> rows(DrawerBaseActivity screen) {
        ListView menu = screen.findViewById(R.id.menu_list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            titles.add(((TextView) menu.getAdapter().getView(i, null, menu).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    @Test
    public void homeTilesOfTheInstitutionOpenTheirScreens() {
        signIn("alex@example.org", "Password1");
        HomeActivity home = open(HomeActivity.class, intent(HomeActivity.class));
        assertNotNull(((ImageView) home.findViewById(R.id.top_logo)).getDrawable());
        // The badge bubble on the My Commitments tile must be visible for this signed-in user.
        assertEquals(View.VISIBLE, tile(home, "My Commitments").findViewById(R.id.textview_menu_button_bubble).getVisibility());
        // Each pair holds a tile title and the screen it must open. Two tiles lead to
        // FindOpportunitiesActivity and differ only by the ongoing extra checked below.
        Object[][] menu = {{"Find Opportunities", FindOpportunitiesActivity.class}, {"Ongoing Opportunities", FindOpportunitiesActivity.class},
                {"My Commitments", CommitmentsActivity.class}, {"Forms and Surveys", FormsAndSurveysActivity.class},
                {"Personal Stats", StatsOverviewActivity.class}, {"Team Impact", TeamImpactOverviewActivity.class},
                {"Add Past Commitment", AddPastCommitmentActivity.class}, {"Request VTO", EditVTORequestActivity.class},
                {"About Riverside", AboutActivity.class}, {"Volunteer Profile", SettingsProfileActivity.class}};
        for (Object[] m : menu) {
            tile(home, (String) m[0]).performClick();
            // Every tap is made on the same home instance, so started(home) in follow reads the
            // launch that this tap caused.
            Activity screen = follow(home, (Class<? extends Activity>) m[1]);
            if (m[0].equals("Ongoing Opportunities")) assertTrue(screen.getIntent().getBooleanExtra(FindOpportunitiesActivity.SHOW_ONGOING_EXTRA, false));
            // getIntExtra defaults to 0, so a missing institutionid extra fails just as a wrong
            // one would.
            if (m[1] == SettingsProfileActivity.class) assertEquals(1, screen.getIntent().getIntExtra("institutionid", 0));
        }
        LinearLayout tiles = home.findViewById(R.id.scrollLayout);
        // The banner lives in the first child of the tile column. Tapping it launches its link as
        // intent data rather than opening an app screen.
        ImageView banner = tiles.getChildAt(0).findViewById(R.id.contentview_imageview_banner);
        assertNotNull(banner.getDrawable());
        banner.performClick();
        assertEquals("https://riverside.example/volunteer-week", started(home).getDataString());
        ((TextView) home.findViewById(R.id.textview_home_opps_recent_link)).performClick();
        assertTrue(follow(home, CommitmentsActivity.class).getIntent().getBooleanExtra(CommitmentsActivity.SHOW_PAST_EXTRA, false));
        ((LinearLayout) home.findViewById(R.id.linearlayout_home_opps_upcoming)).getChildAt(0).performClick();
        assertNotNull(follow(home, OpportunityDetailsActivity.class).getIntent().getStringExtra("opportunityid"));
        ListView surveys = home.findViewById(R.id.contentview_listview_surveys);
        assertEquals(1, surveys.getAdapter().getCount()); // only the featured survey of Riverside
        surveys.performItemClick(surveys.getAdapter().getView(0, null, surveys), 0, 0);
        assertEquals(30, follow(home, SurveyActivity.class).getIntent().getIntExtra("surveyid", 0));
        assertEquals("16 hours", ((TextView) home.findViewById(R.id.contentview_textview_vto_balance)).getText().toString());
        ((View) home.findViewById(R.id.view_goal_chart_title).getParent().getParent().getParent()).performClick();
        // Lets the goal request finish, so the sheet it opens is the latest dialog.
        idle();
        GoalRequirementsDialog sheet = (GoalRequirementsDialog) ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing()); // the goal's requirements from "goal-award-get"
        HHGoal goal = SessionStore.instance.getGoals()[0];
        sheet.showGoal(goal); // the same sheet shows a goal again: its tiers replace the earlier ones
        // If tiers from the first showing were kept, the child count would exceed the goal's tier
        // count.
        assertEquals(goal.tiers.length, ((LinearLayout) sheet.findViewById(R.id.goalrequirements_tiers_layout)).getChildCount());
    }

    @Test
    public void drawerRowsOpenTheirScreensThroughHomeAndSwitchingInstitutionChangesTheShell() {
        signIn("alex@example.org", "Password1");
        // The controller is kept so that ctl.newIntent can hand each routed intent back to this
        // same home instance.
        ActivityController<HomeActivity> ctl = Robolectric.buildActivity(HomeActivity.class, intent(HomeActivity.class)).setup();
        HomeActivity home = ctl.get();
        idle();
        assertNotNull(((ImageView) home.findViewById(R.id.menu_bg_image)).getDrawable());
        assertEquals(List.of("Home", "Find Opportunities", "My Commitments", "Forms and Surveys", "My Stats", "Team Impact", "Request VTO",
                "Add Past Commitment", "Tutorial", "About Riverside", "Settings", "Privacy Policy", "Sign out"), rows(home));
        // The entries follow drawer row positions. Position 0 (Home) is null because the loop
        // starts at 1, and Sign out lies past the end of the array, so it is never tapped.
        Class<?>[] screens = {null, FindOpportunitiesActivity.class, CommitmentsActivity.class, FormsAndSurveysActivity.class,
                StatsOverviewActivity.class, TeamImpactOverviewActivity.class, EditVTORequestActivity.class, AddPastCommitmentActivity.class,
                TutorialActivity.class, AboutActivity.class, SettingsActivity.class, PrivacyActivity.class};
        ListView menu = home.findViewById(R.id.menu_list);
        for (int i = 1; i < screens.length; i++) {
            // No view is needed: the list's item listener gets position i and id i.
            menu.performItemClick(null, i, i);
            Intent route = started(home);
            // Every drawer row first relaunches HomeActivity. Only after that intent is delivered
            // through newIntent does home start the target screen, which follow then checks.
            assertEquals(HomeActivity.class.getName(), route.getComponent().getClassName());
            ctl.newIntent(route);
            follow(home, (Class<? extends Activity>) screens[i]);
        }
        menu.performItemClick(null, 0, 0);
        assertEquals(HomeActivity.class.getName(), started(home).getComponent().getClassName());

        // Switch institution: the picker lists the valid institutions; the header, drawer and tiles follow the choice.
        TextView name = home.findViewById(R.id.institution_name_text);
        name.performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // The profile holds three institutions, yet the picker lists two, so an institution that
        // is not valid is left out.
        assertEquals(2, shadowOf(picker).getItems().length);
        shadowOf(picker).clickOnItem(1);
        idle();
        // startsWith is used because the header may show more text after the institution name.
        assertTrue(name.getText().toString().startsWith("Northside Volunteers Alliance"));
        assertTrue(rows(home).contains("About Northside"));
        assertTrue(rows(home).contains("Personal VTO"));
        // Under Northside the search tile reads Find Projects instead, but it still routes to
        // FindOpportunitiesActivity.
        assertNull(tile(home, "Find Opportunities"));
        tile(home, "Find Projects").performClick();
        follow(home, FindOpportunitiesActivity.class);
    }

    @Test
    public void drawerRowsFollowTheInstitutionRules() {
        signIn("alex@example.org", "Password1");
        HomeActivity home = open(HomeActivity.class, intent(HomeActivity.class));
        // These are the live session objects, so the changes below take effect at the next
        // refreshMenu with no new sign-in.
        UserProfile profile = SessionStore.instance.getProfile();
        Institution[] insts = profile.getInstitutions(); // Riverside (current), Northside, and an invalid one
        // With surveys set to 0, Forms and Surveys drops out of the drawer.
        profile.options.surveys = 0;
        insts[0].vto = null;
        insts[0].nopastcommits = 1;
        home.refreshMenu(); // Northside still has VTO and past commitments
        // Riverside now lacks VTO, but Northside still has it, so the row stays under the label
        // Personal VTO instead of Request VTO. Add Past Commitment stays for the same reason.
        assertEquals(List.of("Home", "Find Opportunities", "My Commitments", "My Stats", "Team Impact", "Personal VTO",
                "Add Past Commitment", "Tutorial", "About Riverside", "Settings", "Privacy Policy", "Sign out"), rows(home));
        insts[1].vto = null;
        insts[1].nopastcommits = 1;
        home.refreshMenu();
        // Once neither institution offers VTO or past commitments, both rows are gone.
        assertEquals(List.of("Home", "Find Opportunities", "My Commitments", "My Stats", "Team Impact", "Tutorial", "About Riverside",
                "Settings", "Privacy Policy", "Sign out"), rows(home));
        insts[0].valid = 0;
        insts[1].valid = 0; // no valid institution: no impact row and the default about title
        // refreshMenu is not called here. A fresh HomeActivity builds its drawer from the changed
        // profile, which drops Team Impact and falls back to the default about label.
        assertEquals(List.of("Home", "Find Opportunities", "My Commitments", "My Stats", "Tutorial", home.getString(R.string.label_about),
                "Settings", "Privacy Policy", "Sign out"), rows(open(HomeActivity.class, intent(HomeActivity.class))));
    }

    @Test
    public void tutorialPagesLeaveToHomeAfterFirstLoginElseBack() {
        // The intent returned by signIn is the first-login launch, and it opens the tutorial.
        Intent first = signIn("alex@example.org", "Password1");
        TutorialActivity tutorial = open(TutorialActivity.class, first);
        assertEquals(3, ((ViewPager) tutorial.findViewById(R.id.tutorialPager)).getAdapter().getCount());
        tutorial.findViewById(R.id.btnTutorialDone).performClick();
        Intent home = started(tutorial);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // The flags are masked so that other flags don't matter. Both NEW_TASK and CLEAR_TASK must
        // be set, which replaces the task so Back cannot return to the tutorial.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, home.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));

        // Opened from a plain intent, not a first login, Done only finishes the tutorial and
        // launches nothing.
        TutorialActivity again = open(TutorialActivity.class, intent(TutorialActivity.class));
        again.findViewById(R.id.btnTutorialDone).performClick();
        assertTrue(again.isFinishing());
        assertNull(started(again));
    }

    @Test
    public void aboutShowsTheInstitutionOrTheDefaultsAndPrivacyLoadsThePolicy() {
        // This screen is opened before any sign-in, so it shows the default message and version.
        AboutActivity defaults = open(AboutActivity.class, intent(AboutActivity.class));
        assertTrue(((TextView) defaults.findViewById(R.id.txtMessage)).getText().toString().contains("volunteer opportunities"));
        assertEquals("version 8.7", text(defaults, R.id.txtVersion));
        signIn("alex@example.org", "Password1");
        AboutActivity about = open(AboutActivity.class, intent(AboutActivity.class));
        assertEquals("About Riverside", ((TextView) about.findViewById(R.id.txtTitle)).getText().toString());
        assertTrue(((TextView) about.findViewById(R.id.txtMessage)).getText().toString().startsWith("Riverside Community Partners connects"));
        PrivacyActivity privacy = open(PrivacyActivity.class, intent(PrivacyActivity.class));
        // The privacy screen loads the policy URL into its WebView, and the shadow records the
        // last URL loaded.
        assertEquals("https://app.service-portal.example/privacy-policy.txt",
                shadowOf((android.webkit.WebView) privacy.findViewById(R.id.webLegal)).getLastLoadedUrl());
    }

    @Test
    public void refreshedPushTokenAsksForNotificationsAndEndsOnFirebaseFailureWithoutBreakingSignIn() throws Exception {
        signIn("alex@example.org", "Password1");
        // Creates the messaging service and feeds it a new token while a session exists.
        Robolectric.setupService(HHFirebaseInstanceIdService.class).onNewToken("refreshed");
        HomeActivity home = open(HomeActivity.class, intent(HomeActivity.class));
        ShadowActivity.PermissionsRequest ask = shadowOf(home).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, ask.requestedPermissions[0]);
        shadowOf(home).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The permission result callback is invoked directly with a granted result for the
        // requested permission.
        home.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        // Firebase has no instance-id service here: wait until its token request has failed, then run the app's listener.
        Task<String> token = FirebaseMessaging.getInstance().getToken();
        // Polls for up to about 10 seconds (100 tries of 100 ms) until the token task completes.
        // idle then runs the listeners that were posted to the main looper.
        for (int i = 0; i < 100 && !token.isComplete(); i++) Thread.sleep(100);
        idle();
        assertFalse(token.isSuccessful());
        // After the failure the refresh flag is false and no token is stored, yet the session
        // remains.
        assertFalse(SessionStore.instance.fcmDeviceTokenNeedsRefresh);
        assertNull(SessionStore.instance.firebaseToken);
        assertTrue(SessionStore.instance.hasSession());
        // The first user in the server's state must still have an empty push token.
        JsonObject alex = state().getAsJsonArray("users").get(0).getAsJsonObject();
        assertEquals("", alex.get("pushtoken").getAsString()); // no "notification-updatedevice" was sent
    }
}
