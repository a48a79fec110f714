/*
 * Runs the form where a volunteer records a past or volunteer-added commitment, edits or deletes
 * one, or requests personal VTO time. onCreate picks the mode from the intent extras (commitment
 * id, then timeslot id, then opportunity id, else none), seeds the start and duration, and sends a
 * settings request; onResume binds the click listeners and fills the form once. The settings reply
 * supplies organizations, categories keyed by institution id, and surveys, which feed the
 * suggestion lists and refreshSurveys. Saving runs validateForm, builds a commitment request with
 * survey answers and sends an add or update command; onApiResponse then updates SessionStore and
 * leaves the screen. The shared fields editedCommitment, timeslot and opportunity decide which
 * fields are locked and where surveys come from.
 */
package us.cytador.activities;

import app.api.ApiRequestTask;
import app.commitment.DatePickerDialogFragment;
import app.commitment.TimePickerFragment;
import app.data.SessionStore;
import app.screen.ScreenRegistry;
import app.util.AppUtils;
import app.util.DateFormatter;
import app.util.DateTimePickerHelper;
import app.util.DimenUtils;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import us.cytador.R;
import us.cytador.models.Category;
import us.cytador.models.Commitment;
import us.cytador.models.HHOpportunitySurvey;
import us.cytador.models.HHRequestCommitment;
import us.cytador.models.HHSurvey;
import us.cytador.models.HHSurveyRequest;
import us.cytador.models.HHSurveyResponse;
import us.cytador.models.Institution;
import us.cytador.models.Opportunity;
import us.cytador.models.OpportunityCoordinator;
import us.cytador.models.Organization;
import us.cytador.models.ServiceRequest;
import us.cytador.models.ServiceResponse;
import us.cytador.models.Timeslot;
import us.cytador.models.UserProfile;
import us.cytador.views.HHSurveyLayout;

/**
 * The two picker interfaces call back into onDatePicked and onTimeChosen, which hand the chosen
 * value to dateTimeHelper.
 */
public class EditPastCommitmentActivity extends DrawerBaseActivity implements TimePickerFragment.TimeSetCallback, DatePickerDialogFragment.CommitmentListener {

    /**
     * settingsTask is the one settings request started in onCreate and cancelled in onDestroy;
     * saveTask holds the latest add or update request built by submitCommitment.
     */
    ApiRequestTask saveTask, settingsTask;

    // commitment being edited, if present
    Commitment editedCommitment;
    // opportunity to which user is committing, if known, used to determine categories
    Opportunity opportunity;
    // timeslot for which user is committing, if known
    Timeslot timeslot;

    // active institution for this request
    Integer activeInstitutionId = -1;

    // true if we are waiting for settings data to be returned from server
    boolean waitingForSettings = true;
    // true once the form is filled and watched; a later resume keeps what the user entered
    boolean formPopulated = false;

    // categories of each institution
    HashMap categoriesByInstitution;
    // organizations suggested from list
    Organization[] organizations;
    /**
     * Surveys from the settings reply. They stay null until that reply arrives and become an empty
     * array when it carries none, so refreshSurveys can tell "not loaded yet" from "no surveys".
     */
    HHOpportunitySurvey[] settingsSurveys;

    // survey layouts currently shown
    ArrayList surveyLayouts = new ArrayList();
    /**
     * Keyed by survey id, so switching the category away and back re-adds the same layout object
     * with the answers already typed into it, instead of building a blank one.
     */
    HashMap surveyLayoutCache = new HashMap();  // layouts previously assigned to survey id

    /**
     * Seeded in onCreate from the commitment, the timeslot or the startDate extra. It stays null
     * when the screen opens from an opportunity id; populateForm then leaves the date and time
     * fields empty, and isDateInFuture returns false.
     */
    private Calendar startCal;
    /**
     * populateForm splits it into the hours and minutes fields: 90 gives 1 and 30, 45 gives 0 and
     * 45. A null or zero value leaves both fields as laid out.
     */
    private Integer durationMinutes; // duration in minutes
    /**
     * Created at the end of onCreate. The date and time rows call it, and so do the picker
     * callbacks.
     */
    private DateTimePickerHelper dateTimeHelper;

    // used to auto-populate fields
    private String autoFilledCoordinatorName = "", autoFilledCoordinatorEmail = "", autoFilledCoordinatorPhone = "";

    public String logTag = "EDITPASTCOMMITMENT";


    /**
     * The institution is fixed once a timeslot or an existing commitment is involved, so a tap
     * does nothing in those modes.
     */
    private void onInstitutionClick(View view) {
        if (this.timeslot != null || this.editedCommitment != null) {
            return;
        }

        this.showAvailableInstitutionPicker();
    }

    /**
     * validateForm returns an empty string when every check passes. Any other value is the message
     * shown in the alert, and nothing is sent.
     */
    private void onSaveClick(View view) {
        // validate form before submitting
        String error = this.validateForm();
        if (AppUtils.isNullOrEmpty(error)) {
            this.submitCommitment();
        } else {
            AppUtils.showAlert(error, this.getResources()
                    .getString(R.string.whoops_sentence), this.context);
        }
    }

    /**
     * The request runs only from deleteListener after the user confirms. With no edited commitment
     * the tap does nothing, and populateForm makes the delete button visible only when editing.
     */
    private void onDeleteClick(final DialogInterface.OnClickListener deleteListener, View view) {
        if (this.editedCommitment != null) {
            AppUtils.showConfirmWithTitle(this.getResources()
                    .getString(R.string.cancel_commitment_title), this.getResources()
                    .getString(R.string.cancel_commitment_message), this.getResources()
                    .getString(R.string.btn_cancel_commitment), this.context, deleteListener);
        }
    }

    private void onPickStartDate(View view) {
        dateTimeHelper.showDatePicker(this.context, (TextView) this.findViewById(R.id.tvTfPastCommitmentDateWhen));
    }

    private void onPickStartTime(View view) {
        dateTimeHelper.showTimePicker(this.context, (TextView) this.findViewById(R.id.tvTfPastCommitmentTime));
    }

    private void onCategoryClick(View view) {
        this.showCategoryPicker();
    }

    private void onOrganizationClick(View view) {
        this.loadOrganizationSuggestions();
    }

    /**
     * The institution is resolved fresh on every call, in this order: the edited commitment's
     * institution id, then the opportunity's institution, then the session's current institution.
     * For a VTO request whose current institution lacks VTO, the first session institution with a
     * positive valid flag and a vto object is used instead. If none qualifies, it falls back to
     * the current one. Returns null only when no current institution exists in the last branch.
     */
    private Institution getInstitution() {
        Integer institutionId;

        if (this.editedCommitment == null) {

            if (this.opportunity != null && this.opportunity.institution != null) {
                institutionId = this.opportunity.institution.id;
            } else {

                Institution currentInstitution = SessionStore.instance.getCurrentInstitution(this.context);
                if (currentInstitution == null) {
                    return null;
                }

                // if requesting vto, current institution may not be vto enabled -- if not,
                // select the first eligible vto institution instead
                if (this.isRequestingVto() && !currentInstitution.isVTOEnabled()) {
                    // Scans SessionStore's full institution list, not the profile list used by
                    // getAvailableInstitutions. The first match in array order wins.
                    Institution[] institutions = SessionStore.instance.getInstitutions();

                    for (Institution institution : institutions) {
                        if (institution.valid != null && institution.valid > 0 && institution.vto != null) {
                            return institution;
                        }
                    }
                }
                return currentInstitution;
            }
        } else {
            // institution Id of commitment supersedes opportunity's value
            institutionId = this.editedCommitment.getInstitutionid();
        }

        // Both the commitment and the opportunity branches resolve through this id lookup, so the
        // result depends on SessionStore knowing that id.
        return SessionStore.instance.getInstitutionById(institutionId);
    }

    /**
     * Returns an empty string rather than null when there is no institution or VTO is off, so
     * callers can pass the result straight to setText. Examples of keys are "sidebar" and
     * "commitapply".
     */
    private String getVtoString(String key) {
        Institution institution = this.getInstitution();
        if (institution != null && institution.isVTOEnabled()) {
            return institution.vto.getVTOString(key);
        }

        return "";
    }

    /**
     * With the field blank, refreshSurveys matches no category, uses id 0 for the exclusion test,
     * and rebuilds the survey list to suit.
     */
    private void resetCategoryField() {
        TextView tvCategoryField = ((TextView) this.findViewById(R.id.tvTfPastCommitmentOpportunityCategory));
        tvCategoryField.setText(null);

        this.refreshSurveys();
    }

    /**
     * Once populateForm has attached its watcher, clearing the text fires it, which wipes the
     * coordinator values it had auto-filled. The suggestions are then reloaded for whatever
     * getInstitution now returns.
     */
    private void resetOrganizationField() {
        TextView tvOrganizationField = ((TextView) this.findViewById(R.id.tvTfPastCommitmentOrganizationName));
        tvOrganizationField.setText(null);

        this.loadOrganizationSuggestions();
    }

    /**
     * The item loop repeats the same VTO and valid filter that getAvailableInstitutions already
     * applied. This keeps items and the institutions array aligned index by index, which
     * onInstitutionSelected relies on when it reads institutions[which].
     */
    private void showAvailableInstitutionPicker() {
        UserProfile profile = SessionStore.instance.getProfile();
        if (profile == null) {
            return;
        }

        final Institution[] institutions = this.getAvailableInstitutions();
        if (institutions.length < 1) {
            return;
        }

        List<String> items = new ArrayList<>();
        for (Institution institution : institutions) {
            if (this.isRequestingVto() && !institution.isVTOEnabled()) {
                continue;
            }
            if (institution.valid != null && institution.valid > 0) {
                items.add(institution.name);
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(this.getResources().getString(R.string.choose_organization_question));
        builder.setItems(items.toArray(new String[items.size()]),
                (dialog, which) -> onInstitutionSelected(institutions, profile, dialog, which));
        builder.show();
    }


    /**
     * Called once, from the first onResume. The delete listener is built here so onDeleteClick can
     * pass it to the confirm dialog.
     */
    private void bindClickListeners() {
        final DialogInterface.OnClickListener deleteListener = (dialog, which) -> onDeleteConfirmed(dialog, which);

        this.findViewById(R.id.tvLblPastCommitmentInstitution).setOnClickListener(view -> onInstitutionLabelClick(view));
        this.findViewById(R.id.tvTfPastCommitmentInstitution).setOnClickListener(view -> onInstitutionClick(view));
        this.findViewById(R.id.btnPastCommitmentSave).setOnClickListener(view -> onSaveClick(view));
        this.findViewById(R.id.btnPastCommitmentDelete).setOnClickListener(view -> onDeleteClick(deleteListener, view));
        this.findViewById(R.id.tvChPastCommitmentDateWhen).setOnClickListener(view -> onPickStartDate(view));
        this.findViewById(R.id.tvChPastCommitmentTime).setOnClickListener(view -> onPickStartTime(view));
        // Touches on the scroll view hide the soft keyboard.
        AppUtils.hideKeyboardOnTouch(this.findViewById(R.id.svEditPastCommitmentVolunteerInfo), this.context);
    }

    /**
     * Fills the form from the mode fields. Order matters: the field setups and the VTO row come
     * first; then the institution is resolved and pushed into the session; then text, labels and
     * surveys are filled. The organization watcher is attached last, so the setText of the
     * opportunity's cause below does not fire it and clear coordinator data.
     */
    private void populateForm() {
        this.setupOrganizationField();
        this.setupOpportunityField();
        this.watchDurationFields();
        this.setupVtoCheckbox();

        TextView instructions = (TextView) this.findViewById(R.id.svPastCommitmentInstructions);
        if (this.isRequestingVto()) {
            // A VTO request shows the institution's VTO sidebar text. An edit shows the edit
            // sidebar. A new past commitment keeps the layout's text.
            instructions.setText(this.getVtoString("sidebar"));
        } else if (this.editedCommitment != null) {
            instructions.setText(R.string.view_edit_past_commitment_sidebar);
        }

        // Hides the VTO row unless isVtoAvailable, and otherwise fills its text and checkbox tint.
        this.updateVtoOption();

        Button saveButton = (Button) this.findViewById(R.id.btnPastCommitmentSave);
        if (this.editedCommitment != null) {
            this.findViewById(R.id.btnPastCommitmentDelete).setVisibility(View.VISIBLE);
            saveButton.setText(R.string.update_past_commitment);
        } else if (this.isRequestingVto()) {
            saveButton.setText(R.string.save_personal_vto_entry);
        }

        // Only when an institution resolves does activeInstitutionId stop being -1.
        // submitCommitment, refreshSurveys and onInstitutionSelected read that id.
        Institution institution = this.getInstitution();
        if (institution != null) {
            this.activeInstitutionId = institution.id;

            // switch global if necessary
            Institution globalInstitution = SessionStore.instance.getCurrentInstitution(this.context);
            // If the resolved institution differs from the session's current one, the session is
            // switched. super.refreshHeader is called, not this class's override, so the VTO row
            // and surveys are not refreshed twice; populateForm refreshes them further down.
            if (globalInstitution == null || !globalInstitution.id.equals(institution.id)) {
                SessionStore.instance.setInstitution(this.context, institution);
                super.refreshHeader();
            }

            TextView institutionTextView = (TextView) this.findViewById(R.id.tvTfPastCommitmentInstitution);
            institutionTextView.setText(institution.name);

            // if multiple institutions, show arrow
            int institutionCount = SessionStore.instance.getInstitutionCount();
            // The current institution is read again after the possible switch above. The dropdown
            // arrow appears when there are several institutions or the session still points
            // elsewhere.
            Institution currentInstitution = SessionStore.instance.getCurrentInstitution(this.context);
            boolean wasOverridden = currentInstitution == null
                    || !currentInstitution.id.equals(institution.id);

            if (institutionCount > 1 || wasOverridden) {
                this.findViewById(R.id.ivCtrlPastCommitmentInstitution).setVisibility(View.VISIBLE);
            }

            // institution cannot be changed for timeslots, existing commitments or a single institution
            Institution[] availableInstitutions = this.getAvailableInstitutions();
            // The field is greyed out and made unclickable for timeslots, existing commitments, or
            // when at most one institution passes getAvailableInstitutions' filter.
            if (this.timeslot != null || this.editedCommitment != null || availableInstitutions.length <= 1) {
                institutionTextView.setClickable(false);
                institutionTextView.setEnabled(false);
                institutionTextView.setTextColor(Color.LTGRAY);
            }
        }

        final TextView tvCategory = (TextView) this.findViewById(R.id.tvTfPastCommitmentOpportunityCategory);
        final TextView tvCoordinatorName = (TextView) this.findViewById(R.id.tvTfPastCommitmentCoordinatorName);
        final TextView tvCoordinatorEmail = (TextView) this.findViewById(R.id.tvTfPastCommitmentCoordinatorEmail);
        final TextView tvCoordinatorPhone = (TextView) this.findViewById(R.id.tvTfPastCommitmentCoordinatorPhone);
        final TextView tvTimezone = (TextView) this.findViewById(R.id.tvPastCommitmentEditTimezone);
        tvTimezone.setVisibility(View.GONE);
        TimeZone timeZone = null;

        // An opportunity prefills the organization (its cause), the name, the category and any
        // coordinator. The category lookup needs opportunity.category to be non-null.
        if (this.opportunity != null) {
            ((TextView) this.findViewById(R.id.tvTfPastCommitmentOrganizationName)).setText(this.opportunity.cause);
            ((TextView) this.findViewById(R.id.tvTfPastCommitmentOpportunityName)).setText(this.opportunity.name);
            tvCategory.setText(this.opportunity.category.name);
            if (this.opportunity.coordinator != null) {
                tvCoordinatorName.setText(this.opportunity.coordinator.name);
                tvCoordinatorEmail.setText(this.opportunity.coordinator.email);
                tvCoordinatorPhone.setText(this.opportunity.coordinator.phone);
            }

            // disable editing for timeslots
            if (this.timeslot != null) {
                TextView orgTextView = (TextView) this.findViewById(R.id.tvTfPastCommitmentOrganizationName);
                orgTextView.setEnabled(false);
                orgTextView.setTextColor(Color.LTGRAY);

                TextView opportunityTextView = (TextView) this.findViewById(R.id.tvTfPastCommitmentOpportunityName);
                opportunityTextView.setEnabled(false);
                opportunityTextView.setTextColor(Color.LTGRAY);

                TextView categoryTextView = (TextView) this.findViewById(R.id.tvTfPastCommitmentOpportunityCategory);
                categoryTextView.setEnabled(false);
                categoryTextView.setTextColor(Color.LTGRAY);

                // timeslot timezone
                timeZone = this.opportunity.getTimeZone();
                if (timeZone != null) {
                    tvTimezone.setBackgroundColor(SessionStore.instance.getAdjustedColor(this.context));
                    tvTimezone.setText(this.getResources()
                            .getString(R.string.timezone_column) + " " + this.opportunity.getTimeZoneDisplayName());
                    tvTimezone.setVisibility(View.VISIBLE);
                }
            }
        }

        // Each field gets two values. The text is for display. The tag holds the ISO date or the
        // time with seconds, and submitCommitment reads the tags back through
        // DateTimePickerHelper.
        if (this.startCal != null) {
            Date date = this.startCal.getTime();
            TextView tvTfPastCommitmentStartDate = (TextView) this.findViewById(R.id.tvTfPastCommitmentDateWhen);
            tvTfPastCommitmentStartDate.setText(AppUtils.formatMediumDate(date, timeZone));
            tvTfPastCommitmentStartDate.setTag(AppUtils.formatIsoDate(date, timeZone));

            TextView tvTfPastCommitmentStartTime = (TextView) this.findViewById(R.id.tvTfPastCommitmentTime);
            tvTfPastCommitmentStartTime.setText(AppUtils.formatTime12Hour(date, timeZone));
            tvTfPastCommitmentStartTime.setTag(AppUtils.formatTimeSeconds(date, timeZone));
        }

        // duration
        if (this.durationMinutes != null && this.durationMinutes > 0) {
            ((TextView) this.findViewById(R.id.etTfPastCommitmentHours))
                    .setText(String.format(Locale.US, "%d", this.durationMinutes / 60));
            ((TextView) this.findViewById(R.id.etTfPastCommitmentMinutes))
                    .setText(String.format(Locale.US, "%d", this.durationMinutes % 60));
        }

        // Only an edited commitment brings a message. Its presence later keeps the coordinator
        // section visible, through shouldHideCoordinator.
        if (this.editedCommitment != null) {
            ((TextView) this.findViewById(R.id.tvTfPastCommitmentMessage)).setText(this.editedCommitment.message);
        }

        // The category and organization pickers are bound only without a timeslot. With a timeslot
        // those fields are locked, so their loading spinners are hidden at once instead of waiting
        // for the settings reply.
        if (this.timeslot == null) {
            this.findViewById(R.id.ivCtrlPastCommitmentOpportunityCategory).setOnClickListener(view -> onCategoryClick(view));
            this.findViewById(R.id.ivCtrlPastCommitmentOrganization).setOnClickListener(view -> onOrganizationClick(view));
        } else {
            this.findViewById(R.id.pbPastCommitmentOpportunityCategory).setVisibility(View.GONE);
            this.findViewById(R.id.pbPastCommitmentOrganization).setVisibility(View.GONE);
        }

        // hide extra sections unless they have a value
        this.updateCoordinatorVisibility();
        // Runs after updateCoordinatorVisibility. Both read getInstitution, and applyFieldLabels
        // also needs startCal to choose between the past and future wording.
        this.applyFieldLabels();

        // INITIAL CATEGORY AND SURVEYS
        this.refreshSurveys();

        AutoCompleteTextView etOrgName =
                (AutoCompleteTextView) this.findViewById(R.id.tvTfPastCommitmentOrganizationName);
        // Each change to the organization text runs through afterTextChanged. It clears
        // coordinator values it had auto-filled, then looks for an exact name match to fill
        // coordinator details, pick the category and load opportunity names.
        etOrgName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // A coordinator field is cleared only while it still equals the value this watcher put
            // there. For example, if "Pat" was filled and the user changed it to "Pat Lee", it is
            // kept. An empty tracker matches an empty field, so clearing it changes nothing.
            @Override
            public void afterTextChanged(Editable s) {
                // clear coordinator info that was auto-populated from an earlier organization
                if (autoFilledCoordinatorName.equals(tvCoordinatorName.getText().toString())) {
                    tvCoordinatorName.setText("");
                    autoFilledCoordinatorName = "";
                }
                if (autoFilledCoordinatorEmail.equals(tvCoordinatorEmail.getText().toString())) {
                    tvCoordinatorEmail.setText("");
                    autoFilledCoordinatorEmail = "";
                }
                if (autoFilledCoordinatorPhone.equals(tvCoordinatorPhone.getText().toString())) {
                    tvCoordinatorPhone.setText("");
                    autoFilledCoordinatorPhone = "";
                }

                // organizations stays null until the settings reply arrives, so typing before then
                // only updates visibility.
                if (organizations == null) {
                    // no data yet; just try to show/hide as appropriate
                    updateCoordinatorVisibility();
                    return;
                }

                Institution institution = EditPastCommitmentActivity.this.getInstitution();
                // Id 0 stands in for "no institution", so no organization whose institution
                // differs from 0 can match.
                Integer institutionId = institution != null && institution.id != null ? institution.id : 0;
                // When the institution hides past-commitment coordinator fields, contact details
                // are not auto-filled. The category and opportunity suggestions still are.
                boolean hideContact = institution != null && institution.hidePastCommitmentCoordinatorFields();

                String orgName = s.toString();

                // A match needs the same institution and a case-insensitive equal name. The first
                // match ends the loop, so duplicates later in the array are ignored.
                for (Organization org : organizations) {
                    if (org.institution.equals(institutionId) && org.name.equalsIgnoreCase(orgName)) {

                        // auto populate contact info when corresponding organization is chosen
                        if (org.coordinator != null && !hideContact) {
                            // Only empty fields are filled, so text the user typed is never
                            // overwritten. The filled value is remembered, so the next text change
                            // can take it back out.
                            if (!AppUtils.isNullOrEmpty(org.coordinator.name)
                                    && tvCoordinatorName.getText().toString().equals("")) {
                                tvCoordinatorName.setText(org.coordinator.name);
                                autoFilledCoordinatorName = org.coordinator.name;
                            }
                            if (!AppUtils.isNullOrEmpty(org.coordinator.email)
                                    && tvCoordinatorEmail.getText().toString().equals("")) {
                                tvCoordinatorEmail.setText(org.coordinator.email);
                                autoFilledCoordinatorEmail = org.coordinator.email;
                            }
                            if (!AppUtils.isNullOrEmpty(org.coordinator.phone)
                                    && tvCoordinatorPhone.getText().toString().equals("")) {
                                tvCoordinatorPhone.setText(org.coordinator.phone);
                                autoFilledCoordinatorPhone = org.coordinator.phone;
                            }
                        }

                        // autoselect category
                        if (categoriesByInstitution != null) {
                            // The map has raw types, and entries are cast to Category[] by
                            // institution id. The first category whose id equals the
                            // organization's category sets the field text and rebuilds the
                            // surveys.
                            Category[] categories = (Category[]) categoriesByInstitution.get(institutionId);
                            if (categories != null) {
                                for (Category category : categories) {
                                    if (org.category.equals(category.id)) {
                                        tvCategory.setText(category.name);
                                        // pick up survey changes if category changes
                                        refreshSurveys();
                                        break;
                                    }
                                }
                            }
                        }

                        // auto-populate suggested opportunities
                        setOpportunitySuggestions(org);

                        // If no organization matches, the opportunity suggestions from any earlier
                        // match are left in place.
                        break;
                    }
                }

                // Runs on every change, because the fields cleared or filled above feed into
                // shouldHideCoordinator.
                updateCoordinatorVisibility();
            }
        });
    }

    /**
     * A VTO request always counts as past. Otherwise only an edited commitment whose ispast is 2
     * does. A true result locks the VTO checkbox in setupVtoCheckbox.
     */
    private boolean isPastCommitment() {
        if (this.isRequestingVto()) {
            return true;
        }

        return this.editedCommitment != null && this.editedCommitment.ispast == 2;
    }

    /**
     * The checks run in order, and the first to decide wins. No institution means show. Required
     * coordinator contact means show. Any non-blank name, email, phone or message means show. Only
     * then does the institution's hide flag decide.
     */
    private boolean shouldHideCoordinator() {
        Institution institution = this.getInstitution();

        // require coordinator overrides hidden fields
        if (institution == null) {
            return false;
        }
        if (institution.requirecoordinatorcontact > 0) {
            return false;
        }

        // don't hide if there's data in the fields
        if (!AppUtils.isNullOrEmpty(((TextView) this.findViewById(R.id.tvTfPastCommitmentCoordinatorName)).getText()
                .toString().trim())) {
            return false;
        }
        if (!AppUtils.isNullOrEmpty(((TextView) this.findViewById(R.id.tvTfPastCommitmentCoordinatorEmail)).getText()
                .toString().trim())) {
            return false;
        }
        if (!AppUtils.isNullOrEmpty(((TextView) this.findViewById(R.id.tvTfPastCommitmentCoordinatorPhone)).getText()
                .toString().trim())) {
            return false;
        }
        if (!AppUtils.isNullOrEmpty(((TextView) this.findViewById(R.id.tvTfPastCommitmentMessage)).getText()
                .toString().trim())) {
            return false;
        }

        return institution.hidePastCommitmentCoordinatorFields();
    }

    /**
     * The phone row hides with the whole section. Otherwise it shows while the phone field has
     * text, and else follows the institution's per-field hidden setting for "coordinator_phone".
     */
    private boolean shouldHidePhone() {
        // hide entire coordinator section regardless of phone hidden status
        if (this.shouldHideCoordinator()) {
            return true;
        }

        // don't hide if there's data in the phone field
        if (!AppUtils.isNullOrEmpty(((TextView) this.findViewById(R.id.tvTfPastCommitmentCoordinatorPhone)).getText()
                .toString().trim())) {
            return false;
        }

        Institution institution = this.getInstitution();
        return institution != null && institution.volunteerAddedFieldIsHidden("coordinator_phone");
    }

    /**
     * The heading, name, email and message rows share one flag. The phone row has its own flag,
     * which is also true whenever the section is hidden.
     */
    private void updateCoordinatorVisibility() {
        boolean hideCoordinator = this.shouldHideCoordinator();
        boolean hidePhone = this.shouldHidePhone();

        this.findViewById(R.id.tvLblPastCommitmentWho)
                .setVisibility(hideCoordinator ? View.GONE : View.VISIBLE);
        this.findViewById(R.id.llRowPastCommitmentCoordinatorName)
                .setVisibility(hideCoordinator ? View.GONE : View.VISIBLE);
        this.findViewById(R.id.llRowPastCommitmentCoordinatorEmail)
                .setVisibility(hideCoordinator ? View.GONE : View.VISIBLE);
        this.findViewById(R.id.llRowPastCommitmentCoordinatorPhone)
                .setVisibility(hidePhone ? View.GONE : View.VISIBLE);
        this.findViewById(R.id.llRowPastCommitmentMessage)
                .setVisibility(hideCoordinator ? View.GONE : View.VISIBLE);
    }

    /**
     * The institution may override the label for a field key. The default string resource is
     * passed in as the fallback. A layout without the given view is skipped.
     */
    private void setFieldLabel(Institution institution, Integer fieldId, String fieldName, Integer defaultLabelResId) {
        TextView labelView = this.findViewById(fieldId);
        if (labelView == null) {
            return;
        }

        labelView.setText(institution
                .volunteerAddedFieldLabel(fieldName, this.getString(defaultLabelResId)));
    }

    /**
     * Picks the future wording for the what and when labels when isDateInFuture is true. A VTO
     * request always takes the future wording, and a null startCal takes the past wording. Nothing
     * changes without an institution.
     */
    private void applyFieldLabels() {
        Institution institution = this.getInstitution();
        if (institution == null) {
            return;
        }

        // specify labels for future or past commitments
        int whatId, whenId;
        if (this.isDateInFuture()) {
            whatId = R.string.lbl_commitment_what_future;
            whenId = R.string.lbl_commitment_when_future;
        } else {
            whatId = R.string.lbl_commitment_what;
            whenId = R.string.lbl_commitment_when;
        }

        this.setFieldLabel(institution, R.id.tvLblPastCommitmentOrganization, "organization", R.string.lbl_organization);
        this.setFieldLabel(institution, R.id.tvLblPastCommitmentWhat, "what", whatId);
        this.setFieldLabel(institution, R.id.tvLblPastCommitmentOpportunityName, "opportunity", R.string.lbl_opportunity);
        this.setFieldLabel(institution, R.id.tvLblPastCommitmentOpportunityCategory, "category", R.string.lbl_category);
        this.setFieldLabel(institution, R.id.tvLblPastCommitmentDateWhen, "when", whenId);
        this.setFieldLabel(institution, R.id.tvLblPastCommitmentTime, "time", R.string.lbl_time);
        this.setFieldLabel(institution, R.id.tvLblPastCommitmentDate, "date", R.string.lbl_date);
        this.setFieldLabel(institution, R.id.tvLblPastCommitmentDuration, "duration", R.string.lbl_duration);
        this.setFieldLabel(institution, R.id.tvLblPastCommitmentWho, "who", R.string.lbl_contact);
        this.setFieldLabel(institution, R.id.tvLblPastCommitmentCoordinatorName, "coordinator_name", R.string.lbl_coordinator_name);
        this.setFieldLabel(institution, R.id.tvLblPastCommitmentCoordinatorEmail, "coordinator_email", R.string.lbl_coordinator_email);
        this.setFieldLabel(institution, R.id.tvLblPastCommitmentCoordinatorPhone, "coordinator_phone", R.string.lbl_coordinator_phone);
        this.setFieldLabel(institution, R.id.tvLblPastCommitmentMessage, "message", R.string.lbl_message);

        // apply contrast and brand colors
        int contrastColor = SessionStore.instance.getContrastColor(this.context);

        ((TextView) this.findViewById(R.id.tvLblPastCommitmentWhat)).setTextColor(contrastColor);
        ((TextView) this.findViewById(R.id.tvLblPastCommitmentDateWhen)).setTextColor(contrastColor);
        ((TextView) this.findViewById(R.id.tvLblPastCommitmentWho)).setTextColor(contrastColor);
        ((TextView) this.findViewById(R.id.btnPastCommitmentDelete)).setTextColor(contrastColor);

        // The save button's background takes the session's brand color, and the labels and the
        // delete text take the contrast color above.
        int brandColor = SessionStore.instance.getBrandColor(this.context);
        this.findViewById(R.id.btnPastCommitmentSave).setBackgroundColor(brandColor);
    }

    /**
     * Rebuilds the survey section. Surveys come from the edited commitment, else the timeslot's
     * opportunity, else the settings reply filtered to the current institution. Each is then
     * filtered by category, by editability and by when it applies, and the shown layouts are
     * collected in surveyLayouts for submitCommitment and onRequestError. Without a commitment or
     * timeslot it returns early, leaving the section untouched, until both the institution and the
     * settings surveys exist.
     */
    private void refreshSurveys() {
        HHOpportunitySurvey[] availableSurveys;

        // surveys come from the commitment, the timeslot's opportunity, or the
        // settings response filtered to the active institution
        if (this.editedCommitment != null) {
            availableSurveys = this.editedCommitment.surveys;
        } else if (this.timeslot != null) {
            // In timeslot mode, surveys come from the opportunity's own list, not from the
            // settings reply.
            availableSurveys = this.opportunity.surveys;
        } else {
            Institution institution = this.getInstitution();
            if (institution == null || settingsSurveys == null) {
                return;
            }

            // filter to matching institution
            List<HHOpportunitySurvey> institutionSurveys = new ArrayList<>();
            for (HHOpportunitySurvey survey : settingsSurveys) {
                if (survey.institution != null && survey.institution.equals(institution.id)) {
                    institutionSurveys.add(survey);
                }
            }
            availableSurveys = institutionSurveys.toArray(new HHOpportunitySurvey[0]);
        }

        // A null source becomes an empty array. The loop then adds nothing, and the section is
        // hidden at the end.
        if (availableSurveys == null) {
            availableSurveys = new HHOpportunitySurvey[0];
        }

        // resolve id of the selected category
        Category[] categories = categoriesByInstitution == null ? null
                : (Category[]) categoriesByInstitution.get(this.activeInstitutionId);
        // Stays 0 when no categories are loaded or no name matches. That 0 is what
        // isCategoryExcluded receives.
        int selectedCategoryId = 0;


        // The category is found by comparing the trimmed field text with each name, ignoring case.
        // The lookup uses activeInstitutionId, not getInstitution.
        if (categories != null) {
            String category = ((TextView) this.findViewById(R.id.tvTfPastCommitmentOpportunityCategory))
                    .getText().toString().trim();
            for (Category cat : categories) {
                if (!cat.name.equalsIgnoreCase(category)) {
                    continue;
                }

                selectedCategoryId = cat.id;
                break;
            }
        }

        // loop through surveys and build array
        LinearLayout llSurvey = (LinearLayout) this.findViewById(R.id.llReserveSurveys);
        // Views and the layout list are emptied on every call, so layouts that no longer pass the
        // filters drop out. Their answers stay in the cache.
        llSurvey.removeAllViews();

        this.surveyLayouts.clear();
        for (HHOpportunitySurvey availableSurvey : availableSurveys) {
            if (availableSurvey.isCategoryExcluded(selectedCategoryId)) {
                continue;
            }

            // Skips surveys SessionStore does not know, and surveys whose existing response can no
            // longer be edited.
            HHSurvey survey = SessionStore.instance.getSurvey(availableSurvey.id);
            if (survey == null) {
                continue;
            }

            HHSurveyResponse response = SessionStore.instance.getSurveyResponse(survey, availableSurvey.response);
            if (response != null && !response.canEditResponse()) {
                continue;
            }

            if (availableSurvey.when == null) {
                continue;
            }

            // "on-signup" surveys are always shown. "on-recording" and "on-validating" surveys are
            // shown only in timeslot mode when no response exists yet. For example, an
            // "on-validating" survey is skipped when editing a commitment with no timeslot. Any
            // other value is skipped.
            boolean valid = availableSurvey.when.equals("on-signup");
            if (this.timeslot != null && response == null
                    && (availableSurvey.when.equals("on-recording") || availableSurvey.when.equals("on-validating"))) {
                valid = true;
            }

            if (!valid) {
                continue;
            }

            // attempt to reuse layout, if possible
            HHSurveyLayout sv = (HHSurveyLayout) this.surveyLayoutCache.get(availableSurvey.id);
            if (sv == null) {
                sv = availableSurvey.createSurveyLayout(this.context);
                if (sv == null) {
                    continue;
                }
                surveyLayoutCache.put(availableSurvey.id, sv);
            }

            this.surveyLayouts.add(sv);

            // Each survey gets a bold, all-caps, 18-unit title in the contrast color, or a blank
            // title when the survey has none.
            TextView label = new TextView(this.context);
            label.setText(AppUtils.isNullOrEmpty(survey.title) ? "" : survey.title);
            label.setAllCaps(true);
            label.setTextSize(18);
            label.setTypeface(null, Typeface.BOLD);
            label.setTextColor(SessionStore.instance.getContrastColor(this.context));

            LinearLayout.LayoutParams params;

            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // The title has 15dp on the left, 10dp on top, 5dp on the right and none below,
            // converted to pixels for this context.
            params.setMargins(DimenUtils.dpToPx(15, this.context),
                    DimenUtils.dpToPx(10, this.context),
                    DimenUtils.dpToPx(5, this.context),
                    0);
            llSurvey.addView(label, params);

            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            llSurvey.addView(sv, params);
        }

        // hide entire survey section if there aren't any surveys
        llSurvey.setVisibility(this.surveyLayouts.size() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * The row is made visible first, so a call after institution availability changes can show it
     * again. The checkbox tint uses a darker shade (-0.35) of the background for the checked state
     * and body_bg for all other states. ColorStateList takes the first matching state set, so the
     * checked set must come before the empty default.
     */
    private void updateVtoOption() {
        LinearLayout vtoRow = (LinearLayout) this.findViewById(R.id.llRowPastCommitmentVto);
        vtoRow.setVisibility(View.VISIBLE);

        if (!this.isVtoAvailable()) {
            vtoRow.setVisibility(View.GONE);
            return;
        }

        TextView vtoText = (TextView) this.findViewById(R.id.tvTfPastCommitmentVtoCompleted);
        vtoText.setText(this.getVtoString("commitapply"));

        int[][] states = new int[][]{
                new int[]{android.R.attr.state_checked},
                new int[]{}
        };

        int backdropColor = SessionStore.instance.getBackgroundColor(this.context);
        int[] colors = new int[]{ AppUtils.shadeColor(backdropColor, -0.35f), getResources().getColor(R.color.body_bg) };

        ColorStateList checkBoxColorStateList = new ColorStateList(states, colors);
        ((CheckBox) this.findViewById(R.id.cbPastCommitmentVto)).setButtonTintList(checkBoxColorStateList);
    }

    /**
     * The checks run in order, and the first failure's message is returned. The opportunity name
     * and category are required unless the opportunity was created by an admin. The time field
     * must have text. Email and phone are validated only when filled. Required coordinator contact
     * needs an email or phone whenever the organization or opportunity name is blank. A new entry
     * needs an institution with a positive valid flag. Returns an empty string on success.
     */
    private String validateForm() {
        // validate form
        if ((this.opportunity == null || !this.opportunity.isAdminCreated())
                && AppUtils.isNullOrEmpty(((TextView) this.findViewById(R.id.tvTfPastCommitmentOpportunityName)).getText()
                .toString())) {
            return this.getResources().getString(R.string.error_missing_opportunity);
        } else if ((this.opportunity == null || !this.opportunity.isAdminCreated())
                && AppUtils.isNullOrEmpty(((TextView) this.findViewById(R.id.tvTfPastCommitmentOpportunityCategory)).getText()
                .toString())) {
            return this.getResources().getString(R.string.error_missing_category);
        }

        // Only the time field's text is checked here, though the message names the date. A missing
        // parsed date is caught later in submitCommitment.
        if (AppUtils.isNullOrEmpty(((TextView) this.findViewById(R.id.tvTfPastCommitmentTime)).getText().toString())) {
            return this.getResources().getString(R.string.error_missing_commitment_date);
        }

        String coordinatorEmail = ((EditText) this.findViewById(R.id.tvTfPastCommitmentCoordinatorEmail)).getText().toString();
        if (!AppUtils.isNullOrEmpty(coordinatorEmail) && !Patterns.EMAIL_ADDRESS.matcher(coordinatorEmail).matches()) {
            return this.getResources().getString(R.string.error_invalid_email);
        }

        String coordinatorPhone = ((EditText) this.findViewById(R.id.tvTfPastCommitmentCoordinatorPhone)).getText().toString();
        if (!AppUtils.isNullOrEmpty(coordinatorPhone) && !AppUtils.isValidPhoneNumber(coordinatorPhone)) {
            return this.getResources().getString(R.string.invalid_phone_number);
        }

        Institution institution = this.getInstitution();
        if (institution != null && institution.requirecoordinatorcontact > 0) {
            if ((AppUtils.isNullOrEmpty(((TextView) this.findViewById(R.id.tvTfPastCommitmentOrganizationName)).getText()
                    .toString())
                    || AppUtils.isNullOrEmpty(((TextView) this.findViewById(R.id.tvTfPastCommitmentOpportunityName)).getText()
                    .toString()))
                    && AppUtils.isNullOrEmpty(coordinatorEmail)
                    && AppUtils.isNullOrEmpty(coordinatorPhone)) {
                return this.getResources().getString(R.string.error_coordinator_contact);
            }
        }

        if (this.editedCommitment == null) {
            if (institution == null || institution.valid == null || institution.valid <= 0) {
                return this.getResources().getString(R.string.error_missing_institution);
            }
        }

        return "";
    }

    /**
     * Builds and sends the request. Without a timeslot it sends the typed names, the matched
     * organization id and the resolved category. With a timeslot it sends only the timeslot id.
     * Several checks after validateForm can still stop here with an alert, before any request is
     * sent.
     */
    private void submitCommitment() {
        HHRequestCommitment commitment = new HHRequestCommitment();
        if (this.timeslot == null) {
            commitment.opportunityname = ((EditText) this.findViewById(R.id.tvTfPastCommitmentOpportunityName)).getText().toString().trim();
            commitment.organizationname = ((AutoCompleteTextView) this.findViewById(R.id.tvTfPastCommitmentOrganizationName)).getText().toString().trim();
            // 0 means no known organization matched. Only organizations with a positive id, the
            // same active institution and a case-insensitive equal name replace it.
            commitment.organizationid = 0;

            // match given organization name to ID, if available
            if (this.organizations != null && this.organizations.length > 0) {
                for (Organization org : this.organizations) {
                    if (org.institution.equals(this.activeInstitutionId)
                            && org.name.equalsIgnoreCase(commitment.organizationname)
                            && org.id > 0) {
                        commitment.organizationid = org.id;
                        break;
                    }
                }
            }

            // try to resolve selected choice
            Category[] categories = this.categoriesByInstitution == null ? null
                    : (Category[]) this.categoriesByInstitution.get(this.activeInstitutionId);
            // Categories are required here even when validateForm passed, because the id must come
            // from the loaded map, for example before the settings reply arrives.
            if (categories == null || categories.length <= 0) {
                AppUtils.showAlert(this.getResources().getString(R.string.error_no_categories),
                        this.getResources().getString(R.string.whoops_sentence),
                        this.context);
                return;
            }

            String category = ((TextView) this.findViewById(R.id.tvTfPastCommitmentOpportunityCategory)).getText().toString().trim();
            for (Category cat : categories) {
                if (!cat.name.equalsIgnoreCase(category)) {
                    continue;
                }

                commitment.categoryid = cat.id;
                break;
            }

            // fall back to the opportunity's category
            if (commitment.categoryid == null && this.opportunity != null) {
                // Reached when no loaded name matches the field. The opportunity's category id is
                // used if there is an opportunity.
                commitment.categoryid = this.opportunity.category.id;
            }

            if (commitment.categoryid == null) {
                AppUtils.showAlert(this.getResources().getString(R.string.error_missing_category),
                        this.getResources().getString(R.string.whoops_sentence),
                        this.context);
                return;
            }
        } else {
            commitment.timeslotid = this.timeslot.id;
        }

        // grab start date and time
        Calendar dateTime = DateTimePickerHelper.getDateFromView((TextView) this.findViewById(R.id.tvTfPastCommitmentDateWhen));
        // dateTime may be null when the date view has no usable value. The time tag is applied
        // only to a parsed date, and the null case is reported after the durations are read.
        if (dateTime != null) {
            // a timeslot's date and time are shown in its opportunity's zone (populateForm)
            if (this.timeslot != null && this.opportunity.getTimeZone() != null) dateTime.setTimeZone(this.opportunity.getTimeZone());
            // applyTimeTag merges the stored time onto the date, after the zone switch above. The
            // zone change has to come first so the time is read in that zone.
            dateTime = DateTimePickerHelper.applyTimeTag(dateTime, (TextView) this.findViewById(R.id.tvTfPastCommitmentTime));
        }

        // grab length
        int hours = 0;
        // A blank or non-numeric field counts as 0. For example, hours "" and minutes "45" give 45
        // minutes.
        try {
            hours = Integer.parseInt(((EditText) this.findViewById(R.id.etTfPastCommitmentHours)).getText().toString());
        } catch (NumberFormatException nfe) {
        }
        int minutes = 0;
        try {
            minutes = Integer.parseInt(((EditText) this.findViewById(R.id.etTfPastCommitmentMinutes)).getText().toString());
        } catch (NumberFormatException nfe) {
        }

        if (dateTime == null) {
            AppUtils.showAlert(this.getResources().getString(R.string.missing_start),
                    this.getResources().getString(R.string.whoops_sentence),
                    this.context);
            return;
        }

        // With an opportunity, its own API formatter builds the start string. Otherwise
        // DateFormatter formats the instant.
        commitment.start = this.opportunity != null
                ? this.opportunity.getAPIDateTimeString(dateTime)
                : DateFormatter.formatApiDateTime(dateTime.getTime());

        // Hours and minutes are added up. For example, 1 hour and 30 minutes give 90. A total of
        // zero or below is rejected.
        commitment.duration = (hours * 60) + minutes;
        if (commitment.duration <= 0) {
            AppUtils.showAlert(this.getResources().getString(R.string.invalid_duration),
                    this.getResources().getString(R.string.whoops_sentence),
                    this.context);
            return;
        }

        CheckBox vtoCheckbox = (CheckBox) this.findViewById(R.id.cbPastCommitmentVto);
        // When VTO is available and checked, the whole duration is claimed as VTO. Otherwise
        // usevto is left unset.
        if (this.isVtoAvailable() && vtoCheckbox.isChecked()) {
            commitment.usevto = commitment.duration;
        }

        // grab contact info if visible otherwise leave blank
        if (!this.shouldHideCoordinator()) {
            commitment.coordinator = new OpportunityCoordinator();
            commitment.coordinator.name = ((EditText) this.findViewById(R.id.tvTfPastCommitmentCoordinatorName))
                    .getText().toString().trim();
            commitment.coordinator.email = ((EditText) this.findViewById(R.id.tvTfPastCommitmentCoordinatorEmail))
                    .getText().toString().trim();

            if (!this.shouldHidePhone()) {
                commitment.coordinator.phone = ((EditText) this.findViewById(R.id.tvTfPastCommitmentCoordinatorPhone))
                        .getText().toString().trim();
            }

            commitment.message = ((EditText) this.findViewById(R.id.tvTfPastCommitmentMessage))
                    .getText().toString().trim();
        }

        // extract survey responses
        if (this.surveyLayouts.size() > 0) {
            commitment.surveys = new HHSurveyRequest[this.surveyLayouts.size()];
            for (int c = 0; c < this.surveyLayouts.size(); c++) {
                HHSurveyRequest surveyResponse = ((HHSurveyLayout) this.surveyLayouts.get(c)).getResponse();
                // A null answer from any survey layout stops the submit before the request is
                // sent. This method shows no alert for it.
                if (surveyResponse == null) {
                    return;
                }
                commitment.surveys[c] = surveyResponse;
            }
        }

        ServiceRequest request = new ServiceRequest();
        request.commitment = commitment;

        // An update sends the existing commitment id. An add sends activeInstitutionId, with a
        // command chosen by VTO mode. Each reply arrives in onApiResponse or onRequestError under
        // the same command name.
        if (this.editedCommitment != null) {
            commitment.id = this.editedCommitment.id;
            this.saveTask = new ApiRequestTask("volunteeradded-update", request,
                    this.context);
        } else {
            commitment.institutionid = this.activeInstitutionId;
            this.saveTask = new ApiRequestTask(this.isRequestingVto() ?
                    "vtorequest-add" : "pastcommitment-add",
                    request, this.context);
        }
        this.saveTask.progressMessage = "Saving commitment...";
        this.saveTask.execute();
    }

    /**
     * VTO is offered in three cases, checked in order: for VTO requests; when the edited
     * commitment's timeslot carries a positive VTO amount; or when the institution has VTO on and
     * does not disable it for past commitments.
     */
    private boolean isVtoAvailable() {
        if (this.isRequestingVto()) {
            return true;
        }
        if (this.getVtoAmount() > 0) {
            return true;
        }

        Institution institution = this.getInstitution();
        if (institution != null && institution.isVTOEnabled()) {
            return !institution.isVTODisabledForPastCommitments();
        }

        return false;
    }

    /**
     * Non-zero only when editing. It takes the timeslot field, else the commitment's own timeslot,
     * and returns its VTO amount when that amount is present.
     */
    private int getVtoAmount() {
        if (this.editedCommitment == null) {
            return 0;
        }
        Timeslot timeslot = this.timeslot != null ? this.timeslot : this.editedCommitment.getTimeslot();
        if (timeslot != null && timeslot.vto != null && timeslot.vto.amount != null) {
            return timeslot.vto.amount;
        }
        return 0;
    }

    /**
     * The profile's institutions that have a positive valid flag, minus those without VTO when
     * requesting VTO. The result is an empty array when there is no profile or no institutions.
     */
    private Institution[] getAvailableInstitutions() {
        UserProfile profile = SessionStore.instance.getProfile();
        if (profile == null) {
            return new Institution[0];
        }

        Institution[] institutions = profile.getInstitutions();
        if (institutions.length < 1) {
            return new Institution[0];
        }

        List<Institution> filteredInstitutions = new ArrayList<>();
        for (Institution institution : institutions) {
            if (this.isRequestingVto() && !institution.isVTOEnabled()) {
                continue;
            }
            if (institution.valid != null && institution.valid > 0) {
                filteredInstitutions.add(institution);
            }
        }
        return filteredInstitutions.toArray(new Institution[filteredInstitutions.size()]);

    }

    /**
     * Keeps the unit labels beside the duration fields singular or plural as the user types. Only
     * exactly 1 gives the singular. Blank or non-numeric input counts as 0, so it gives the
     * plural.
     */
    private void watchDurationFields() {
        ((EditText) this.findViewById(R.id.etTfPastCommitmentHours))
                .addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        int hours = 0;
                        try {
                            hours = Integer.parseInt(s.toString());
                        } catch (NumberFormatException nfe) {
                        }

                        ((TextView) EditPastCommitmentActivity.this.findViewById(R.id.tvCtrlPastCommitmentHours))
                                .setText(hours == 1 ? R.string.label_hour : R.string.label_hours);
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });

        ((EditText) this.findViewById(R.id.etTfPastCommitmentMinutes))
                .addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        int minutes = 0;
                        try {
                            minutes = Integer.parseInt(s.toString());
                        } catch (NumberFormatException nfe) {
                        }

                        ((TextView) EditPastCommitmentActivity.this.findViewById(R.id.tvCtrlPastCommitmentMinutes))
                                .setText(minutes == 1 ? R.string.label_minute : R.string.label_minutes);
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });
    }

    /**
     * For past entries and VTO requests the checkbox stays locked. It starts checked, then is
     * unchecked when editing a commitment whose timeslot carries no VTO amount.
     */
    private void setupVtoCheckbox() {
        LinearLayout vtoRow = (LinearLayout) this.findViewById(R.id.llRowPastCommitmentVto);
        CheckBox vtoCheckbox = (CheckBox) this.findViewById(R.id.cbPastCommitmentVto);

        // Listener and clickability are reset first, so each call rebuilds the same state.
        vtoRow.setOnClickListener(null);
        vtoCheckbox.setClickable(false);

        if (!this.isPastCommitment()) {
            vtoCheckbox.setClickable(true);

             // Tapping anywhere on the row toggles the checkbox through onVtoRowClick.
             vtoRow.setOnClickListener(view -> onVtoRowClick(vtoCheckbox, view));


        }
        vtoCheckbox.setChecked(true);

        // clear if editing commitment but no VTO hours were requested
        if (this.editedCommitment != null && this.getVtoAmount() <= 0) {
            vtoCheckbox.setChecked(false);
        }
    }

    /*
     * True if requesting personal VTO or the start date lies in the future
     */
    private boolean isDateInFuture() {
        if (this.isRequestingVto()) {
            return true;
        }

        if (this.startCal == null) {
            return false;
        }

        // Compared with the moment of the call, so a start later on the same day counts as future.
        Calendar now = Calendar.getInstance();
        return this.startCal.after(now);
    }

    private boolean isRequestingVto() {
        // onCreate assigns the default screen id only when screenId is still null. A screenId
        // already set to the VTO screen therefore turns on VTO mode.
        return this.screenId.equals(ScreenRegistry.ScreenId.RequestPersonalVTOActivity);
    }

    /**
     * Opens the suggestion list on focus only while the field is empty and the list is closed.
     * Once the user types, threshold 1 lets the list open on its own.
     */
    private static void onOpportunityFocusChanged(final AutoCompleteTextView tvTfPastCommitmentOpportunityName,
                                                  View v, boolean hasFocus) {
        if (!hasFocus) {
            return;
        }
        if (!tvTfPastCommitmentOpportunityName.isPopupShowing()
                && tvTfPastCommitmentOpportunityName.getText().toString().length() < 1) {
            tvTfPastCommitmentOpportunityName.showDropDown();
        }
    }

    /**
     * The same rule on tap, so a field that already has focus can still show the full list.
     */
    private static void onOpportunityClicked(AutoCompleteTextView tvTfPastCommitmentOpportunityName, View v) {
        if (!tvTfPastCommitmentOpportunityName.isPopupShowing()
                && tvTfPastCommitmentOpportunityName.getText().toString().length() < 1) {
            tvTfPastCommitmentOpportunityName.showDropDown();
        }
    }

    /**
     * After a suggestion is picked, focus is dropped and the keyboard hidden so the choice is
     * visible.
     */
    private void onOpportunitySelected(AutoCompleteTextView tvTfPastCommitmentOpportunityName,
                                       AdapterView<?> adapterView, View v, int position, long id) {
        tvTfPastCommitmentOpportunityName.clearFocus();
        AppUtils.hideKeyboard(this.context);
    }

    /**
     * The organization field uses the same rule as the opportunity field. Losing focus does
     * nothing.
     */
    private static void onOrganizationFocusChanged(AutoCompleteTextView tvTfPastCommitmentOrganizationName,
                                                   View v, boolean hasFocus) {
        if (!hasFocus) {
        } else if (!tvTfPastCommitmentOrganizationName.isPopupShowing()
                && tvTfPastCommitmentOrganizationName.getText().toString().length() < 1) {
            tvTfPastCommitmentOrganizationName.showDropDown();
        }
    }

    /**
     * A tap opens the list only while the field is empty and the list is closed.
     */
    private static void onOrganizationClicked(AutoCompleteTextView tvTfPastCommitmentOrganizationName, View v) {
        if (!tvTfPastCommitmentOrganizationName.isPopupShowing()
                && tvTfPastCommitmentOrganizationName.getText().toString().length() < 1) {
            tvTfPastCommitmentOrganizationName.showDropDown();
        }
    }

    /**
     * Picking an organization sets its text, which also fires the populateForm watcher that
     * auto-fills contact details and the category.
     */
    private void onOrganizationSelected(AutoCompleteTextView tvTfPastCommitmentOrganizationName,
                                        AdapterView<?> adapterView, View v, int position, long id) {
        tvTfPastCommitmentOrganizationName.clearFocus();
        AppUtils.hideKeyboard(this.context);
    }


    /**
     * performClick makes the checkbox toggle as if it had been tapped directly.
     */
    private static void onVtoRowClick(CheckBox vtoCheckbox, View view) {
        vtoCheckbox.performClick();
    }

    /**
     * Shows a picker with the categories of the current institution
     */
    protected void showCategoryPicker() {
        Institution institution = this.getInstitution();
        if (institution == null) {
            return;
        }

        // Here the map is looked up by the resolved institution's id, not by activeInstitutionId.
        // No categories means an alert instead of the picker.
        Category[] categories = this.categoriesByInstitution == null ? null
                : (Category[]) this.categoriesByInstitution.get(institution.id);

        if (categories == null || categories.length <= 0) {
            AppUtils.showAlert(this.getResources().getString(R.string.error_no_categories),
                    this.getResources().getString(R.string.whoops_sentence),
                    this.context);
            return;
        }

        List<String> items = new ArrayList<>();
        for (Category category : categories) {
            items.add(category.name);
        }
        final String[] categoryNames = items.toArray(new String[0]);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(this.getResources().getString(R.string.choose_category_question));
        builder.setItems(categoryNames, (dialog, which) -> onCategorySelected(categoryNames, dialog, which));
        builder.show();
    }

    /**
     * The tag stores the chosen index. refreshSurveys and submitCommitment resolve the category by
     * its name text, not by this tag.
     */
    private void onCategorySelected(String[] categoryNames, DialogInterface dialog, int which) {
        Log.i("VolunteerApp", which + " " + categoryNames[which]);
        final TextView categoryField = (TextView) this.findViewById(R.id.tvTfPastCommitmentOpportunityCategory);
        if (categoryField != null) {
            categoryField.setTag(which);
            categoryField.setText(categoryNames[which]);

            // rebuild surveys from new category
            this.refreshSurveys();
        }
    }

    /**
     * Choosing the institution already active does nothing. Otherwise the profile and
     * activeInstitutionId are updated, the label is set, and this class's refreshHeader also
     * refreshes the VTO row and surveys. Then the organization and category are cleared and
     * visibility and labels recomputed for the new institution.
     */
    private void onInstitutionSelected(Institution[] institutions, UserProfile profile, DialogInterface dialog,
                                       int which) {
        Institution selectedInstitution = institutions[which];
        if (!selectedInstitution.id.equals(this.activeInstitutionId)) {
            profile.setInstitution(this.context, selectedInstitution);
            this.activeInstitutionId = selectedInstitution.id;

            ((TextView) findViewById(R.id.tvTfPastCommitmentInstitution)).setText(selectedInstitution.name);
            this.refreshHeader();

            // reset organization and category, also changes coordinator visibility and field
            // labels
            this.resetOrganizationField();
            this.resetCategoryField();
            this.updateCoordinatorVisibility();
            this.applyFieldLabels();
        }
    }
    /**
     * A null organization, or one without opportunity names, installs an empty adapter, which
     * clears any earlier suggestions.
     */
    protected void setOpportunitySuggestions(Organization organization) {
        List<String> items = new ArrayList<>();

        // handle null as signal to reset suggestions
        if (organization == null || organization.opportunitynames == null) {
        } else {
            items.addAll(Arrays.asList(organization.opportunitynames));
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_dropdown_item_1line, items);
        AutoCompleteTextView etOpportunity = (AutoCompleteTextView) this.findViewById(R.id.tvTfPastCommitmentOpportunityName);
        etOpportunity.setAdapter(adapter);
    }

    // load organization suggestions to current institution
    protected void loadOrganizationSuggestions() {
        List<String> items = new ArrayList<>();

        Institution institution = this.getInstitution();
        if (institution != null && this.organizations != null && this.organizations.length > 0) {
            for (Organization org : this.organizations) {
                if (org.institution.equals(institution.id)) {
                    items.add(org.name);
                }
            }
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_dropdown_item_1line, items);
        AutoCompleteTextView etOrg = (AutoCompleteTextView) this.findViewById(R.id.tvTfPastCommitmentOrganizationName);
        etOrg.setAdapter(adapter);
    }


    /**
     * Sends the delete under the commitment id from getCommitmentid. onApiResponse compares the
     * echoed id with editedCommitment.id before it changes the cache.
     */
    private void onDeleteConfirmed(DialogInterface dialog, int which) {
        ServiceRequest request = new ServiceRequest();
        request.commitment = new HHRequestCommitment();
        request.commitment.id = this.editedCommitment.getCommitmentid();

        ApiRequestTask deleteTask = new ApiRequestTask("volunteeradded-delete", request, this.context);
        deleteTask.progressMessage = "Deleting commitment...";
        deleteTask.execute();
    }

    private void onInstitutionLabelClick(View view) {
        if (this.timeslot != null || this.editedCommitment != null) {
            return;
        }

        this.showAvailableInstitutionPicker();
    }

    /**
     * For the add and update commands, survey errors the server returns are pushed onto the survey
     * layouts currently shown. The base class then handles the error as usual.
     */
    @Override
    public void onRequestError(ServiceRequest origReq, ServiceResponse response) {
        // set survey errors
        if (response != null
                && response.api != null
                && response.api.command != null
                && (response.api.command.equals("pastcommitment-add")
                || response.api.command.equals("vtorequest-add")
                || response.api.command.equals("volunteeradded-update"))
                && response.commitment != null
                && response.commitment.surveys != null) {
            response.commitment.setSurveyErrors(this.surveyLayouts);
        }

        super.onRequestError(origReq, response);
    }

    @Override
    public void onApiResponse(ServiceResponse response) {
        // The settings reply clears the waiting flag, hides both spinners and stores the
        // organizations, categories and surveys. The suggestions and surveys are then rebuilt from
        // the new data.
        if (response.api.command.equals("volunteeradded-settings")) {
            this.waitingForSettings = false;

            // hide loading indicators
            this.findViewById(R.id.pbPastCommitmentOrganization).setVisibility(View.GONE);
            this.findViewById(R.id.pbPastCommitmentOpportunityCategory).setVisibility(View.GONE);

            // set data
            this.organizations = response.organizations;
            // Reloaded only after organizations is assigned, since the loader reads that field.
            this.loadOrganizationSuggestions();

            this.categoriesByInstitution = response.instcategories;
            if (response.opportunity != null && response.opportunity.surveys != null) {
                this.settingsSurveys = response.opportunity.surveys;
            } else {
                this.settingsSurveys = new HHOpportunitySurvey[0];
            }
            // Here the non-timeslot branch of refreshSurveys stops returning early, as long as an
            // institution resolves.
            this.refreshSurveys();

        } else if (response.api.command.equals("pastcommitment-add")
                || response.api.command.equals("vtorequest-add")) {
            // user created a new commitment, add it to the cache
            SessionStore.instance.addOpportunity(response.opportunity);
            SessionStore.instance.addTimeslot(response.timeslot);
            SessionStore.instance.addCommitment(response.commitment);
            SessionStore.instance.setCommitmentsChanged(true);

            // The upcoming counter grows only when the new commitment counts as upcoming.
            if (response.commitment.isUpcoming()) {
                SessionStore.instance.incrementUpcomingCount();
            }

            // return to dashboard showing the new commitment
            Intent homeIntent = new Intent(this.context, HomeActivity.class);
            // With CLEAR_TOP and SINGLE_TOP, an existing HomeActivity in the task is brought
            // forward and the screens above it are removed, instead of a new copy being started.
            homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            homeIntent.putExtra("showCommitment", true);
            homeIntent.putExtra("opportunityid",
                    response.commitment.opportunityid);
            homeIntent.putExtra("commitmentid",
                    response.commitment.id);

            this.startActivityAnimated(homeIntent, true);

        } else if (response.api.command.equals("volunteeradded-update")) {
            // update local cache
            SessionStore.instance.addOpportunity(response.opportunity);
            SessionStore.instance.addTimeslot(response.timeslot);
            SessionStore.instance.addCommitment(response.commitment);
            SessionStore.instance.setCommitmentsChanged(true);
            // After an update, the screen closes back to wherever it was opened from.
            this.onBackPressed();

        } else if (response.api.command.equals("volunteeradded-delete")) {
            // ignore responses for another commitment
            if (this.editedCommitment == null
                    || !this.editedCommitment.id.equals(response.request.commitment.id)) {
                return;
            }

            // user deleted a commitment, sync with the cache
            SessionStore.instance.pendingAlertMessage = this.getString(R.string.s_commitment_removed);
            SessionStore.instance.removeCommitment(response.request.commitment.id);
            SessionStore.instance.setCommitmentsChanged(true);

            this.finishWithAnimation();

        } else {
            super.onApiResponse(response);
        }
    }

    @Override
    public void onDatePicked(Calendar date) {
        // The helper applies the picked date, and a surveyLayout that has been set also receives
        // it.
        dateTimeHelper.setDate(date);
        if (surveyLayout != null) surveyLayout.setDatePicker(date);
    }

    @Override
    public void onTimeChosen(Calendar time) {
        // The helper applies the chosen time, and a surveyLayout that has been set also receives
        // it.
        dateTimeHelper.setTime(time);
        if (surveyLayout != null) surveyLayout.setTimePicker(time);
    }

    /**
     * Threshold 1 makes suggestions appear after one typed character. The focus and tap handlers
     * cover the empty field. The suggestions start empty until an organization is matched.
     */
    protected void setupOpportunityField() {
        final AutoCompleteTextView etOpportunity =
                (AutoCompleteTextView) this.findViewById(R.id.tvTfPastCommitmentOpportunityName);

        // make tappable
        etOpportunity.setThreshold(1);
        etOpportunity.setCompletionHint("TYPE OPPORTUNITY NAME OR SELECT ABOVE");

        // show drop down on focus or tap when the field is empty
        etOpportunity.setOnFocusChangeListener((v, hasFocus) -> {onOpportunityFocusChanged(etOpportunity, v, hasFocus);});
        etOpportunity.setOnClickListener(v -> {onOpportunityClicked(etOpportunity, v);});
        etOpportunity.setOnItemClickListener((adapterView, v, i, id) -> onOpportunitySelected(etOpportunity, adapterView, v, i, id));

        // start off with none until an organization is chosen
        this.setOpportunitySuggestions(null);
    }

    /**
     * The organization field is set up like the opportunity field, but its suggestions load at
     * once from whatever organizations are already held.
     */
    protected void setupOrganizationField() {
        final AutoCompleteTextView etOrganization =
                (AutoCompleteTextView) this.findViewById(R.id.tvTfPastCommitmentOrganizationName);

        // make tappable
        etOrganization.setThreshold(1);
        etOrganization.setCompletionHint("TYPE ORGANIZATION NAME OR SELECT ABOVE");

        // show drop down on focus or tap when the field is empty
        etOrganization.setOnFocusChangeListener((v, hasFocus) -> {onOrganizationFocusChanged(etOrganization, v, hasFocus);});
        etOrganization.setOnClickListener(v -> {onOrganizationClicked(etOrganization, v);});
        etOrganization.setOnItemClickListener((adapterView, v, i, id) -> onOrganizationSelected(etOrganization, adapterView, v, i, id));

        this.loadOrganizationSuggestions();
    }

    /**
     * Besides the base header, this refreshes the VTO row and surveys, since both depend on the
     * active institution.
     */
    @Override
    protected void refreshHeader() {
        super.refreshHeader();

        // update vto and surveys w/ new header info
        this.updateVtoOption();
        this.refreshSurveys();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The default is set only when no screen id was set, and before super.onCreate, so the
        // layout lookup below and isRequestingVto see a value.
        if (this.screenId == null) this.screenId = ScreenRegistry.ScreenId.CommitmentEditPastActivity;
        super.onCreate(savedInstanceState);
        this.setContentView(this.screenId.getLayoutId());

        // get commitment or timeslot ID if loading existing object
        Bundle extras = getIntent().getExtras();
        // Without extras none of the mode fields is set. startCal and durationMinutes stay null,
        // and the form starts blank.
        if (extras != null) {
            // commitment takes precedence, used when viewing existing commitment
            int commitmentIdNum = extras.getInt("commitmentid", 0);
            String timeslotId = extras.getString("timeslotid");

            // when either opportunity or timeslot is the arg, commitment starts null
            String opportunityId = extras.getString("opportunityid");
            // A commitment id above 0 takes precedence over a timeslot id, which takes precedence
            // over an opportunity id. If none is given, a blank new entry is prepared from the
            // optional startDate extra.
            if (commitmentIdNum > 0) {
                this.editedCommitment = SessionStore.instance.getCommitment(commitmentIdNum);
                // A lookup miss stores a message, finishes the screen and returns before the
                // settings request is sent.
                if (this.editedCommitment == null) {
                    SessionStore.instance.pendingAlertMessage = "Could not locate commitment, please restart app.";
                    this.finishWithAnimation();
                    return;
                }

                this.opportunity = this.editedCommitment.getOpportunity();
                this.startCal = this.editedCommitment.getStartCal();
                this.durationMinutes = this.editedCommitment.duration;

                // commitments whose timeslot id starts with "c" keep no timeslot
                this.timeslot = null;
                // With no timeslot the organization, opportunity and category fields stay editable
                // and their pickers are bound, even for an existing commitment.
                if (!this.editedCommitment.timeslotid.startsWith("c")) {
                    this.timeslot = this.editedCommitment.getTimeslot();
                }

            } else if (timeslotId != null) {
                this.timeslot = SessionStore.instance.getTimeslot(timeslotId);
                if (this.timeslot == null) {
                    SessionStore.instance.pendingAlertMessage = "Could not locate time slot, please restart app.";
                    this.finishWithAnimation();
                    return;
                }

                this.opportunity = this.timeslot.getOpportunity();

                this.startCal = this.timeslot.getStartCal();
                this.durationMinutes = this.timeslot.duration;

            } else if (opportunityId != null) {
                this.editedCommitment = null;
                this.timeslot = null;
                this.opportunity = SessionStore.instance.getOpportunity(
                        opportunityId);
                if (this.opportunity == null) {
                    SessionStore.instance.pendingAlertMessage = "Could not locate opportunity, please restart app.";
                    this.finishWithAnimation();
                    return;
                }

                // default duration of one hour
                this.durationMinutes = 60;

            } else {
                this.editedCommitment = null;
                this.timeslot = null;
                this.opportunity = null;

                // default start date
                String startDate = extras.getString("startDate");
                // Only the first ten characters of startDate are parsed. A shorter or missing
                // value falls back to the current date and time.
                if (startDate != null && startDate.length() >= 10) {
                    String defaultDateString = startDate.substring(0, 10);
                    startCal = DateTimePickerHelper.parseDate(defaultDateString);
                } else {
                    startCal = Calendar.getInstance(Locale.US);
                }

                Calendar now = Calendar.getInstance();
                // Only the hour is set to the current hour; the other fields keep whatever the
                // date source gave them.
                startCal.set(Calendar.HOUR_OF_DAY, now.get(Calendar.HOUR_OF_DAY));

                this.durationMinutes = 60;
            }

        }

        // request settings for this form
        ServiceRequest settingsRequest = new ServiceRequest();
        settingsRequest.commitment = new HHRequestCommitment();
        // An edit sends the commitment id. A new entry sends ispast 2 for a VTO request and 1 for
        // a past commitment.
        if (this.editedCommitment != null) {
            settingsRequest.commitment.id = this.editedCommitment.id;
        } else {
            settingsRequest.commitment.ispast = this.isRequestingVto() ? 2 : 1;
        }
        this.settingsTask = new ApiRequestTask("volunteeradded-settings", settingsRequest,
                this.context);
        this.settingsTask.execute();

        // Fills the base-class fields tintViewIds and highlightViewId with the label views and the
        // instructions view.
        this.tintViewIds = new ArrayList<>();
        this.tintViewIds.add(R.id.tvLblPastCommitmentInstitution);
        this.tintViewIds.add(R.id.tvLblPastCommitmentOrganization);
        this.tintViewIds.add(R.id.tvLblPastCommitmentOpportunityName);
        this.tintViewIds.add(R.id.tvLblPastCommitmentOpportunityCategory);
        this.tintViewIds.add(R.id.tvLblPastCommitmentDate);
        this.tintViewIds.add(R.id.tvLblPastCommitmentTime);
        this.tintViewIds.add(R.id.tvLblPastCommitmentDuration);
        this.tintViewIds.add(R.id.tvLblPastCommitmentCoordinatorName);
        this.tintViewIds.add(R.id.tvLblPastCommitmentCoordinatorEmail);
        this.tintViewIds.add(R.id.tvLblPastCommitmentCoordinatorPhone);
        this.tintViewIds.add(R.id.tvLblPastCommitmentMessage);
        this.highlightViewId = R.id.svPastCommitmentInstructions;

        dateTimeHelper = new DateTimePickerHelper();

        Log.i(logTag, "CREATED");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs once, after onCreate has set the commitment, timeslot, opportunity and start fields
        // that populateForm reads.
        if (this.formPopulated) {
            return;
        }
        // The flag is set before the form is filled, so later resumes keep the user's entries and
        // listeners are not added twice.
        this.formPopulated = true;
        this.bindClickListeners();
        this.populateForm();
    }

    @Override
    protected void onDestroy() {
        // Stops the settings request once the screen is gone; a stopped screen still takes it.
        if (this.settingsTask != null) {
            this.settingsTask.cancel(true);
        }
        super.onDestroy();
    }

}
