/*
 * Asks the server to send a password reset for a typed login, by email and optionally by SMS. The
 * login field is prefilled from a "loginUser" extra or, failing that, the stored email. Submit
 * sends a "forgot-password" request with the login and the SMS choice; the response sets a pending
 * alert message in SessionStore and goes back. A "getPassword" extra switches the texts to
 * reset-password wording, and styleViews reapplies colors and switch tints on every resume.
 */
package us.cytador.activities;

import app.data.SessionStore;

import app.screen.ScreenRegistry;

import app.api.ApiRequestTask;

import app.util.AppUtils;

import app.util.FontHelper;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;

import us.cytador.R;
import us.cytador.models.HHRequestUser;
import us.cytador.models.ServiceRequest;
import us.cytador.models.ServiceResponse;

public class ForgotPwdActivity extends DrawerBaseActivity {
    DrawerBaseActivity context = this;
    /**
     * Set from the "getPassword" extra; only styleViews reads it.
     */
    private Boolean isPasswordRecovery = false;
    ApiRequestTask resetTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        screenId = ScreenRegistry.ScreenId.ForgotPwdActivity;
        super.onCreate(savedInstanceState);
        setContentView(screenId.getLayoutId());

        prefillLogin();
        // Read in onCreate, so styleViews sees it on the first onResume.
        isPasswordRecovery = getIntent().getBooleanExtra("getPassword", false);
        bindButtons();
        tintViewIds = new ArrayList<>();
        tintViewIds.add(R.id.login_field_label);
        highlightViewId = R.id.top_desc_label;
    }

    @Override
    protected void onResume() {
        super.onResume();
        styleViews();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (resetTask != null) {
            resetTask.cancel(true);
        }
    }

    @Override
    public void onApiResponse(ServiceResponse rsp) {
        // Only the forgot-password response is handled here; other responses are ignored.
        if (rsp.api.command.equals("forgot-password")) {
            SessionStore.instance.pendingAlertMessage = getResources().getString(R.string.theme_background_color);
            // The message is stored first so it survives leaving this screen.
            onBackPressed();
        }
    }

    private void prefillLogin() {
        String defaultLogin = getIntent().getStringExtra("loginUser");
        EditText loginField = (EditText)findViewById(R.id.login_field);
        // The intent value wins; the stored email is used only if it is missing or empty. If both
        // are empty, the field is left as it is.
        if (AppUtils.isNullOrEmpty(defaultLogin)) {
            if (AppUtils.isNullOrEmpty(SessionStore.instance.getEmail(context))) return;
            defaultLogin = SessionStore.instance.getEmail(context);
        }
        loginField.setText(defaultLogin);
    }

    private void bindButtons() {
        findViewById(R.id.btn_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendReset();
            }
        });
        View mainLayout = findViewById(R.id.activity_main_layout);
        if (mainLayout != null) {
            AppUtils.hideKeyboardOnTouch(mainLayout, context);
        }
    }

    private void sendReset() {
        Switch smsSwitch = (Switch)findViewById(R.id.sms_switch);
        boolean sendSms = smsSwitch.isChecked();
        EditText loginField = (EditText)findViewById(R.id.login_field);
        String username = loginField.getText().toString();
        // An empty login shows an alert and sends nothing.
        if (!AppUtils.isNullOrEmpty(username)) {
            ServiceRequest srq = new ServiceRequest();
            srq.user = new HHRequestUser();
            srq.user.login = username;
            // The SMS choice is sent as 1 for on and 0 for off.
            srq.user.resetpwsms = sendSms ? 1 : 0;

            resetTask = new ApiRequestTask("forgot-password", srq, context);
            resetTask.progressMessage = "Sending password...";
            resetTask.execute();
        } else {
            AppUtils.showAlertWithTitle(getResources().getString(R.string.login_required), getString(R.string.need_username), null, context);
        }
    }

    private void styleViews() {
        // Recovery mode swaps the description, hides both hint labels and shows the done label in
        // the theme color.
        if (this.isPasswordRecovery) {
            TextView descView = (TextView)findViewById(R.id.top_desc_label);
            descView.setText(R.string.reset_password);
            findViewById(R.id.reset_hint_label).setVisibility(View.GONE);
            findViewById(R.id.reset_hint_label2).setVisibility(View.GONE);
            TextView doneLabel = (TextView)findViewById(R.id.temp_password_done_label);
            doneLabel.setVisibility(View.VISIBLE);
            doneLabel.setBackgroundColor(SessionStore.instance.getThemeColor(context));
        }
        FontHelper.uppercaseText(findViewById(R.id.login_field_label));
        Button submitBtn = (Button)findViewById(R.id.btn_submit);
        FontHelper.uppercaseText(submitBtn);
        submitBtn.setBackgroundColor(SessionStore.instance.getBrandColor(context));

        // The email option is always on and cannot be switched off
        Switch emailSwitch = (Switch)findViewById(R.id.email_switch);
        emailSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                buttonView.setChecked(true);
            }
        });
        emailSwitch.setChecked(true);

        // Tint lists are applied only on API 23 and later; older devices keep the default switch
        // look.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Switch smsSwitch = (Switch) findViewById(R.id.sms_switch);
            // The checked state comes first. The empty set matches any state, so it must be last,
            // or it would also match checked switches.
            int[][] states = new int[][]{new int[]{android.R.attr.state_checked}, new int[]{}};
            int backColor = SessionStore.instance.getBackgroundColor(context);
            // A grayscale background is replaced by green so the checked color stands out.
            if (AppUtils.isGrayscale(backColor)) backColor = Color.GREEN;
            int[] trackColors = new int[]{AppUtils.shadeColor(backColor, -0.35f), Color.LTGRAY};
            ColorStateList stateColors = new ColorStateList(states, trackColors);
            emailSwitch.setTrackTintList(stateColors);
            smsSwitch.setTrackTintList(stateColors);
            // The checked thumb uses the background color shaded by -0.35; the unchecked thumb
            // uses light gray shaded by 0.35.
            int[] thumbColors = new int[]{AppUtils.shadeColor(backColor, -0.35f), AppUtils.shadeColor(Color.LTGRAY, 0.35f)};
            stateColors = new ColorStateList(states, thumbColors);
            emailSwitch.setThumbTintList(stateColors);
            smsSwitch.setThumbTintList(stateColors);
        }
    }
}
