/*
 * Provides the shared lifecycle and sidebar for drawer screens. onResume runs a fixed chain: the
 * required-institution redirect, fonts, refreshHeader (logo, theme, institution name, menu), the
 * login check, a pending alert, and then drawer and back-button wiring. Logo and menu images
 * download through BannerImageLoader tasks and come back through onImageLoaded, matched by the
 * tags "appLogo" and "appMenu". State is shared through SessionStore.instance and the static
 * logoBitmap and pendingEvent, which every screen built on this class sees. EventBus registration
 * spans onStart to onStop, while onMessageEvent acts only between onResume and onPause.
 */
package us.cytador.activities;

import app.data.SessionStore;

import app.screen.ScreenRegistry;

import adapters.NavigationAdapter;

import app.commitment.GoalRequirementsDialog;

import app.util.AppUtils;

import app.util.FontHelper;

import app.api.ApiRequestTask;

import tasks.BannerImageLoader;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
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

import us.cytador.R;
import us.cytador.models.HHRequestUser;
import us.cytador.models.HHUserDevice;
import us.cytador.models.Institution;
import us.cytador.models.InstitutionVTOBalance;
import us.cytador.models.MessageEvent;
import us.cytador.models.ServiceRequest;
import us.cytador.models.ServiceResponse;
import us.cytador.models.UserProfile;
import us.cytador.views.HHSurveyLayout;

/**
 * Base for screens with a sidebar drawer. Each resume it may redirect to the profile screen,
 * checks login, applies the institution's logo, colours and menu, and wires the drawer and back
 * buttons. Subclasses must set screenId before onResume runs, and may set tintViewIds and
 * highlightViewId.
 */
public abstract class DrawerBaseActivity extends AppCompatActivity implements DrawerLayout.DrawerListener {

    /**
     * Points at this activity; onStart sets it again each time, and the listener classes and
     * anonymous handlers use it as the Context for intents and dialogs.
     */
    protected DrawerBaseActivity context = this;
    /**
     * When true, onResume returns right after the superclass call, so no redirect, theming, login
     * check or drawer wiring happens.
     */
    protected Boolean skipResume = false;
    /**
     * Static, so it is shared by all drawer screens; onResume posts it and clears it once a screen
     * other than splash has resumed.
     */
    static MessageEvent pendingEvent = null;
    /**
     * Static logo cache shared across screens. Null means the logo must be fetched again, which
     * refreshHeader forces; clearSession resets it to the bundled hh_logo drawable.
     */
    protected static Bitmap logoBitmap = null;
    /**
     * onResume compares its layout id against the splash, login and password layouts to decide
     * whether ensureLoggedIn runs.
     */
    public ScreenRegistry.ScreenId screenId;
    /**
     * User string from SessionStore, read again by each ensureLoggedIn; null or empty counts as
     * not logged in.
     */
    String sessionKey;
    /**
     * Last redirect intent, built either by the profile redirect in onResume or by
     * OfflineLoginListener.
     */
    Intent pendingIntent;
    /**
     * True from the end of the redirect check in onResume until onPause; onMessageEvent ignores
     * events while it is false.
     */
    Boolean resumed = false;
    /**
     * Raw list whose entries applyTheme reads as Integer ids of TextViews.
     */
    protected ArrayList tintViewIds;
    /**
     * Id of a TextView that applyTheme colours with the session contrast colour.
     */
    protected Integer highlightViewId;
    /**
     * Running logo download; starting a new one cancels the previous one, and onStop cancels it
     * too.
     */
    private BannerImageLoader logoTask = null;
    /**
     * Running menu background download, cancelled the same way as logoTask.
     */
    private BannerImageLoader menuTask = null;
    /**
     * Receives the URI of a picked file from onActivityResult for request code 101.
     */
    public HHSurveyLayout surveyLayout = null;
    /**
     * Looked up in onResume from R.id.menu_layout; it is null before then or when the layout has
     * no drawer, and every use checks for null.
     */
    DrawerLayout drawerLayout;

    /**
     * Shared by the back button; it finishes with the reverse slide animation.
     */
    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finishWithAnimation();
        }
    };

    /**
     * updateInstitutionName attaches this to the institution name only when more than one valid
     * institution exists.
     */
    View.OnClickListener switchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showInstitutionPicker();
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The hardware menu key toggles the drawer, and it is consumed by returning true even when
        // the screen has no drawer; other keys go to the superclass.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (drawerLayout != null) {
                if (drawerLayout.isDrawerOpen(findViewById(R.id.drawer))) {
                    drawerLayout.closeDrawers();
                } else {
                    drawerLayout.openDrawer(findViewById(R.id.drawer));
                }
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    protected void finishWithAnimation() {
        finish();
        // Called right after finish, so the pair applies to the exit: the closing screen slides
        // out to the right and the previous one slides in from the left, the reverse of
        // startActivityAnimated.
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }

    /**
     * Uses the current institution's menubgurl, falling back to the default sidebar URL when there
     * is no institution or the URL is empty.
     */
    private void loadMenuBackground() {
        Institution inst = SessionStore.instance.getCurrentInstitution(context.getApplicationContext());
        String menuImgUrl;
        if (inst == null || AppUtils.isNullOrEmpty(inst.menubgurl)) {
            menuImgUrl = "https://static.cdn.example/app/sidebar-default.jpg";
        } else {
            menuImgUrl = inst.menubgurl;
        }

        ImageView menuBg = (ImageView) findViewById(R.id.menu_bg_image);
        // The match is by exact string, so the default URL shows the bundled menu_bg drawable
        // without a download, including when an institution's menubgurl equals it.
        if (menuBg != null && menuImgUrl.equals("https://static.cdn.example/app/sidebar-default.jpg")) {
            menuBg.clearAnimation();
            menuBg.setImageDrawable(null);
            menuBg.setImageResource(R.drawable.menu_bg);
        } else {
            // Cancels an earlier menu download before starting one tagged "appMenu", the tag
            // onImageLoaded matches to set the sidebar background.
            if (menuTask != null) {
                menuTask.cancel(true);
            }
            menuTask = new BannerImageLoader("appMenu", this, true);
            menuTask.execute(menuImgUrl);
        }
    }

    /**
     * With no profile or no valid institution, add-past and impact are hidden, and the VTO and
     * survey entries are left as the adapter has them.
     */
    private void populateMenu(NavigationAdapter nav) {

        loadMenuBackground();

        UserProfile profile = SessionStore.instance.getProfile();
        if (profile == null) {
            nav.hideAddPast();
            nav.hideImpact();
        } else {
            Institution[] institutions = profile.getValidInstitutions();
            if (institutions.length < 1) {
                nav.hideAddPast();
                nav.hideImpact();
            } else {
                nav.showImpact();

                boolean vto = false;
                String vtoText = "";
                boolean addPast = false;

                // Request VTO shows if any institution enables VTO, and add-past shows if any one
                // does not block past commitments. vtoText ends as the sidebar string of the last
                // VTO-enabled institution in the array; e.g. [A vto, B vto] gives B's text unless
                // it is overridden below.
                for (Institution inst : institutions) {
                    if (inst.isVTOEnabled()) {
                        vto = true;
                        vtoText = inst.getVTOString("sidebar");
                    }
                    if (!inst.blockPastCommitments()) {
                        addPast = true;
                    }
                }

                if (vto) {
                    nav.showRequestVto();
                } else {
                    nav.hideRequestVto();
                }
                if (addPast) {
                    nav.showAddPast();
                } else {
                    nav.hideAddPast();
                }
                if (SessionStore.instance.hasSurveysOption()) {
                    nav.showSurveys();
                } else {
                    nav.hideSurveys();
                }

                // The title defaults to the sidebar_about string and is replaced by the current
                // institution's about title; a VTO-enabled current institution also supplies
                // vtoText, so in the example above a current A gives A's text.
                String tutorialTitle = getResources().getString(R.string.sidebar_about);
                Institution currentInst = SessionStore.instance.getCurrentInstitution(context);
                if (currentInst != null) {
                    tutorialTitle = currentInst.about.title;
                    if (currentInst.isVTOEnabled()) {
                        vtoText = currentInst.getVTOString("sidebar");
                    }
                }

                nav.setTutorialTitle(tutorialTitle);
                nav.setRequestVtoTitle(vtoText);
            }
        }
    }

    /**
     * Opens a custom tab tinted with the session background colour and pinned to the
     * com.android.chrome package; if no activity can handle that, it falls back to a plain
     * ACTION_VIEW intent in a new task.
     */
    private void openUrlInBrowser(String url) {
        try {
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            builder.setToolbarColor(SessionStore.instance.getBackgroundColor(context));
            CustomTabsIntent customTabsIntent = builder.build();
            customTabsIntent.intent.setPackage("com.android.chrome");
            customTabsIntent.launchUrl(context, Uri.parse(url));
        } catch (ActivityNotFoundException e) {
            Intent launchBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            launchBrowser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launchBrowser);
        }
    }

    /**
     * The network-connected flag is only ever raised here, from false to true, when the network is up. Once
     * true it is not rechecked. Offline, the user gets an alert offering offline login. Online, a
     * missing session key or session sends them to login.
     */
    private void ensureLoggedIn() {
        /* check if is logged in */
        this.sessionKey = SessionStore.instance.getUserString(context);

        if (!SessionStore.instance.getNetworkConnected()) {
            SessionStore.instance.setNetworkConnected(AppUtils.isNetworkConnected(context));
        }

        if (!SessionStore.instance.getNetworkConnected()) {
            // OfflineLoginListener gets this activity so that it can start login with hasNetwork
            // set to false.
            AppUtils.showAlertWithListener(
                    getResources().getString(R.string.comm_error),
                    getResources().getString(R.string.ok_lbl),
                    context,
                    new OfflineLoginListener(this));
        } else if (AppUtils.isNullOrEmpty(this.sessionKey) || !SessionStore.instance.hasSession()) {
            this.goToLogin();
        }
    }

    /**
     * Builds a fresh NavigationAdapter on each resume, fills it through populateMenu and routes
     * taps to SidebarItemClickListener. refreshMenu later reuses this adapter through getAdapter;
     * screens without R.id.menu_list get no menu.
     */
    private void setupMenuList() {
        final ListView listView = (ListView) findViewById(R.id.menu_list);
        if (listView != null) {
            final NavigationAdapter nav = new NavigationAdapter(this, android.R.layout.simple_list_item_1);
            listView.setAdapter(nav);

            populateMenu(nav);

            listView.setOnItemClickListener(
                new SidebarItemClickListener(this, nav));
        }
    }

    public void clearSession() {
        SessionStore.instance.resetAll(context);

        // Puts the bundled logo into the shared cache, so screens no longer show the previous
        // institution's logo.
        logoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.hh_logo);
    }

    /**
     * Sends a user-logout request with the logged-out redirect, and with a firebase device token
     * only when one is stored. Nothing is cleared here: onApiResponse and onRequestError clear the
     * session for the user-logout command.
     */
    final void logout() {
        String fmToken = SessionStore.instance.firebaseToken;
        ServiceRequest logoutRequest = new ServiceRequest();

        if (!AppUtils.isNullOrEmpty(fmToken)) {
            logoutRequest.user = new HHRequestUser();
            logoutRequest.user.device = new HHUserDevice();
            logoutRequest.user.device.type = "firebase";
            logoutRequest.user.device.token = fmToken;
        }

        logoutRequest.redirect = "examplesso://saml/v1/loggedout";

        ApiRequestTask logoutTask = new ApiRequestTask("user-logout",
                logoutRequest,
                context);
        logoutTask.progressMessage = "Logging out...";
        logoutTask.execute();
    }

    /**
     * The open and close handlers read drawerLayout at tap time, so it must already be assigned,
     * as onResume does just before calling this.
     */
    private void setupDrawerToggles() {
        setupMenuList();

        ImageView drawerOpen = (ImageView) findViewById(R.id.drawer_open);
        if (drawerOpen != null) {
            drawerOpen.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (drawerLayout != null) {
                        drawerLayout.openDrawer(findViewById(R.id.drawer));
                    }
                }
            });
        }

        ImageView drawerClose = (ImageView) findViewById(R.id.drawer_close);
        if (drawerClose != null) {
            drawerClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (drawerLayout != null) {
                        drawerLayout.closeDrawer(findViewById(R.id.drawer));
                    }
                }
            });
        }
    }

    private void setupBackButton() {
        ImageView backButton = (ImageView) findViewById(R.id.back_button);
        if (backButton != null) {
            backButton.setOnClickListener(backClickListener);
        }
    }

    /**
     * Puts the cached logoBitmap into both the header logo and the menu logo views. When
     * SessionStore gives a card width, it also sets that as the layout width of both views.
     */
    private void applyLogoBitmap() {

        ImageView logoView = (ImageView) findViewById(R.id.top_logo);
        if (logoView != null) {
            logoView.clearAnimation();
            logoView.setImageBitmap(logoBitmap);
        }

        ImageView menuLogoView = (ImageView) findViewById(R.id.menu_logo);
        if (menuLogoView != null) {
            menuLogoView.clearAnimation();
            menuLogoView.setImageBitmap(logoBitmap);
        }

        Integer logoWidth = SessionStore.instance.getCardWidth(context);
        if (logoWidth != null) {
            if (logoView != null) {
                logoView.getLayoutParams().width = logoWidth;
            }
            if (menuLogoView != null) {
                menuLogoView.getLayoutParams().width = logoWidth;
            }
        }
    }

    /**
     * Uses the cache when it holds a bitmap. Otherwise, for a current institution with a logourl,
     * it blanks both logo views and starts an "appLogo" download, which onImageLoaded caches and
     * applies. Without an institution or a URL it returns and leaves the views untouched.
     */
    protected void loadInstitutionLogo() {
        if (logoBitmap != null) {
            applyLogoBitmap();
            return;
        }

        Context appContext = context.getApplicationContext();

        Institution inst = SessionStore.instance.
                getCurrentInstitution(appContext);
        if (inst == null) {
            return;
        }

        if (AppUtils.isNullOrEmpty(inst.logourl)) {
            return;
        }

        ImageView logoView = (ImageView) findViewById(R.id.top_logo);
        if (logoView != null) {
            logoView.setImageDrawable(null);
        }

        ImageView menuLogoView = (ImageView) findViewById(R.id.menu_logo);
        if (menuLogoView != null) {
            Integer logoWidth = SessionStore.instance.getCardWidth(context);
            menuLogoView.getLayoutParams().width = logoWidth;
            menuLogoView.setImageDrawable(null);
        }

        if (logoBitmap == null) {
            if (logoTask != null) {
                logoTask.cancel(true);
            }
            logoTask = new BannerImageLoader("appLogo", this, true);
            logoTask.execute(inst.logourl);
        }
    }

    private void applyBackground(LayerDrawable drawable, View view) {
        if (view != null) {
            view.setBackground(drawable);
        }
    }

    /**
     * Builds the backdrop by replacing the app_gradient layer of background_gradient_shape with a
     * solid rectangle in the institution background colour. It then sets that backdrop on the view
     * tagged baseBg and colours the drawer the same way.
     */
    public void applyTheme() {
        final Context appContext = context.getApplicationContext();
        int bgColor = SessionStore.instance.getBackgroundColor(appContext);
        LayerDrawable bg = (LayerDrawable) getResources().getDrawable(R.drawable.background_gradient_shape);

        GradientDrawable gradient = new GradientDrawable();
        gradient.setColor(bgColor);
        gradient.setShape(GradientDrawable.RECTANGLE);
        // mutate gives this drawable its own state, so swapping the layer does not change the same
        // resource on other screens.
        bg.mutate();
        bg.setDrawableByLayerId(R.id.app_gradient, gradient);
        View baseView = context.getWindow().getDecorView()
                .findViewWithTag("baseBg");

        applyBackground(bg, baseView);
        View drawerView = findViewById(R.id.drawer);
        if (drawerView != null) {
            drawerView.setBackgroundColor(bgColor);
        }

        // Each id must name a TextView in the current layout; each one gets the darker session
        // colour at 65% alpha and upper-cased text.
        if (tintViewIds != null) {
            int tintColor = SessionStore.instance.getDarkerColor(context);
            for (Integer viewId : (ArrayList<Integer>)tintViewIds)
            {
                TextView tintText = (TextView)findViewById(viewId);
                tintText.setTextColor(tintColor);
                tintText.setAlpha((float).65);
                FontHelper.uppercaseText(tintText);
            }
        }

        if (highlightViewId != null) {
            TextView highlightText = (TextView)findViewById(highlightViewId);
            highlightText.setTextColor(SessionStore.instance.getContrastColor(context));
        }
    }

    private void loadFonts()
    {
        FontHelper.applyFontByTag(this,"fonts/Roboto-Bold.ttf","baseBg", "roboto_bold");
        FontHelper.applyFontByTag(this,"fonts/Roboto-Regular.ttf","baseBg","roboto");
    }

    /**
     * The DrawerListener callbacks are empty here, and subclasses can override them.
     */
    @Override
    public void onDrawerSlide(View view, float slideOffset) {}

    @Override
    public void onDrawerOpened(View drawerView) {}

    @Override
    public void onDrawerClosed(View drawerView) {}

    @Override
    public void onDrawerStateChanged(int newState) {}

    /**
     * The tag given to BannerImageLoader picks the target: "appLogo" caches the bitmap in the
     * shared logoBitmap and applies it to both logo views, and "appMenu" sets the sidebar
     * background. Any other tag is ignored.
     */
    public void onImageLoaded(Bitmap image, String tag) {
        if (tag.equals("appLogo")) {
            logoBitmap = image;
            applyLogoBitmap();
        } else if (tag.equals("appMenu")) {
            ImageView menuBg = (ImageView) findViewById(R.id.menu_bg_image);
            if (menuBg != null) {
                menuBg.clearAnimation();
                menuBg.setImageBitmap(image);
            }
        }
    }

    protected void goToLogin() {
        Intent loginIntent = new Intent(context, LoginActivity.class);
        loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        loginIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        loginIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // setFlags replaces the three flags added above, so only NEW_TASK and CLEAR_TASK remain:
        // login starts in a fresh task with the old back stack gone, and this screen is finished
        // as well.
        loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivityAnimated(loginIntent, true);
    }

    public void onRequestError(ServiceRequest request, ServiceResponse response)
    {
        // Clears the session and opens login when the failed call was user-logout or the server
        // error code is -1; any other error is ignored here. The null check keeps a missing
        // response on another command from being dereferenced.
        if (request.api.command.equals("user-logout") ||
                (response != null
                && response.error != null
                && response.error.code.equals(-1))) {
            clearSession();
            goToLogin();
        }
    }

    public void onApiResponse(ServiceResponse response)
    {
        // Dispatches by command name, and unknown commands do nothing here. For user-logout, a
        // redirect URL from the server opens in a browser tab; otherwise a logged-out toast is
        // shown.
        if (response.api.command.equals("user-logout"))
        {
            clearSession();
            goToLogin();

            if (!AppUtils.isNullOrEmpty(response.redirect))
            {
                openUrlInBrowser(response.redirect);
            } else {
                AppUtils.showToast(getResources().getString(R.string.logged_out), context);
            }
        }
        else if (response.api.command.equals("countries-phone"))
        {
            SessionStore.instance.onCountriesLoaded(response);
        }
        else if (response.api.command.equals("goal-award-get"))
        {
            GoalRequirementsDialog goalDialog = new GoalRequirementsDialog(context);
            goalDialog.showGoal(response.goal);
        }
    }

    /**
     * Maps a link path to a target intent and starts Home first, plus a list screen when needed,
     * so Back from the target goes through them. It returns null for an empty path, an unknown
     * first segment, or while a required institution is pending; the caller starts the returned
     * intent.
     */
    public Intent resolveDeepLink(Uri data) {
        Intent resolvedIntent = null;
        Intent addedIntent = null;

        if (data != null && data.getPathSegments().size() > 0) {
            Institution requiredInst = SessionStore.instance.getRequiredInstitution();
            if (requiredInst != null) {
                // A pending required institution is the same condition that makes onResume send
                // the user to the profile screen, so nothing is started here.
                return null;
            }

            // Which list screen to put between home and the resolved screen
            boolean needsCommit = false;
            boolean needsOpps = false;
            int segmentCount = data.getPathSegments().size();

            // For example, /opportunities/ongoing gives FindOpportunities with the ongoing extra.
            // /opportunity/42/checkin?x=1 gives OpportunityDetails with id "42" and query "x=1"
            // above a FindOpportunities screen. /commitment/7 gives OpportunityDetails with
            // commitmentid 7 above Commitments.
            String primaryItem = data.getPathSegments().get(0);
            if (primaryItem.equals("opportunities")) {
                addedIntent = new Intent(context, FindOpportunitiesActivity.class);
                if (segmentCount > 1) {
                    String cmdSegment = data.getPathSegments().get(1);
                    if (cmdSegment.equals("ongoing")) {
                        // needsOpps also places a plain FindOpportunities screen under the ongoing
                        // one.
                        needsOpps = true;
                        addedIntent.putExtra(FindOpportunitiesActivity.SHOW_ONGOING_EXTRA, true);
                    }
                }
            } else if (primaryItem.equals("opportunity") && segmentCount > 1) {
                try {
                    // parseInt throws for a non-numeric or out-of-range id such as
                    // /opportunity/abc, which falls back to the opportunities list with nothing
                    // beneath it.
                    Integer opportunityId = Integer.parseInt(data.getPathSegments().get(1));
                    needsOpps = true;
                    addedIntent = new Intent(context, OpportunityDetailsActivity.class);
                    // The opportunity id travels as a String extra, while commitmentid and
                    // surveyid below travel as Integer extras.
                    addedIntent.putExtra("opportunityid", Integer.toString(opportunityId));
                    if (segmentCount > 2) {
                        String cmdSegment = data.getPathSegments().get(2);
                        if (cmdSegment.equals("checkin")) {
                            String queryString = data.getQuery();
                            // Check-in receives the raw query string, or an empty string when the
                            // link has none.
                            if (queryString == null) {
                                queryString = "";
                            }
                            addedIntent.putExtra("opportunitycheckinquerystring", queryString);
                        }
                    }
                } catch (NumberFormatException ignored) {
                    addedIntent = new Intent(context, FindOpportunitiesActivity.class);
                }
            } else if (primaryItem.equals("commitments")) {
                addedIntent = new Intent(context, CommitmentsActivity.class);
                if (segmentCount > 1) {
                    String cmdSegment = data.getPathSegments().get(1);
                    if (cmdSegment.equals("past")) {
                        addedIntent.putExtra(CommitmentsActivity.SHOW_PAST_EXTRA, true);
                    }
                }
            } else if (primaryItem.equals("commitment") && segmentCount > 1) {
                try {
                    Integer commitmentId = Integer.parseInt(data.getPathSegments().get(1));
                    needsCommit = true;
                    addedIntent = new Intent(context, OpportunityDetailsActivity.class);
                    addedIntent.putExtra("commitmentid", commitmentId);
                } catch (NumberFormatException ignored) {
                    // An unparsable commitment id falls back to the commitments list.
                    addedIntent = new Intent(context, CommitmentsActivity.class);
                }
            } else if (primaryItem.equals("survey") && segmentCount > 1) {
                try {
                    Integer surveyId = Integer.parseInt(data.getPathSegments().get(1));
                    addedIntent = new Intent(context, SurveyActivity.class);
                    addedIntent.putExtra("surveyid", surveyId);
                } catch (NumberFormatException ignored) {
                   // An unparsable survey id also falls back to the commitments list.
                   addedIntent = new Intent(context, CommitmentsActivity.class);
                }
            }

            if (addedIntent != null) {
                Intent homeIntent = new Intent(context, HomeActivity.class);
                homeIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                // CLEAR_TOP with SINGLE_TOP reuses an existing Home and closes the screens above
                // it. The optional list screen is started next, and the caller starts the target
                // last so that it sits on top.
                homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(homeIntent);
                Intent buildStack = null;
                if (needsCommit) {
                    buildStack = new Intent(context, CommitmentsActivity.class);
                } else if (needsOpps) {
                    buildStack = new Intent(context, FindOpportunitiesActivity.class);
                }

                if (buildStack != null) {
                    buildStack.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(buildStack);
                }
                resolvedIntent = addedIntent;
            }
        }

        return resolvedIntent;
    }

    /**
     * Runs populateMenu again on the adapter that setupMenuList installed; it does nothing before
     * that or on screens without a menu list.
     */
    protected void refreshMenu() {
        ListView listView = (ListView) findViewById(R.id.menu_list);
        if (listView == null) {
            return;
        }
        final NavigationAdapter nav = (NavigationAdapter) listView.getAdapter();
        if (nav == null) {
            return;
        }
        populateMenu(nav);
    }

    public void updateVtoBalance(InstitutionVTOBalance balance) {
        SessionStore.instance.updateVtoBalance(balance);
    }

    protected void refreshHeader() {
        // Nulling the shared cache forces loadInstitutionLogo to fetch the current institution's
        // logo again, as needed after showInstitutionPicker switches institution.
        logoBitmap = null;
        loadInstitutionLogo();
        applyTheme();
        updateInstitutionName();
        refreshMenu();
    }

    /**
     * Returns true only when the name view, the profile and the current institution exist and more
     * than one institution is valid. In that case the text uses the home_institution_select format
     * and a tap opens the picker. With a single institution the plain name stays, no listener is
     * set, and false is returned.
     */
    protected Boolean updateInstitutionName() {
        TextView instNameTextView = (TextView)findViewById(R.id.institution_name_text);
        if (instNameTextView == null) {
            return false;
        }
        UserProfile profile = SessionStore.instance.getProfile();
        if (profile == null) {
            return false;
        }

        Institution inst = SessionStore.instance.getCurrentInstitution(context.getApplicationContext());
        if (inst == null) {
            return false;
        }

        instNameTextView.setText(inst.name);
        // Clearing first means a screen that has dropped to one institution keeps no stale picker
        // listener.
        instNameTextView.setOnClickListener(null);
        if (SessionStore.instance.getValidInstitutionCount() > 1) {
            instNameTextView.setText(getString(R.string.home_institution_select, inst.name));
            instNameTextView.setOnClickListener(switchClickListener);
        } else {
            return false;
        }

        return true;
    }

    /**
     * Lists the valid institutions by name in array order, so which indexes the same array.
     * Picking one makes it current on the profile, updates the name text and runs refreshHeader so
     * the logo, colours and menu follow it.
     */
    protected void showInstitutionPicker() {
        UserProfile profile = SessionStore.instance.getProfile();
        if (profile == null) {
            return;
        }
        if (profile.getValidInstitutionCount() < 1) {
            return;
        }
        final Institution[] institutions = profile.getValidInstitutions();
        ArrayList<String> instNames = new ArrayList<>();
        for (Institution inst : institutions) {
            instNames.add(inst.name);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(instNames.toArray(new String[0]), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                profile.setInstitution(context.getApplicationContext(), institutions[which]);
                TextView instNameTextView = (TextView)findViewById(R.id.institution_name_text);
                instNameTextView.setText(getString(R.string.home_institution_select, institutions[which].name));
                refreshHeader();
            }
        });
        builder.show();
    }

    public void startActivityWithTransition(
            Intent intent, int startAnim, int endAnim, Boolean finish)
    {
        // overridePendingTransition must come after startActivity to apply to it; a true finish
        // removes this screen from the back stack.
        startActivity(intent);
        overridePendingTransition(startAnim, endAnim);
        if (finish) {
            finish();
        }
    }

    public void startActivityAnimated(Intent intent, Boolean finish) {

        // Forward navigation, in which the new screen slides in from the right.
        startActivityWithTransition(
                intent, R.anim.slide_in_from_right, R.anim.slide_out_to_left, finish);
    }

    /**
     * Results for request code 101 go to surveyLayout unless the result is RESULT_CANCELED.
     * Other codes go to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 101) {
            if (resultCode != RESULT_CANCELED && surveyLayout != null) {
                surveyLayout.addUploadFile(data.getData());
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (getWindow() != null) {
            // Requests a 32-bit RGBA surface for the window.
            getWindow().setFormat(PixelFormat.RGBA_8888);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer, and only finishes the screen with the reverse slide
        // when the drawer is closed.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(findViewById(R.id.drawer))) {
            drawerLayout.closeDrawers();
        } else {
            finishWithAnimation();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every drawer screen is locked to portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Runs on the main thread. Only alert events are handled, and only while this screen is
     * resumed; others are dropped here. An alert with an hhappurl offers View and Ignore, and the
     * handler resolves the link through resolveDeepLink and starts the result.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final MessageEvent event) {
        if (resumed) {
            if (event.type == MessageEvent.TypeAlert) {
                if (event.hhappurl != null) {
                    DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = context.resolveDeepLink(Uri.parse(event.hhappurl));
                            if (intent != null) {
                                startActivity(intent);
                            }
                        }
                    };
                    AppUtils.showConfirmDialog(event.message, "View", "Ignore", context, handler);
                } else {
                    AppUtils.showAlert(event.message, context.getResources().getString(R.string.ok_lbl), context);
                }
            }
        }
    }

    @Override
    protected void onPause() {
        // Cleared first so that events delivered while paused are ignored, and the drawer is
        // closed so the screen never returns with it open.
        resumed = false;
        if (drawerLayout != null) {
            drawerLayout.closeDrawers();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (this.skipResume)
        {
            return;
        }

        Institution requiredInst = SessionStore.instance.getRequiredInstitution();
        // The profile and splash screens are exempt so the redirect cannot loop, and the password
        // update, which goes on to the profile itself. Home is not finished, so it stays beneath.
        if (requiredInst != null && !(this instanceof SettingsProfileActivity) && !(this instanceof SplashActivity) && !(this instanceof AccountUpdateActivity)) {
            this.pendingIntent = new Intent(context, SettingsProfileActivity.class);
            this.pendingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            this.pendingIntent.putExtra("institutionid", requiredInst.id);
            this.pendingIntent.putExtra("return", "home");
            startActivityAnimated(this.pendingIntent, !(this instanceof HomeActivity));
            return;
        }

        // Set only after the redirect check, so a screen that has just redirected ignores events.
        resumed = true;

        loadFonts();

        refreshHeader();

        // The screens with these layouts skip the login check. screenId must be non-null here.
        if (screenId.getLayoutId() != R.layout.activity_splash &&
                screenId.getLayoutId() != R.layout.activity_login &&
                screenId.getLayoutId() != R.layout.activity_reset_pwd &&
                screenId.getLayoutId() != R.layout.activity_forgot_pwd) {
            ensureLoggedIn();
        }

        // The pending alert message is shown once and then cleared.
        if (!AppUtils.isNullOrEmpty(SessionStore.instance.pendingAlertMessage))
        {
            AppUtils.showAlert(SessionStore.instance.pendingAlertMessage, getResources().getString(R.string.ok_lbl), context);
            SessionStore.instance.pendingAlertMessage = null;
        }

        // Looked up on every resume, after refreshHeader and before setupDrawerToggles, whose tap
        // handlers read it.
        drawerLayout = (DrawerLayout)findViewById(R.id.menu_layout);

        setupDrawerToggles();
        setupBackButton();

        // The splash screen leaves the event for the next screen. Registration from onStart is
        // already in place, so the posted event reaches this screen's onMessageEvent while resumed
        // is true.
        if (pendingEvent != null && DrawerBaseActivity.this.resumed) {
            if (!(DrawerBaseActivity.this.context instanceof SplashActivity)) {
                EventBus.getDefault().post(pendingEvent);
                pendingEvent = null;
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        context = this;
        // Balanced by unregister in onStop; posting pendingEvent from onResume relies on this
        // registration.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
        // Cancels both image downloads; the next onResume starts new ones through refreshHeader
        // and setupMenuList.
        if (logoTask != null) {
            logoTask.cancel(true);
        }
        if (menuTask != null) {
            menuTask.cancel(true);
        }
    }

    /**
     * Inner class, so a subclass declared outside needs an enclosing DrawerBaseActivity, which
     * SidebarItemClickListener supplies. It reduces a list tap to the item position.
     */
    abstract class PositionItemClickListener implements AdapterView.OnItemClickListener {
        @Override public void onItemClick(AdapterView parent, View view, int position, long id) {
            onItemPicked(position);
        }

        public abstract void onItemPicked(int position);
    };
}
