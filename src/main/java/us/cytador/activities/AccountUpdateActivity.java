/*
 * Lets the user change their password, their phone number, or both, and also finishes the reset
 * flow that starts from a temporary password. Intent extras are read on each resume and choose the
 * mode. fromSettings with changePhoneNum shows only the phone fields, and fromSettings alone shows
 * only the password fields. Without fromSettings this is the reset flow, the warning is hidden,
 * and phone fields appear only when no number is on file. Submit validates the form and sends
 * user-update. onApiResponse then either logs in again with the new password when the session is
 * temporary, or stores the returned profile and goes back.
 */
package us.cytador.activities;

import app.data.SessionStore;

import app.screen.ScreenRegistry;

import app.api.ApiRequestTask;

import app.util.AppUtils;
import app.util.FontHelper;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

import us.cytador.R;
import us.cytador.models.HHPhoneNumber;
import us.cytador.models.HHRequestUser;
import us.cytador.models.HHSession;
import us.cytador.models.Institution;
import us.cytador.models.ServiceRequest;
import us.cytador.models.ServiceResponse;
import us.cytador.views.HHPhoneNumberInput;

/**
 * Lets the user change their password or phone number
 */
public class AccountUpdateActivity extends DrawerBaseActivity {
    //region Member variables
    ApiRequestTask updateTask;
    /**
     * Alias of this activity, used inside the anonymous click listener, where this refers to the
     * listener.
     */
    DrawerBaseActivity activity = this;
    /**
     * Set from the fromSettings extra on every resume. It decides which fields are shown and which
     * message is stored after a successful update.
     */
    Boolean fromSettings = false;
    Boolean resetPwd = false;
    Boolean changePhoneNum = false;
    /**
     * Filled on each submit and read again in onApiResponse to log in after a reset, so it must
     * still hold the last submitted value when the user-update reply arrives.
     */
    String newPassword = "";
    //endregion

    //region State methods
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is taken from this screen id, so it is assigned before anything else.
        this.screenId = ScreenRegistry.ScreenId.ResetPwdActivity;
        super.onCreate(savedInstanceState);
        setContentView(this.screenId.getLayoutId());
        this.tintViewIds = new ArrayList<>();
        tintViewIds.add(R.id.txtDescription);
        tintViewIds.add(R.id.lblPassword);
        tintViewIds.add(R.id.headerPwdRequirements);
        tintViewIds.add(R.id.phoneNumberLabel);
        this.highlightViewId = R.id.txtReset;
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (updateTask != null)
            updateTask.cancel(true);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Extras are re-read on every resume. Styling and the submit listener are set up after
        // that because both depend on the flags.
        fromSettings = readIntentExtras();
        applyLayoutStyling();
        setupSubmitButton();
    }
    //endregion

    //region Private methods

    /**
     * Reads intent extras
     */
    private Boolean readIntentExtras()
    {
        Intent intent = getIntent();
        // Both flags default to false, which means a password change.
        this.resetPwd = intent.getBooleanExtra("resetPwd", false);
        this.changePhoneNum = intent.getBooleanExtra("changePhoneNum", false);
        return intent.getBooleanExtra("fromSettings", false);
    }

    /**
     * Sets up the submit button
     */
    private void setupSubmitButton()
    {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditText txtCurrentPwd = findViewById(R.id.txtCurrentPwd);
                String currentPassword = txtCurrentPwd.getText().toString();

                EditText txtNewPwd = findViewById(R.id.txtNewPwd);
                newPassword = txtNewPwd.getText().toString();

                EditText txtPwdAgain = findViewById(R.id.txtPwdAgain);
                String pwdAgain = txtPwdAgain.getText().toString();

                HHPhoneNumberInput phoneInput = (HHPhoneNumberInput) findViewById(R.id.phoneNumberInput);
                HHPhoneNumber hhPhoneNumber = phoneInput.getPhoneNumber();
                String phoneNumber = hhPhoneNumber.number;
                // Null parts of the phone number become empty strings so the equals checks below
                // cannot throw.
                if (phoneNumber == null)
                    phoneNumber = "";
                String phoneCountryCode = hhPhoneNumber.country;
                if (phoneCountryCode == null)
                    phoneCountryCode = "";

                ServiceRequest request = new ServiceRequest();
                request.user = new HHRequestUser();
                // An empty errMsg means the form passed. The chain below records only the first
                // failing check.
                String errMsg = "";

                //if no password required, don't check.
                Boolean pwdRequired = true;
                HHSession session = SessionStore.instance.getSession();
                // For a single sign-on session the current password is neither required nor sent.
                // Otherwise it goes into the request exactly as entered.
                if (session != null && session.isSingleSignOn()) {
                    pwdRequired = false;
                } else {
                    request.user.password = currentPassword;
                }

                //check new password
                String pwdError = validatePassword(newPassword);

                // Checks run in this order: current password, then (for a password change)
                // strength, emptiness and match, then (for a phone change) a non-empty number. Any
                // remaining case reaches the else branch, which fills the request.
                if (pwdRequired && AppUtils.isNullOrEmpty(currentPassword)) {
                    errMsg = getString(R.string.msg_error_cur_pwd);
                } else if (
                        !changePhoneNum && !AppUtils.isNullOrEmpty(pwdError)
                        ) {
                    errMsg = pwdError;
                } else if (!changePhoneNum && AppUtils.isNullOrEmpty(newPassword)) {
                    errMsg = getString(R.string.msg_error_new_pwd);
                } else if (!changePhoneNum && !newPassword.equals(pwdAgain)) {
                    errMsg = getString(R.string.msg_error_pwd_dont_match);
                } else if (changePhoneNum && phoneNumber.equals("")) {
                    errMsg = getString(R.string.msg_error_phone);
                } else {
                    // A phone number is sent whenever one was entered, even in password mode. A
                    // missing country code sets an error while the request fields are still
                    // filled, and the error check below then stops the send.
                    if (!phoneNumber.equals("")) {
                        if (phoneCountryCode.equals("")) {
                            errMsg = getString(R.string.msg_error_phone_code);
                        }
                        request.user.phone = new HHPhoneNumber();
                        request.user.phone.number = phoneNumber;
                        request.user.phone.country = phoneCountryCode;
                        // In phone-only mode the new password is left out, so only the number
                        // changes.
                        if (!changePhoneNum) {
                            request.user.newpassword = newPassword;
                        }
                    } else {
                        // With no phone number entered, only the new password is sent.
                        request.user.newpassword = newPassword;
                    }
                }

                // Any error shows an alert and returns before a request is sent.
                if (!AppUtils.isNullOrEmpty(errMsg))
                {
                    String title = getResources().getString(R.string.error);
                    AppUtils.showAlertWithTitle(title, errMsg, null, activity);
                    return;
                }

                // Kept in updateTask so onStop can cancel it. Its reply is handled by the
                // user-update branch of onApiResponse.
                updateTask = new ApiRequestTask("user-update", request, activity);
                updateTask.progressMessage = "Updating profile...";
                updateTask.execute();
            }
        };

        Button btnSubmit = (Button)findViewById(R.id.btnSubmit);
        // The null checks let this run on a layout that lacks the button or the form container.
        if (btnSubmit != null)
            btnSubmit.setOnClickListener(listener);

        View formLayout = findViewById(R.id.formLayout);
        if (formLayout != null)
            AppUtils.hideKeyboardOnTouch(formLayout, this.activity);
    }

    /**
     * Returns an empty string when the password is acceptable, otherwise the message for the first
     * failing rule. The rules are: not empty, at least ScreenRegistry.PWD_LENGTH characters, then
     * at least one capital A to Z or one digit. Example: if long enough, 'password12' passes
     * because removing every non-digit leaves '12', while 'password' leaves empty strings for both
     * patterns and fails.
     */
    private String validatePassword(String newPwd) {
        String rval = "";
        if (AppUtils.isNullOrEmpty(newPwd)) {
            rval = getString(R.string.pwd_required);
        } else if (newPwd.length() < ScreenRegistry.PWD_LENGTH) {
            rval = getString(R.string.pwd_length);
        } else if (AppUtils.isNullOrEmpty(newPwd.replaceAll("[^A-Z]+", ""))
                && AppUtils.isNullOrEmpty(newPwd.replaceAll("[^0-9]+", ""))) {
            //needs an upper case letter or a number
            rval = getString(R.string.pwd_complexity);
        }

        return rval;
    }

    /**
     * Returns null when no profile is loaded.
     */
    private HHPhoneNumber getCurrentPhoneNumber() {
        HHPhoneNumber rval = null;

        if (SessionStore.instance.getProfile() != null) {
            rval = SessionStore.instance.getProfile().getPhoneNumber();
        }

        return rval;
    }

    /**
     * Attempts to bind the current phone number to the form
     */
    private void bindPhoneNumber() {
        HHPhoneNumber hhPhoneNumber = getCurrentPhoneNumber();
        HHPhoneNumberInput phoneInput = (HHPhoneNumberInput)findViewById(R.id.phoneNumberInput);
        TextView txtHeader = findViewById(R.id.phoneNumberHeader);

        int visibility = View.GONE;
        // Phone fields are shown when coming from settings or when the profile has no number yet,
        // so in the reset flow a user who already has a number never sees them. A known number is
        // pre-filled before the fields are shown.
        if (fromSettings || hhPhoneNumber == null || AppUtils.isNullOrEmpty(hhPhoneNumber.number))
        {
            if (hhPhoneNumber != null)
                phoneInput.setPhoneNumber(hhPhoneNumber);

            visibility = View.VISIBLE;
        }

        txtHeader.setVisibility(visibility);
        phoneInput.setVisibility(visibility);
    }

    /**
     * Attempts to bind a temp password passed as an argument
     */
    private void bindTempPassword()
    {
        //if there's a temp password coming in, stash it here
        String tempPassword = getIntent().getStringExtra("tempPwd");
        // From settings, any temp password is ignored and only the description changes. Otherwise
        // a temp password, when present, fills the hidden current-password field, so the user
        // enters only the new one.
        if(fromSettings || AppUtils.isNullOrEmpty(tempPassword))
        {
            if(fromSettings){ //indicate that this is from settings (not temp passwd flow)
                TextView txtDescription =  findViewById(R.id.txtDescription);
                txtDescription.setText(AccountUpdateActivity.this.getString(R.string.enter_new_password));
            }
        }
        else
        {
            View curPwdLayout = findViewById(R.id.curPwdLayout);
            curPwdLayout.setVisibility(View.GONE);
            EditText txtCurrentPwd = findViewById(R.id.txtCurrentPwd);
            txtCurrentPwd.setText(tempPassword);
        }
    }

    /**
     * Hides or reveals components of the layout based on this being a reset password request or a password update request
     */
    private void applyLayoutStyling(){
        // The temp password and phone fields are bound first. The flag-driven blocks below may
        // then hide fields that bindPhoneNumber made visible.
        bindTempPassword();
        bindPhoneNumber();

        int bgColor = SessionStore.instance.getThemeColor(this.activity);
        TextView headerCurPwd = (TextView) findViewById(R.id.headerCurrentPwd);
        headerCurPwd.setBackgroundColor(bgColor);
        TextView phoneHeader = (TextView) findViewById(R.id.phoneNumberHeader);
        phoneHeader.setBackgroundColor(bgColor);
        Button submitView = (Button) findViewById(R.id.btnSubmit);

        // Phone-only mode hides the new-password sections. The current password stays visible
        // unless the session is single sign-on, matching the check in the submit handler.
        if(fromSettings && changePhoneNum){ //only change phone number
            TextView txtHeading =  (TextView)findViewById(R.id.txtReset);
            txtHeading.setText(getString(R.string.lbl_change_phone_number));
            TextView txtDescription =  (TextView)findViewById(R.id.txtDescription);
            txtDescription.setText(AccountUpdateActivity.this.getString(R.string.enter_new_phone_number));
            submitView.setText(getString(R.string.lbl_save_phone_number));
            headerCurPwd.setVisibility(View.GONE);
            View headerNewPwd = findViewById(R.id.headerNewPwd);
            headerNewPwd.setVisibility(View.GONE);
            View newPwdLayout = findViewById(R.id.newPwdLayout);
            newPwdLayout.setVisibility(View.GONE);
            HHSession session = SessionStore.instance.getSession();
            if(session != null && session.isSingleSignOn()) {
                View curPwdLayout = findViewById(R.id.curPwdLayout);
                curPwdLayout.setVisibility(View.GONE);
            }
        }

        if(fromSettings && !changePhoneNum) //only change password
        {
            phoneHeader.setVisibility(View.GONE);
            HHPhoneNumberInput phoneNumInput = (HHPhoneNumberInput) findViewById(R.id.phoneNumberInput);
            phoneNumInput.setVisibility(View.GONE);
        }

        if(!fromSettings) //just resetting pwd
        {
            View txtWarning = findViewById(R.id.txtWarning);
            txtWarning.setVisibility(View.GONE);
        }

        FontHelper.uppercaseText(findViewById(R.id.txtDescription)); //labels
        FontHelper.uppercaseText(findViewById(R.id.lblPassword));
        FontHelper.uppercaseText(findViewById(R.id.headerPwdRequirements));
        FontHelper.uppercaseText(findViewById(R.id.phoneNumberLabel));
        FontHelper.uppercaseText(submitView);

        submitView.setBackgroundColor(SessionStore.instance.getBrandColor(this.activity));
    }
    //endregion

    //region Overridden methods
    /**
     * Called when a response is received from API
     * @param response The api response
     */
    @Override
    public void onApiResponse(ServiceResponse response)
    {
        // This branch runs after the reset path below sends user-login. It stores the new session,
        // then opens profile settings for a required institution, or else opens home with the
        // existing task cleared.
        if (response.api.command.equals("user-login"))
        {
            // We've received a login response, redirect to home activity
            SessionStore.instance.onLoginResponse(response, this.activity);

            Institution reqdInst = SessionStore.instance.getRequiredInstitution();
            if (reqdInst != null)
            {
                pendingIntent = new Intent(this.activity, SettingsProfileActivity.class);
                pendingIntent.putExtra("institutionid", reqdInst.id);
                pendingIntent.putExtra("return", "home");
            }
            else {
                pendingIntent = new Intent(this.activity, HomeActivity.class);
                pendingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }

            startActivityAnimated(pendingIntent, true);
        }
        else if(response.api.command.equals("user-update"))
        {
            HHSession session = SessionStore.instance.getSession();
            // Without a session nothing more happens and the screen stays open.
            if (session == null)
                return;

            //if this is a reset, login after reset with new password
            if(session.isTemporary())
            {
                //login if password reset, go back if account update/change phone number
                ServiceRequest request = new ServiceRequest();
                // Logs in again with the profile's login and the password just set, which
                // newPassword still holds from the submit.
                request.user = new HHRequestUser();
                request.user.login = SessionStore.instance.getProfile().login;
                request.user.password = newPassword;
                ApiRequestTask loginTask = new ApiRequestTask("user-login", request, AccountUpdateActivity.this.activity);
                loginTask.progressMessage = "Logging in with new password...";
                loginTask.execute();
            }
            else
            {
                // A non-temporary session takes the returned user as the profile and stores a
                // success message in pendingAlertMessage that matches the mode, then returns to
                // the previous screen.
                SessionStore.instance.setProfile(response.user);

                if(fromSettings && changePhoneNum)
                {
                    SessionStore.instance.pendingAlertMessage = getString(R.string.phone_details_change_successful);
                }
                else{
                    SessionStore.instance.pendingAlertMessage = getString(R.string.msg_updated);
                }

                onBackPressed(); //goback to previous activity
            }
        }
        else
        {
            // Pass other responses through to the base class
            super.onApiResponse(response);
        }
    }
    //endregion
}
