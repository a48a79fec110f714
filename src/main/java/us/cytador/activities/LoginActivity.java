/*
 * Handles sign-in in two stages. The first instance shows only a user field and sends
 * user-loginemail. The server either returns a redirect, which opens in a browser tab, or none, in
 * which case this screen relaunches itself with the user prefilled. That second instance asks for
 * a password and sends user-login. A deep link carrying a token also sends user-login directly. A
 * user-login response picks the next screen: account update for a temporary session, the tutorial
 * on first run, an institution profile when one is required, a pending deep link, or home.
 */
package us.cytador.activities;

import app.api.ApiRequestTask;
import app.data.SessionStore;
import app.screen.ScreenRegistry;
import app.util.AppUtils;
import app.util.FontHelper;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabsIntent;

import java.util.ArrayList;

import us.cytador.R;
import us.cytador.models.HHRequestUser;
import us.cytador.models.HHUserDevice;
import us.cytador.models.Institution;
import us.cytador.models.ServiceRequest;
import us.cytador.models.ServiceResponse;

public class LoginActivity extends DrawerBaseActivity {
    private ApiRequestTask loginTask;
    private SharedPreferences prefs;
    /**
     * Preference key whose absence means first run; it is set false once the tutorial is launched
     * after login.
     */
    private final String firstTimeKey = "is_first_Time";
    /**
     * Saved at password submit so a temporary session can pass it on to the account update screen.
     */
    private String password;
    /**
     * True when the intent carried loginUser, which puts the screen into its password stage.
     */
    private Boolean prefilledUser = false;
    private String loginUser = null;

    private void setupTermsLinks() {
        TextView tv = findViewById(R.id.termsLinks);
        tv.setText(Html.fromHtml(getString(R.string.terms_links)));
        // Html.fromHtml supplies links from markup, Linkify also turns plain addresses in the text
        // into links, and LinkMovementMethod makes them tappable.
        Linkify.addLinks(tv, Linkify.ALL);
        tv.setMovementMethod(LinkMovementMethod.getInstance());
    }
    private void markFirstTimeDone() {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(firstTimeKey, false);
        // apply writes in the background, so the response handler is not blocked.
        edit.apply();
    }
    private boolean isFirstTime() {
        return prefs.getBoolean(firstTimeKey, true);
    }

    private void onLoginClick(View v) {
        attemptLogin();
    }
    private void onForgotUserClick(View v) {
        openForgotPassword(v);
    }
    private void onGetPasswordClick(View v) {
        openForgotPassword(v);
    }
    private void openInCustomTab(String url) {
        try {
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            builder.setToolbarColor(SessionStore.instance.getBackgroundColor(context));
            CustomTabsIntent customTabs = builder.build();
            // The tab is tied to one browser package; if it is not installed, the launch throws
            // ActivityNotFoundException and a plain view intent is used instead.
            customTabs.intent.setPackage("com.android.chrome");
            customTabs.launchUrl(context, Uri.parse(url));
        } catch (ActivityNotFoundException e) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
    private void openForgotPassword(View view) {
        EditText edit = findViewById(R.id.username);
        String user = edit.getText().toString();
        Intent intent = new Intent(view.getContext(), ForgotPwdActivity.class);

        if (!AppUtils.isNullOrEmpty(user)) {
            intent.putExtra("loginUser", user);
        }

        // Both forgot buttons share this path. A typed user name is passed when present, and only
        // the get-password button adds the getPassword flag.
        if (view.equals(findViewById(R.id.btnGetPwd))) {
            intent.putExtra("getPassword", true);
        }

        startActivityAnimated(intent, false);
    }
    private void attemptLogin() {
        EditText txtUser = findViewById(R.id.username);
        EditText txtPwd = findViewById(R.id.password);
        String user = txtUser.getText().toString();
        String pwd = txtPwd.getText().toString();
        String errorMessage;

        // An empty string means the input is acceptable.
        errorMessage = validateCredentials(user, pwd);

        if (AppUtils.isNullOrEmpty(errorMessage))
        {
            ServiceRequest request = new ServiceRequest();
            request.user = new HHRequestUser();
            request.user.login = user;

            String cmd;
            // The password stage sends the credentials to user-login. The first stage sends no
            // password, only a device type and the SSO return address, to user-loginemail.
            if (prefilledUser) {
                request.user.password = pwd;
                cmd = "user-login";
                // Kept for the temporary-session case in onApiResponse.
                password = pwd;
            } else {
                request.user.device = new HHUserDevice();
                request.user.device.type = "firebase";
                request.redirect = "examplesso://saml/v1/loggedin";
                cmd = "user-loginemail";
            }

            loginTask = new ApiRequestTask(cmd, request, context);
            loginTask.progressMessage = prefilledUser ? "Logging in..." : "Loading...";
            loginTask.execute();
        }
        else
        {
            AppUtils.showAlertWithTitle(getString(R.string.app_alert_title), errorMessage, null, context);
        }
    }


    private void bindClickListeners() {
        findViewById(R.id.loginButton).setOnClickListener(v -> onLoginClick(v));
        findViewById(R.id.btnForgotUser).setOnClickListener(v -> onForgotUserClick(v));
        findViewById(R.id.btnGetPwd).setOnClickListener(v -> onGetPasswordClick(v));

        View userLayout = findViewById(R.id.layoutName);
        if (userLayout != null) {
            AppUtils.hideKeyboardOnTouch(userLayout, context);
        }
    }

    private void updateViews() {
        Button loginButton = findViewById(R.id.loginButton);

        if (prefilledUser) {
            EditText user = findViewById(R.id.username);
            user.setText(loginUser);
            user.setEnabled(false);
            user.setBackgroundColor(Color.parseColor("#eeeeee"));
            findViewById(R.id.layoutPassword).setBackgroundColor(Color.parseColor("#eeeeee"));
            loginButton.setText(R.string.temp_login_submit_button);
            findViewById(R.id.layoutVerify).setVisibility(View.VISIBLE);
            FontHelper.uppercaseText(findViewById(R.id.txtBackToLogin));

        } else {
            findViewById(R.id.btnChangeUser).setVisibility(View.GONE);
        }

        FontHelper.uppercaseText(findViewById(R.id.btnForgotPwd));
        FontHelper.uppercaseText(loginButton);
        loginButton.setBackgroundColor(SessionStore.instance.getBrandColor(context));
    }

    private String validateCredentials (String user, String pwd)
    {
        // 0 means valid, 1 a missing user and 2 a missing password. A password is required only in
        // the prefilled stage, so the first stage needs just a user name.
        int errorType = 0;

        if (AppUtils.isNullOrEmpty(user)) {
            errorType = 1;

        } else if (prefilledUser && AppUtils.isNullOrEmpty(pwd)) {
            errorType = 2;

        }

        if (errorType == 0) return "";

        if (errorType == 1) {
            return getString(R.string.login_error_message_missing_username);
        } else {
            return getString(R.string.login_error_message_missing_password);
        }
    }

    public LoginActivity () {
    }

    @Override
    public void onApiResponse (final ServiceResponse response) {
        if (response.api.command.equals("user-loginemail"))
        {
            // With no redirect, this screen is reopened with the typed user so the new instance
            // starts in the password stage; a redirect is followed in the browser tab.
            if (AppUtils.isNullOrEmpty(response.redirect)) {
                EditText txtUser = findViewById(R.id.username);
                String user = txtUser.getText().toString();
                Intent intent = new Intent(context, LoginActivity.class);
                intent.putExtra("loginUser", user);
                startActivityAnimated(intent, false);

            } else {
                openInCustomTab(response.redirect);
            }

        } else if (response.api.command.equals("user-login"))
        {
            // The session is stored before the header refresh and before the branch below, which
            // reads session and institution state.
            SessionStore.instance.onLoginResponse(response, context);
            refreshHeader();
            Intent intent = null;

            if (response.session.isTemporary()) {
                intent = new Intent(context, AccountUpdateActivity.class);
                intent.putExtra("tempPwd", password);

            } else if (isFirstTime()) {
                intent = new Intent(context, TutorialActivity.class);
                intent.putExtra("fromLogin", true);
                markFirstTimeDone();

            } else {
                Institution institution = SessionStore.instance.getRequiredInstitution();
                if (institution != null) {
                    intent = new Intent(context, SettingsProfileActivity.class);
                    intent.putExtra("institutionid", institution.id);
                    intent.putExtra("return", "home");

                } else {
                    Uri deepLink = SessionStore.instance.pendingDeepLink;
                    if (deepLink != null) {
                        // The pending link is cleared only when it resolves to an intent, so an
                        // unresolved link stays pending.
                        intent = resolveDeepLink(deepLink);
                        if (intent != null) SessionStore.instance.pendingDeepLink = null;
                    }
                }
            }

            // Home is the fallback and starts a fresh task, clearing the back stack.
            if (intent == null) {
                intent = new Intent(context, HomeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }

            // CLEAR_TOP is added to whichever screen was chosen, and this screen finishes so back
            // does not return to login.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();

        } else {
            super.onApiResponse(response);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        screenId = ScreenRegistry.ScreenId.LoginActivity;
        super.onCreate(savedInstanceState);
        // prefs is ready before any response handler calls isFirstTime.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        setContentView(screenId.getLayoutId());
        String intentUser;

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            intentUser = extras.getString("loginUser");

            if (intentUser != null) {
                loginUser = intentUser;
                prefilledUser = true;
            }
        }

        Uri data = getIntent().getData();

        if (data != null) {
            // A token query parameter is saved as the user string and starts an immediate
            // user-login with an empty request. The logged-out SSO link instead shows a failure
            // toast.
            Uri deepLink = Uri.parse(data.toString());
            if (deepLink != null) {
                String token = deepLink.getQueryParameter("token");

                if (token != null) {
                    SessionStore.instance.saveUserString(context, token);
                    ApiRequestTask task = new ApiRequestTask("user-login", new ServiceRequest(), context);
                    task.progressMessage = "Logging in...";
                    task.execute();

                } else if (data.toString().equals("examplesso://saml/v1/loggedout")) {
                    AppUtils.showToast(getResources().getString(R.string.login_error_message_failed_singlesignon), context);
                }
            }
        }

        bindClickListeners();
        setupTermsLinks();

        tintViewIds = new ArrayList<>();
        tintViewIds.add(R.id.btnForgotPwd);
        tintViewIds.add(R.id.txtBackToLogin);
        highlightViewId = R.id.buttonLinkLayout;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, since the views depend on the prefilled stage and the brand color.
        updateViews();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (loginTask != null) {
            // Stops a login request still running when the screen leaves the foreground.
            loginTask.cancel(true);
        }
    }
}
