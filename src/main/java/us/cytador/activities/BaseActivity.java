/*
 * Base Android screen that themes itself from the active institution and runs a slide-out
 * navigation drawer. It also checks the login session on resume and routes logout and API
 * callbacks. onResume drives most of the work: institutionUpdated re-themes the logo, background,
 * institution selector and sidebar, then the session check, any pending notice, drawer wiring and
 * back-button wiring follow. The logo and sidebar images arrive asynchronously through
 * DownloadImageTask and come back by tag to downloadedImage. The logo bitmap is static, so every
 * screen built on this class shares it. An EventBus subscription is held between onStart and
 * onStop, and alerts from it are shown only while the screen is in front.
 */
package us.cytador.activities;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.drawerlayout.widget.DrawerLayout;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import us.cytador.Constants;
import us.cytador.R;
import us.cytador.adapters.DrawerNavigationAdapter;
import us.cytador.authentication.AuthSessionManager;
import us.cytador.communications.DownloadImageTask;
import us.cytador.communications.HHAPITask;
import us.cytador.models.HHRequestUser;
import us.cytador.models.HHUserDevice;
import us.cytador.models.Institution;
import us.cytador.models.InstitutionVTOBalance;
import us.cytador.models.MessageEvent;
import us.cytador.models.ServiceRequest;
import us.cytador.models.ServiceResponse;
import us.cytador.models.UserProfile;
import us.cytador.utils.BaseUtils;
import us.cytador.utils.FontUtils;
import us.cytador.views.HHSurveyLayout;

public class BaseActivity extends AppCompatActivity implements DrawerLayout.DrawerListener {
    /**
     * Reassigned in onStart; used as the Context for dialogs, intents and session-manager calls
     * throughout.
     */
    protected BaseActivity context = this;
    /**
     * While true, onResume returns immediately and skips theming, the session check and drawer
     * setup.
     */
    protected Boolean dispatchingIntent = false;
    /**
     * True only between onResume (when not dispatching) and onPause; onMessageEvent drops events
     * while it is false.
     */
    Boolean isInFront = false;
    /**
     * Must be assigned before onResume runs, because onResume reads its page id to decide whether
     * to check the session.
     */
    public Constants.AppPage currentPage;
    String authToken;
    DrawerLayout menuDrawerLayout;
    Intent intentToStart;
    /**
     * Static, so a logo downloaded on one screen is reused by the next; institutionUpdated nulls
     * it to force a fresh download.
     */
    protected static Bitmap logoBitmap;
    private DownloadImageTask dlLogoTask;
    private DownloadImageTask dlMenuTask;
    /**
     * View ids of TextViews that updateBackgroundFromProfile recolors. Each id must resolve to a
     * TextView in the current layout, or the cast or call fails.
     */
    protected ArrayList<Integer> formLabels;
    /**
     * Set by a survey layout before it launches a picker; onActivityResult hands the picked Uri
     * back to it for request code 101.
     */
    public HHSurveyLayout filePickerSurveyLayout = null;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every screen built on this class is locked to portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    protected void onStart() {
        super.onStart();
        context = this;
        // Paired with the unregister in onStop, so the subscription lasts only while the screen is
        // started.
        EventBus.getDefault().register(this);
    }

    protected void onResume() {
        super.onResume();
        // Skips all resume work while a subclass has set dispatchingIntent, and leaves isInFront
        // false so no bus alerts appear.
        if (dispatchingIntent) {
            return;
        }
        isInFront = true;

        setCustomFonts();

        // Runs before the drawer is looked up below. The theming it performs finds its views
        // directly and does not need menuDrawerLayout.
        institutionUpdated();

        // The splash, login, reset-password and forgot-password pages are exempt. Otherwise an
        // unauthenticated user would be bounced to login from the login flow itself.
        if (currentPage.getAppPageId() != R.layout.activity_splash &&
                currentPage.getAppPageId() != R.layout.activity_login &&
                currentPage.getAppPageId() != R.layout.activity_reset_pwd &&
                currentPage.getAppPageId() != R.layout.activity_forgot_pwd) {
            this.checkSessionStatus();
        }

        // nextToast is a one-shot message left on the shared session manager by another screen; it
        // is shown once here and then cleared.
        if (!BaseUtils.isNullOrEmpty(AuthSessionManager.instance.nextToast)) {
            String okResource = getResources().getString(R.string.ok_lbl);
            BaseUtils.showAlertDialog(AuthSessionManager.instance.nextToast, okResource, context);
            AuthSessionManager.instance.nextToast = null;
        }

        menuDrawerLayout = (DrawerLayout) findViewById(R.id.drawerBase);

        setupDrawerMenu();
        setupEvents();
    }

    protected void onPause() {
        isInFront = false;
        // Closing the drawer here means the screen always comes back with the drawer shut.
        if (menuDrawerLayout != null)
            menuDrawerLayout.closeDrawers();
        super.onPause();
    }

    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
        // Cancels any pending logo and sidebar-background downloads started by this screen.
        if (dlLogoTask != null) {
            dlLogoTask.cancel(true);
        }
        if (dlMenuTask != null) {
            dlMenuTask.cancel(true);
        }
    }

    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (getWindow() != null) {
            Window window = getWindow();
            // Requests a 32-bit RGBA surface for the window, which gradient backgrounds such as
            // the one set in updateBackgroundFromProfile are drawn on.
            window.setFormat(PixelFormat.RGBA_8888);
        }
    }

    View.OnClickListener backClickHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            backToPreviousScreen();
        }
    };

    /**
     * Network state is re-tested only while the session manager records it as unavailable. Once it
     * is true, this method does not recheck it.
     */
    private void checkSessionStatus() {
        this.authToken = AuthSessionManager.instance.getAuthToken(context);
        if (AuthSessionManager.instance.getHasNetwork() == false) {
            AuthSessionManager.instance.setHasNetwork(BaseUtils.isNetworkAvailable(context));
        }

        if (AuthSessionManager.instance.getHasNetwork() == false) {
            // Offline case: the OK button opens LoginActivity with hasNetwork=false and does not
            // finish this screen.
            BaseUtils.showAlertDialog(getResources().getString(R.string.comm_error), getResources().getString(R.string.ok_lbl), context, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    intentToStart = new Intent(context, LoginActivity.class);
                    intentToStart.putExtra("hasNetwork", false);
                    startAnActivity(intentToStart, false);
                }

            });
        } else if (BaseUtils.isNullOrEmpty(this.authToken) || !AuthSessionManager.instance.isSessionPopulated()) {
            this.gotoLoginActivity();
        }
    }

    /**
     * Default forward transition: the new screen slides in from the right while this one slides
     * out to the left.
     */
    public void startAnActivity(Intent intent, Boolean finishThisActivity) {
        startAnActivity(intent, R.anim.slide_in_from_right, R.anim.slide_out_to_left, finishThisActivity);
    }

    public void startAnActivity(Intent intent, int animEnterResId, int animExitResId, Boolean finishThisActivity) {
        startActivity(intent);
        overridePendingTransition(animEnterResId, animExitResId);
        if (finishThisActivity) {
            finish();
        }
    }

    /**
     * Builds the screen background from the active institution's color. It swaps the
     * backgroundShape layer of the gradient drawable for a solid rectangle of that color. The
     * drawer panel gets the flat color, and form labels get a shaded variant of it.
     */
    public void updateBackgroundFromProfile() {
        int bgColor = AuthSessionManager.instance.getActiveInstitutionBackgroundColor(context.getApplicationContext());
        LayerDrawable bgDrawable = (LayerDrawable)getResources().getDrawable(R.drawable.background_gradient_shape);
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(bgColor);
        shape.setShape(GradientDrawable.RECTANGLE);
        // mutate gives this LayerDrawable its own state, so replacing a layer does not change the
        // drawable other users loaded from the same resource.
        bgDrawable.mutate();
        bgDrawable.setDrawableByLayerId(R.id.backgroundShape, shape);
        // The target view is found by the tag "baseBg" rather than an id, so any layout that tags
        // its root that way gets the background.
        View baseView = context.getWindow().getDecorView().findViewWithTag("baseBg");
        setBgColorOnView(bgDrawable, baseView);

        View drawerMainView = findViewById(R.id.drawer_main);
        if (drawerMainView != null)
            drawerMainView.setBackgroundColor(bgColor);

        if (formLabels != null) {
            for (Integer viewResId : formLabels) {
                TextView fLbl = (TextView) findViewById(viewResId);
                // Labels use BaseUtils.shadeColor with a factor of -0.30 on the institution color,
                // drawn at 65% opacity and upper-cased by FontUtils.
                fLbl.setTextColor(BaseUtils.shadeColor(bgColor, -0.30f));
                fLbl.setAlpha(0.65f);
                FontUtils.allCaps(fLbl);
            }
        }
    }

    @SuppressWarnings("deprecation")
    private void setBgColorOnView(LayerDrawable bgDrawable, View baseView) {
        if (baseView != null) {
            // Below Jelly Bean only the deprecated setBackgroundDrawable exists, so the API level
            // picks the setter.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                baseView.setBackgroundDrawable(bgDrawable);
            } else {
                baseView.setBackground(bgDrawable);
            }
        }
    }

    /**
     * A cached logo is applied at once. Otherwise a download starts only when there is an active
     * institution with a non-empty logo URL, and the old images are blanked while it runs.
     */
    protected void updateLogoFromProfile() {
        if (logoBitmap != null) {
            setAppLogo();
            return;
        }

        Institution insti = AuthSessionManager.instance.getActiveInstitution(context.getApplicationContext());
        if (insti == null) {
            return;
        }
        if (BaseUtils.isNullOrEmpty(insti.logourl)) {
            return;
        }

        ImageView imgViewLogo = (ImageView)findViewById(R.id.appLogo);
        if (imgViewLogo != null) {
            imgViewLogo.setImageDrawable(null);
        }

        ImageView imgViewLogoSidebar = (ImageView)findViewById(R.id.drawerLogo);
        if (imgViewLogoSidebar != null) {
            // The sidebar logo width is set before the download, so the layout has its final size
            // while the image is still loading.
            imgViewLogoSidebar.getLayoutParams().width = AuthSessionManager.instance.getLogoWidth(context);
            imgViewLogoSidebar.setImageDrawable(null);
        }

        if (logoBitmap == null) {
            if (dlLogoTask != null) {
                dlLogoTask.cancel(true);
            }
            // The tag "appLogo" is what downloadedImage matches to store the result in logoBitmap
            // and apply it to both logo views.
            dlLogoTask = new DownloadImageTask("appLogo", this, true);
            dlLogoTask.execute(insti.logourl);
        }
    }

    /**
     * Uses the institution's menu background URL when set, otherwise a built-in default URL.
     */
    protected void updateSidebarBackgroundFromProfile() {
        String urlToUse = null;
        Institution insti = AuthSessionManager.instance.getActiveInstitution(context.getApplicationContext());
        if (insti != null && !BaseUtils.isNullOrEmpty(insti.menubgurl)) {
            urlToUse = insti.menubgurl;
        } else {
            urlToUse = "https://static.app-host.example/app/sidebar-default.jpg";
        }

        ImageView imgViewMenuBackground = (ImageView) findViewById(R.id.drawerBackground);
        // For the default URL the bundled menu_bg drawable is shown and no download is made. If
        // the background view is missing, the default URL is still downloaded below.
        if (imgViewMenuBackground != null && urlToUse.equals("https://static.app-host.example/app/sidebar-default.jpg")) {
            imgViewMenuBackground.clearAnimation();
            imgViewMenuBackground.setImageDrawable(null);
            imgViewMenuBackground.setImageResource(R.drawable.menu_bg);
            return;
        }

        // Only one sidebar download runs at a time; a newer request cancels the older one.
        if (dlMenuTask != null) {
            dlMenuTask.cancel(true);
        }
        dlMenuTask = new DownloadImageTask("appMenu", this, true);
        dlMenuTask.execute(urlToUse);
    }

    /**
     * The menu icon opens and the drawer's own icon closes the drawer_main panel. Both listeners
     * read menuDrawerLayout when tapped, so a screen without a DrawerLayout ignores the taps.
     */
    private void setupDrawerMenu() {
        initMainNavMenu();

        ImageView menuIcon = (ImageView) findViewById(R.id.menuIconBtn);
        if (menuIcon != null) {
            menuIcon.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (menuDrawerLayout != null)
                        menuDrawerLayout.openDrawer(findViewById(R.id.drawer_main));
                }
            });
        }

        ImageView closeIcon = (ImageView) findViewById(R.id.drawerMenuIconBtn);
        if (closeIcon != null) {
            closeIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (menuDrawerLayout != null)
                        menuDrawerLayout.closeDrawer(findViewById(R.id.drawer_main));
                }
            });
        }
    }

    @Override
    public boolean onKeyDown(int keycode, KeyEvent e) {
        switch(keycode) {
            // The hardware menu key toggles the drawer and is always consumed, even on screens
            // with no drawer.
            case KeyEvent.KEYCODE_MENU:
                if (menuDrawerLayout != null) {
                    if (menuDrawerLayout.isDrawerOpen(findViewById(R.id.drawer_main))) {
                        menuDrawerLayout.closeDrawers();
                    } else {
                        menuDrawerLayout.openDrawer(findViewById(R.id.drawer_main));
                    }
                }
                return true;
        }

        return super.onKeyDown(keycode, e);
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {

    }

    @Override
    public void onDrawerOpened(View drawerView) {

    }

    @Override
    public void onDrawerClosed(View drawerView) {

    }

    @Override
    public void onDrawerStateChanged(int newState) {

    }

    /**
     * Forwards each row tap's position to selectItem. The base selectItem does nothing;
     * initMainNavMenu supplies the behavior by overriding it.
     */
    private class DrawerItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            selectItem(position);
        }

        public void selectItem(int position) {

        }
    }

    /**
     * A new adapter is installed on each resume, and its optional items are shown or hidden from
     * the profile before the click handler is attached.
     */
    private void initMainNavMenu() {
        ListView drawerNavList = (ListView)findViewById(R.id.drawer_listview);
        if (drawerNavList == null) {
            return;
        }

        final DrawerNavigationAdapter navAdapter = new DrawerNavigationAdapter(this, android.R.layout.simple_list_item_1);
        drawerNavList.setAdapter(navAdapter);
        updateSidebarFromProfile(navAdapter);

        drawerNavList.setOnItemClickListener(new DrawerItemClickListener() {
            @Override
            public void selectItem(int position) {

                Intent newIntent = null;
                Class newActivityClass = null;

                String curKey = navAdapter.idForPosition(position);
                // Keys come from the adapter's idForPosition. An unlisted key leaves both values
                // null, so the tap does nothing. "logout" only sends the logout request, and
                // navigation happens later in the API callback.
                switch(curKey) {
                    case "home":
                        newIntent = new Intent(context, HomeActivity.class);
                        // "home" goes straight to HomeActivity. CLEAR_TOP pops any screens stacked
                        // above an existing HomeActivity instance.
                        newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        break;
                    case "commits":
                        newActivityClass = CommitmentsActivity.class;
                        break;
                    case "impact":
                        newActivityClass = TeamImpactOverviewActivity.class;
                        break;
                    case "opps":
                        newActivityClass = FindOpportunitiesActivity.class;
                        break;
                    case "about":
                        newActivityClass = AboutActivity.class;
                        break;
                    case "stats":
                        newActivityClass = StatsOverviewActivity.class;
                        break;
                    case "tutorial":
                        newActivityClass = TutorialActivity.class;
                        break;
                    case "settings":
                        newActivityClass = SettingsActivity.class;
                        break;
                    case "surveys":
                        newActivityClass = FormsAndSurveysActivity.class;
                        break;
                    case "addpast":
                        newActivityClass = AddPastCommitmentActivity.class;
                        break;
                    case "requestvto":
                        newActivityClass = EditVTORequestActivity.class;
                        break;
                    case "privacy":
                        newActivityClass = PrivacyActivity.class;
                        break;
                    case "logout":
                        logout();
                        break;
                }

                // other pages are opened through HomeActivity, which launches the given class
                if ((newActivityClass != null) & (newIntent == null)) {
                    newIntent = new Intent(context, HomeActivity.class);
                    newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    newIntent.putExtra("launchActivity", true);
                    newIntent.putExtra("activityClass", newActivityClass);
                }

                if (newIntent != null) {
                    // HomeActivity stays alive when it is the sender, since it is the hub the
                    // intent returns to; any other screen finishes.
                    startAnActivity(newIntent, !(context instanceof HomeActivity));
                }

            }
        });
    }

    /**
     * The device-token block is attached only when a push token is known. The request also carries
     * a fixed redirect value, and the server's reply arrives in handleAPISuccessCallback or
     * handleAPIErrorCallback under the command "user-logout".
     */
    private void logout() {
        String deviceToken = AuthSessionManager.instance.fcmDeviceToken;
        ServiceRequest req = new ServiceRequest();
        if (!BaseUtils.isNullOrEmpty(deviceToken)) {
            req.user = new HHRequestUser();
            req.user.device = new HHUserDevice();
            req.user.device.type = "firebase";
            req.user.device.token = deviceToken;
        }
        req.redirect = "helperhelpersso://saml/v1/loggedout";
        HHAPITask apiTask = new HHAPITask("user-logout", req, context);
        apiTask.progressNotice = "Logging out...";
        apiTask.execute();
    }

    /**
     * Besides clearing the session, this restores the bundled logo into the shared static bitmap,
     * so later screens show the default logo until an institution loads.
     */
    public void handleLogoutSessionCallback() {
        AuthSessionManager.instance.resetUserSession(context);
        logoBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.hh_logo);
    }
    /**
     * CLEAR_TASK together with NEW_TASK removes every screen in the task, so login becomes the
     * only activity and Back cannot return into the signed-out app.
     */
    protected void gotoLoginActivity() {
        Intent intentToStart = new Intent(context, LoginActivity.class);
        intentToStart.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intentToStart.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intentToStart.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intentToStart.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startAnActivity(intentToStart, true);
    }

    private void setCustomFonts() {
        // Bold fonts are applied before regular ones. Both calls target views under the
        // "baseBg"-tagged root and use the style names "roboto_bold" and "roboto".
        FontUtils.setCustomFont(this, "fonts/Roboto-Bold.ttf", "baseBg", "roboto_bold");
        FontUtils.setCustomFont(this, "fonts/Roboto-Regular.ttf", "baseBg", "roboto");
    }

    /**
     * When the drawer is open, Back only closes it; otherwise the screen finishes with the reverse
     * slide.
     */
    public void onBackPressed() {
        if (menuDrawerLayout != null && menuDrawerLayout.isDrawerOpen((findViewById(R.id.drawer_main)))) {
            menuDrawerLayout.closeDrawers();
        } else {
            backToPreviousScreen();
        }
    }

    private void setupEvents() {
        ImageView backBtn = (ImageView) findViewById(R.id.backBtn);
        if (backBtn != null) {
            backBtn.setOnClickListener(backClickHandler);
        }
    }

    View.OnClickListener selectInstitutionClickHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showInstitutionOptions();
        }
    };

    /**
     * Returns true only when the selector view, profile and active institution all exist and more
     * than one institution is valid. Example: with one valid institution the label shows just its
     * name with no click handler. With three, it shows the formatted home_institution_select text
     * and opens the chooser when tapped.
     */
    protected Boolean updateInstitutionSelectFromProfile() {
        TextView selectInstiTextView = (TextView) findViewById(R.id.menuInstitutionSelect);
        if (selectInstiTextView == null) {
            return false;
        }

        if (AuthSessionManager.instance.getUserProfile() == null) {
            return false;
        }
        Institution user_insti = AuthSessionManager.instance.getActiveInstitution(context.getApplicationContext());
        if (user_insti == null) {
            return false;
        }

        selectInstiTextView.setText(user_insti.name);
        // Clears any previous handler first, so a drop from several institutions to one leaves the
        // label inert.
        selectInstiTextView.setOnClickListener(null);

        if (AuthSessionManager.instance.getValidUserInstitutionCount() <= 1) {
            return false;
        }

        selectInstiTextView.setText(getString(R.string.home_institution_select, user_insti.name));
        selectInstiTextView.setOnClickListener(selectInstitutionClickHandler);

        return true;
    }

    protected void showInstitutionOptions() {
        final UserProfile profile = AuthSessionManager.instance.getUserProfile();
        if (profile == null) {
            return;
        }

        if (profile.getValidInstitutionCount() < 1) {
            return;
        }

        // Only institutions with valid > 0 are offered. validInstis is built in step with
        // institutionStrings, so the dialog's which index picks the matching institution.
        Institution[] institutions = profile.getInstitutions();
        final ArrayList<Institution> validInstis = new ArrayList<Institution>();
        final ArrayList<String> institutionStrings = new ArrayList<String>();
        for(Institution i : institutions) {
            if (i.valid > 0) {
                institutionStrings.add(i.name);
                validInstis.add(i);
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(institutionStrings.toArray(new String[institutionStrings.size()]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // After switching, institutionUpdated re-themes the logo, colors, selector and
                // sidebar for the new institution.
                profile.setInstitution(context.getApplicationContext(), validInstis.get(which));
                TextView selectInstiTextView = (TextView) findViewById(R.id.menuInstitutionSelect);
                selectInstiTextView.setText(getString(R.string.home_institution_select, validInstis.get(which).name));
                institutionUpdated();
            }
        });

        builder.show();
    }

    /**
     * Order matters: nulling the static logo first makes updateLogoFromProfile download the new
     * institution's logo instead of reusing the old one.
     */
    protected void institutionUpdated() {
        logoBitmap = null;
        updateLogoFromProfile();
        updateBackgroundFromProfile();

        updateInstitutionSelectFromProfile();
        updateSidebarFromProfile();
    }

    /**
     * Reuses the adapter that initMainNavMenu installed; does nothing when the list or its adapter
     * is absent.
     */
    protected void updateSidebarFromProfile() {
        ListView drawerList = (ListView) findViewById(R.id.drawer_listview);
        if (drawerList == null) {
            return;
        }
        DrawerNavigationAdapter navAdapter = (DrawerNavigationAdapter) drawerList.getAdapter();
        if (navAdapter == null) {
            return;
        }

        this.updateSidebarFromProfile(navAdapter);
    }

    /**
     * Without a profile or institutions, add-past and team impacts are hidden and the method
     * returns early. In that case the VTO, surveys and about entries keep their current state.
     */
    private void updateSidebarFromProfile(DrawerNavigationAdapter navAdapter) {

        updateSidebarBackgroundFromProfile();

        UserProfile profile = AuthSessionManager.instance.getUserProfile();;
        if (profile == null) {
            navAdapter.hideAddPastCommitment();
            navAdapter.hideTeamImpacts();
            return;
        }

        Institution[] validInstis = profile.getInstitutions();
        if (validInstis.length < 1) {
            navAdapter.hideAddPastCommitment();
            navAdapter.hideTeamImpacts();
            return;
        }

        String vtoItemString = "";
        Boolean vtoEnabledSomewhere = false;
        Boolean pastCommitsEnabledSomewhere = false;
        Boolean teamImpactsEnabledSomewhere = false;
        // Scans valid institutions only. Team impacts are shown once any valid institution exists,
        // while add-past needs one that does not block past commitments. VTO needs one with VTO
        // enabled, and its label comes from the last such institution in the array.
        for(Institution i : validInstis) {
            if (i.valid > 0) {
                if ((i.isVTOEnabled())) {
                    vtoItemString = i.getVTOString("sidebar");
                    vtoEnabledSomewhere = true;
                }

                if (!i.blockPastCommitments()) {
                    pastCommitsEnabledSomewhere = true;
                    teamImpactsEnabledSomewhere = true;
                } else {
                    teamImpactsEnabledSomewhere = true;
                }
            }
        }

        if (teamImpactsEnabledSomewhere) {
            navAdapter.showTeamImpacts();
        } else {
            navAdapter.hideTeamImpacts();
        }

        if (vtoEnabledSomewhere) {
            navAdapter.showRequestVTO();
        } else {
            navAdapter.hideRequestVTO();
        }

        if (pastCommitsEnabledSomewhere) {
            navAdapter.showAddPastCommitment();
        } else {
            navAdapter.hideAddPastCommitment();
        }

        if (AuthSessionManager.instance.areUserSurveysEnabled()) {
            navAdapter.showFormsAndSurveys();
        } else {
            navAdapter.hideFormsAndSurveys();
        }

        String aboutTitle = getResources().getString(R.string.sidebar_about);
        // The active institution, when present, supplies the about title, and its own VTO label
        // replaces the scanned one if it has VTO enabled. Example: the array holds A and B with
        // VTO, and A is active, so A's label is used.
        Institution curInsti = AuthSessionManager.instance.getActiveInstitution(context);
        if (curInsti != null) {
            aboutTitle = curInsti.about.title;
            if ((curInsti.isVTOEnabled())) {
                vtoItemString = curInsti.getVTOString("sidebar");
            }
        }
        navAdapter.updateAboutTitle(aboutTitle);
        navAdapter.updateRequestVTOTitle(vtoItemString);
    }

    /**
     * Mirrors the default forward transition: the previous screen slides in from the left while
     * this one slides out to the right.
     */
    protected void backToPreviousScreen() {
        finish();
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }

    /**
     * Routes a finished download by tag. An "appLogo" result is stored in the shared static bitmap
     * and applied. An "appMenu" result is placed only on this screen's drawer background and is
     * not cached.
     */
    public void downloadedImage(Bitmap img, String tag) {
        if (tag.equals("appLogo")) {
            logoBitmap = img;
            setAppLogo();
        } else if (tag.equals("appMenu")) {
            ImageView imgViewMenuBackground = (ImageView) findViewById(R.id.drawerBackground);
            if (imgViewMenuBackground != null) {
                imgViewMenuBackground.clearAnimation();
                imgViewMenuBackground.setImageBitmap(img);
            }
        }
    }

    private void setAppLogo() {
        ImageView imgViewLogo = (ImageView)findViewById(R.id.appLogo);
        if (imgViewLogo != null) {
            imgViewLogo.clearAnimation();
            imgViewLogo.setImageBitmap(logoBitmap);
        }
        ImageView imgViewLogoSidebar = (ImageView)findViewById(R.id.drawerLogo);
        if (imgViewLogoSidebar != null) {
            imgViewLogoSidebar.clearAnimation();
            imgViewLogoSidebar.setImageBitmap(logoBitmap);
        }

        // A null width from the session manager leaves both logo views at their layout widths.
        Integer logoWidth = AuthSessionManager.instance.getLogoWidth(context);
        if ((logoWidth != null)) {
            if (imgViewLogo != null) {
                imgViewLogo.getLayoutParams().width = logoWidth;
            }
            if (imgViewLogoSidebar != null) {
                imgViewLogoSidebar.getLayoutParams().width = logoWidth;
            }
        }
    }

    /**
     * Opens the server's sign-out URL in a custom tab pinned to one browser package, colored with
     * the institution's color. If no activity handles that intent, a plain ACTION_VIEW intent in a
     * new task opens the URL instead.
     */
    private void launchSingleSignOut(String redirectUrl) {
        try {
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            builder.setToolbarColor(AuthSessionManager.instance.getActiveInstitutionBackgroundColor(context));
            CustomTabsIntent customTabsIntent = builder.build();
            customTabsIntent.intent.setPackage("com.android.chrome");
            customTabsIntent.launchUrl(context, Uri.parse(redirectUrl));
        } catch (ActivityNotFoundException e) {
            Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(redirectUrl));
            myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(myIntent);
        }
    }

    /**
     * For a successful logout, the local session is reset and login opened before any sign-out
     * page, so the browser opens over the login screen. Without a redirect, a short logged-out
     * message is shown instead. "countries-phone" results are handed to the session manager.
     */
    public void handleAPISuccessCallback(ServiceResponse response) {
        if (response.api.command.equals("user-logout")) {
            handleLogoutSessionCallback();
            gotoLoginActivity();
            if (!BaseUtils.isNullOrEmpty(response.redirect)) {
                launchSingleSignOut(response.redirect);
            } else {
                BaseUtils.showMsg(getResources().getString(R.string.logged_out), context);
            }
        }
        else if (response.api.command.equals("countries-phone")) {
            AuthSessionManager.instance.loadedCountryPhoneInfo(response);
        }
    }

    /**
     * A failed logout request still signs the user out locally. For any other command, an error
     * code of -1 also forces a local logout; a null response or error is ignored.
     */
    public void handleAPIErrorCallback(ServiceRequest request, ServiceResponse response) {
        if (request.api.command.equals("user-logout")) {
            handleLogoutSessionCallback();
            gotoLoginActivity();
        } else if (response != null && response.error != null && response.error.code.equals(-1)) {
            handleLogoutSessionCallback();
            gotoLoginActivity();
        }
    }

    /**
     * Forwards the new VTO balance to the session manager, which holds institution state for the
     * app.
     */
    public void handleInstitutionVTOBalanceUpdate(InstitutionVTOBalance instiBalance) {
        AuthSessionManager.instance.updateInstitutionVTOAvailable(instiBalance);
    }

    /**
     * Delivered on the main thread. Only TypeAlert events are handled, and only while this screen
     * is in front, so a background screen never shows the dialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        if (!isInFront)
            return;

        switch(event.type) {
            case MessageEvent.TypeAlert:
                BaseUtils.showAlertDialog(event.message, context.getResources().getString(R.string.ok_lbl), context);
                break;
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 101 carries a file-picker result for filePickerSurveyLayout. Cancelled
        // picks are dropped, and other request codes go to the superclass.
        if (requestCode == 101) {
            if (resultCode != RESULT_CANCELED && filePickerSurveyLayout != null) {
                filePickerSurveyLayout.filePicked(data.getData());
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
