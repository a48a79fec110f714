/*
 * Shows a bottom-sheet form for signing up for one timeslot of an opportunity, or for editing or
 * deleting the user's existing commitment to it. The constructor inflates the layout and routes
 * every tappable area through one shared click handler. show(Timeslot) must run before saving: it
 * fills the inputs, builds the option checkboxes and survey layouts, and sets the fields that
 * confirmCommitment later reads (commitment, editLoggedTime, spansMultipleDays,
 * showReflectionPrompt, surveyLayouts, timeslotOptions). Saving validates the inputs and posts a
 * ServiceRequest through an HHAPITask to "commitment-add" or "commitment-update"; deleting posts
 * "commitment-delete" once the user confirms. onStop cancels either task while it is pending.
 */
package us.cytador.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import us.cytador.R;
import us.cytador.activities.BaseActivity;
import us.cytador.authentication.AuthSessionManager;
import us.cytador.communications.HHAPITask;
import us.cytador.models.Commitment;
import us.cytador.models.HHOpportunitySurvey;
import us.cytador.models.HHRequestCommitment;
import us.cytador.models.HHSurvey;
import us.cytador.models.HHSurveyRequest;
import us.cytador.models.HHSurveyResponse;
import us.cytador.models.HHTimeslotOption;
import us.cytador.models.Opportunity;
import us.cytador.models.ServiceRequest;
import us.cytador.models.Timeslot;
import us.cytador.utils.BaseUtils;
import us.cytador.utils.FontUtils;
import us.cytador.utils.FormUtils;
import us.cytador.utils.ISO8601DateParser;
import us.cytador.utils.MeasurementUtils;
import us.cytador.utils.TimeUtils;
import us.cytador.views.HHSurveyLayout;

/**
 * The fields are state shared between show() and confirmCommitment(); a new show() call replaces
 * most of it, but showAdditionalOptions keeps its value from the previous showing.
 */
public class EditCommitmentDialog extends BottomSheetDialog {
    BaseActivity parent;
    FormUtils formUtils;
    View editCommitmentView;
    Opportunity opportunity;
    Timeslot timeslot;
    Commitment commitment;
    /**
     * spansMultipleDays decides whether dates are read from the pickers or taken from the
     * timeslot; editLoggedTime switches the form between planned start/duration and
     * check-in/check-out times.
     */
    boolean spansMultipleDays, editLoggedTime, showReflectionPrompt, showAdditionalOptions;
    String[] privacyOptionLabels;
    /**
     * Holds one layout per rendered survey, in display order, so confirmCommitment can collect the
     * answers by index and setSurveyErrors can hand the same list back.
     */
    ArrayList<HHSurveyLayout> surveyLayouts = new ArrayList<HHSurveyLayout>();
    HHAPITask commitTask, deleteTask;
    /**
     * Maps each checkbox option's name to its CheckBox so that saving can send 1 or 0 per name; if
     * two options share a name, the later one replaces the earlier one in the map.
     */
    HashMap<String, CheckBox> timeslotOptions = new HashMap<String, CheckBox>();

    public EditCommitmentDialog(BaseActivity activity, Opportunity opp, FormUtils utils) {
        super(activity);
        parent = activity;
        opportunity = opp;
        formUtils = utils;

        editCommitmentView = getLayoutInflater().inflate(R.layout.dialog_edit_commitment, null);

        // The sheet and its title strip share one colour, derived by shading the active
        // institution's background by -0.15.
        final int bkColor = BaseUtils.shadeColor(AuthSessionManager.instance.getActiveInstitutionBackgroundColor(parent), -0.15f);
        editCommitmentView.setBackgroundColor(bkColor);
        editCommitmentView.findViewById(R.id.commitDialogTitleWrap).setBackgroundColor(bkColor);

        setContentView(editCommitmentView);
        // Because the sheet is not cancellable, back presses and outside touches do not close it;
        // the cancel button wired in onCreate is the way out.
        setCancelable(false);

        ArrayList<Integer> labels = new ArrayList<Integer>();
        labels.add(R.id.startTimeLbl);
        labels.add(R.id.startDateLbl);
        labels.add(R.id.endTimeLbl);
        labels.add(R.id.endDateLbl);
        labels.add(R.id.addGuestsLbl);
        labels.add(R.id.privacyOptionsLabel);
        labels.add(R.id.msgToCoordinatorLabel);
        FormUtils.adjustFormLabels(labels, editCommitmentView);

        privacyOptionLabels = parent.getResources().getStringArray(R.array.privacy_options_array);

        // Runs only after the user confirms deletion; it reads the commitment field at click time,
        // so it acts on whatever commitment the latest show() loaded.
        final DialogInterface.OnClickListener deleteOKedHandler = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ServiceRequest jsonRequest = new ServiceRequest();
                jsonRequest.commitment = new HHRequestCommitment();
                jsonRequest.commitment.id = commitment.getCommitmentid();

                // Keeping the task in a field lets onStop cancel it if the dialog stops before the
                // request finishes.
                deleteTask = new HHAPITask("commitment-delete",  jsonRequest, parent);
                deleteTask.progressNotice = "Deleting commitment...";
                deleteTask.execute();
            }
        };

        // One listener serves every clickable area and dispatches on the view id; the time and
        // date pickers write into the matching input TextView, which confirmCommitment reads back.
        View.OnClickListener handler = new View.OnClickListener() {
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.startTimeWrap:
                        formUtils.showTimePicker(parent, (TextView) editCommitmentView.findViewById(R.id.startTimeInput));
                        break;
                    case R.id.endTimeWrap:
                        formUtils.showTimePicker(parent, (TextView) editCommitmentView.findViewById(R.id.endTimeInput));
                        break;
                    case R.id.startDateWrap:
                        formUtils.showDatePicker(parent, (TextView)editCommitmentView.findViewById(R.id.startDateInput));
                        break;
                    case R.id.endDateWrap:
                        formUtils.showDatePicker(parent, (TextView)editCommitmentView.findViewById(R.id.endDateInput));
                        break;
                    case R.id.saveCommitmentButton:
                        confirmCommitment(parent);
                        break;
                    case R.id.privacyOptionsWrap:
                        setPrivacyOptions(parent);
                        break;
                    case R.id.additionalOptionsLink:
                        toggleAdditionalOptions();
                        break;
                    // Deletion goes through a confirmation alert first; the request is built only
                    // in deleteOKedHandler.
                    case R.id.deleteCommitmentButton:
                        BaseUtils.showCancellableAlertDialog(parent.getResources().getString(R.string.delete_commitment_question),
                                parent.getResources().getString(R.string.delete_lbl),
                                parent.getResources().getString(R.string.cancel_lbl),
                                parent, deleteOKedHandler);
                        break;
                }
            }
        };

        editCommitmentView.findViewById(R.id.saveCommitmentButton).setOnClickListener(handler);
        editCommitmentView.findViewById(R.id.deleteCommitmentButton).setOnClickListener(handler);

        editCommitmentView.findViewById(R.id.startTimeWrap).setOnClickListener(handler);
        editCommitmentView.findViewById(R.id.startDateWrap).setOnClickListener(handler);
        editCommitmentView.findViewById(R.id.endTimeWrap).setOnClickListener(handler);
        editCommitmentView.findViewById(R.id.endDateWrap).setOnClickListener(handler);
        editCommitmentView.findViewById(R.id.privacyOptionsWrap).setOnClickListener(handler);

        editCommitmentView.findViewById(R.id.additionalOptionsLink).setOnClickListener(handler);

        BaseUtils.hideSoftKBOnTouch(editCommitmentView.findViewById(R.id.commitDialogWrap), parent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The cancel button is wired here rather than in the constructor, and the code allows for
        // the layout having no such view.
        super.onCreate(savedInstanceState);

        View view = findViewById(R.id.commitDialogCancelButton);
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    dismiss();
                }
            });
        }
    }

    @Override
    protected void onStop() {
        // Passing true asks each running task to interrupt, so no result arrives after the dialog
        // has stopped.
        if (commitTask != null) {
            commitTask.cancel(true);
        }
        if (deleteTask != null) {
            deleteTask.cancel(true);
        }
        super.onStop();
    }

    /**
     * Returns false for a new sign-up. For a commitment that is marked reflected but has an empty
     * reflection, it also returns false. In every other case the opportunity decides through
     * canReflect for the given commitment mode.
     */
    private boolean shouldShowReflectionPrompt(int commitmentMode) {
        if (commitment == null)
            return false;

        boolean showReflectionPrompt = opportunity.canReflect(commitmentMode);

        if (commitment.reflected != null && commitment.reflected.intValue() > 0) {
            if (BaseUtils.isNullOrEmpty(commitment.reflection)) {
                return false;
            } else {
                return showReflectionPrompt;
            }
        } else {
            return showReflectionPrompt;
        }
    }

    /**
     * Builds the list of surveys to render. It uses the commitment's surveys when editing and the
     * opportunity's surveys for a new sign-up. A survey is kept only if it has a non-empty "when",
     * the session knows its definition, the opportunity's category is not excluded, and either no
     * response exists or the response can still be edited.
     */
    private ArrayList<HHOpportunitySurvey> getSurveys() {
        ArrayList<HHOpportunitySurvey> surveys = new ArrayList<HHOpportunitySurvey>();

        HHOpportunitySurvey[] oppSurveys = null;
        if (commitment == null) {
            oppSurveys = opportunity.surveys;
        } else {
            oppSurveys = commitment.surveys;
        }

        if (oppSurveys != null && oppSurveys.length > 0) {
            for (HHOpportunitySurvey svy : oppSurveys) {
                boolean includeSurvey = false;
                if (!BaseUtils.isNullOrEmpty(svy.when)) {
                    HHSurvey surveyObj = AuthSessionManager.instance.getSurvey(svy.id);
                    if (surveyObj != null && !svy.isCategoryExcluded(opportunity.category.id)) {
                        HHSurveyResponse resp = AuthSessionManager.instance.getSurveyResponse(surveyObj, svy.response);

                        if (resp == null || resp.canEditResponse()) {

                            // "on-signup" surveys are always kept. "on-recording" surveys are kept
                            // only while logged time is being edited, and are dropped when an
                            // answer already exists and time is recorded or validated. Any other
                            // "when" value is never shown.
                            if (svy.when.equals("on-signup") || svy.when.equals("on-recording")) {
                                if (svy.when.equals("on-recording")) {
                                    if (commitment == null || !editLoggedTime || (resp != null
                                            && (commitment.timerecorded.intValue() > 0 || commitment.timevalidated.intValue() > 0))) {
                                        continue;
                                    }
                                }
                                includeSurvey = true;
                            }

                            if (includeSurvey) {
                                surveys.add(svy);
                            }
                        }
                    }
                }
            }
        }

        return surveys;
    }

    /**
     * Called with a commitment, for example one returned by the server, to mark errors on the
     * survey layouts; it does nothing while the dialog is hidden.
     */
    public void setSurveyErrors(Commitment commitment) {
        if (!isShowing())
            return;

        commitment.setSurveyErrors(surveyLayouts);
    }

    /**
     * Fills the whole form for the given timeslot and then shows the sheet. A null commitment from
     * the timeslot means a new sign-up, which sets the title, the save label, the hidden delete
     * button and a blank message.
     */
    public void show(Timeslot ts) {
        if (editCommitmentView == null)
            return;

        timeslot = ts;
        commitment = timeslot.getCommitment();

        int commitmentMode = timeslot.getCommitmentMode(commitment);

        TextView labelView = (TextView)editCommitmentView.findViewById(R.id.commitDialogTitle);
        labelView.setText(commitment != null ? R.string.commit_edit_lbl : R.string.confirm_sign_up);

        View commitTimeslotWrap = editCommitmentView.findViewById(R.id.commitTimeslotWrap);
        // Hidden first and shown again only for a named timeslot, so a name from a previous
        // showing does not stay visible.
        commitTimeslotWrap.setVisibility(View.GONE);

        if (!BaseUtils.isNullOrEmpty(timeslot.name)) {
            commitTimeslotWrap.setVisibility(View.VISIBLE);

            TextView textView = (TextView)findViewById(R.id.commitTimeslotInput);
            if (textView != null) {
                textView.setText(timeslot.name);
            }
        }

        View commitRequiresFullDuration = editCommitmentView.findViewById(R.id.commitRequiresFullDuration);
        commitRequiresFullDuration.setVisibility(timeslot.requiresFullDuration() ? View.VISIBLE : View.GONE);

        Calendar startCal = timeslot.getStartCal();
        Calendar endCal = timeslot.getEndCal();

        // Compares the formatted start and end dates: a slot from 22:00 one day to 02:00 the next
        // gives two different strings, so both date pickers appear. For a single-day slot they
        // stay hidden and the dates come from the timeslot when saving.
        spansMultipleDays = !BaseUtils.prettyDate(startCal).equals(BaseUtils.prettyDate(endCal));

        editCommitmentView.findViewById(R.id.startDateWrap).setVisibility(spansMultipleDays ? View.VISIBLE : View.GONE);
        editCommitmentView.findViewById(R.id.endDateWrap).setVisibility(spansMultipleDays ? View.VISIBLE : View.GONE);

        // Logged time is edited only for an existing commitment outside commitment modes 0 and 1
        editLoggedTime = (commitment != null && commitmentMode != 0 && commitmentMode != 1);

        labelView = (TextView)editCommitmentView.findViewById(R.id.startTimeLbl);
        labelView.setText(editLoggedTime ?  R.string.log_start_time_lbl : R.string.startTime_lbl);

        // Medium date style follows the device locale and is used only for the visible text; the
        // tags hold machine-readable values.
        DateFormat sdf = DateFormat.getDateInstance(DateFormat.MEDIUM);

        TextView startTimeView = (TextView) editCommitmentView.findViewById(R.id.startTimeInput);
        TextView startDateView = (TextView) editCommitmentView.findViewById(R.id.startDateInput);

        // Each input keeps two forms: a tag in 24-hour "kk:mm:ss" plus a parseable year-month-day
        // date for FormUtils to read back, and display text such as "2:30 PM" for 14:30. The month
        // gets +1 because Calendar months start at 0, so March (2) is written as 3.
        Calendar tCal = commitment == null ? timeslot.getStartCal() : commitment.getStartCal();
        startTimeView.setTag(android.text.format.DateFormat.format("kk:mm:ss", tCal));
        startDateView.setTag(TimeUtils.formatParseableDate(tCal.get(Calendar.YEAR), tCal.get(Calendar.MONTH) + 1, tCal.get(Calendar.DATE)));
        startDateView.setText(sdf.format(tCal.getTime()));

        // When logged time is edited, the check-in time overrides the planned start. If there is
        // no check-in, tCal becomes null and the time text is not refreshed, while the tag keeps
        // the commitment's start.
        if (editLoggedTime) {
            tCal = commitment.getCheckinCal();
            if (tCal != null) {
                startTimeView.setTag(android.text.format.DateFormat.format("kk:mm:ss", tCal));
                startDateView.setTag(TimeUtils.formatParseableDate(tCal.get(Calendar.YEAR), tCal.get(Calendar.MONTH) + 1, tCal.get(Calendar.DATE)));
                startDateView.setText(sdf.format(tCal.getTime()));
            }
        }

        if (tCal != null) {
            startTimeView.setText(android.text.format.DateFormat.format("h:mm a", tCal));
        }

        labelView = (TextView)editCommitmentView.findViewById(R.id.endTimeLbl);
        labelView.setText(editLoggedTime ?  R.string.log_end_time_lbl : R.string.endTime_lbl);

        TextView endTimeView = (TextView) editCommitmentView.findViewById(R.id.endTimeInput);
        TextView endDateView = (TextView) editCommitmentView.findViewById(R.id.endDateInput);

        // Same two-form setup for the end, using the check-out time in place of the planned end
        // when logged time is edited.
        tCal = commitment == null ? timeslot.getEndCal() : commitment.getEndCal();
        endTimeView.setTag(android.text.format.DateFormat.format("kk:mm:ss", tCal));
        endDateView.setTag(TimeUtils.formatParseableDate(tCal.get(Calendar.YEAR), tCal.get(Calendar.MONTH) + 1, tCal.get(Calendar.DATE)));
        endDateView.setText(sdf.format(tCal.getTime()));

        if (editLoggedTime) {
            tCal = commitment.getCheckoutCal();
            if (tCal != null) {
                endTimeView.setTag(android.text.format.DateFormat.format("kk:mm:ss", tCal));
                endDateView.setTag(TimeUtils.formatParseableDate(tCal.get(Calendar.YEAR), tCal.get(Calendar.MONTH) + 1, tCal.get(Calendar.DATE)));
                endDateView.setText(sdf.format(tCal.getTime()));
            }
        }

        if (tCal != null) {
            endTimeView.setText(android.text.format.DateFormat.format("h:mm a", tCal));
        }

        TextView privacyOptionsBtn = (TextView)editCommitmentView.findViewById(R.id.privacyOptionsBtn);
        // Index 0 of the privacy labels is shown for a commitment whose getPrivacy() is true;
        // index 1 is shown otherwise, including for every new sign-up.
        privacyOptionsBtn.setText(privacyOptionLabels[commitment != null && commitment.getPrivacy() ? 0 : 1]);

        TextView msgToCoordinatorInput = (TextView)editCommitmentView.findViewById(R.id.msgToCoordinatorInput);
        msgToCoordinatorInput.setText(commitment == null ? "" : commitment.message);

        // Must run after commitment is set, because an existing message or privacy value forces
        // the additional options open.
        updateAdditionalOptionsUI();

        showReflectionPrompt = shouldShowReflectionPrompt(commitmentMode);
        editCommitmentView.findViewById(R.id.reflectionInputWrap).setVisibility(showReflectionPrompt ? View.VISIBLE : View.GONE);
        editCommitmentView.findViewById(R.id.reflectionPrompt).setVisibility(showReflectionPrompt ? View.VISIBLE : View.GONE);

        // The reflection text is copied from commitment, which is non-null here because the prompt
        // is only shown for an existing commitment.
        if (showReflectionPrompt) {
            ((TextView)editCommitmentView.findViewById(R.id.reflectionPrompt)).setText(opportunity.reflectionPrompt());
            ((EditText)editCommitmentView.findViewById(R.id.reflectionInput)).setText(commitment.reflection);
        }

        // Hidden first so that a previous showing cannot leave the guest inputs visible when this
        // commitment does not allow guests.
        editCommitmentView.findViewById(R.id.addGuestsWrap).setVisibility(View.GONE);

        if (opportunity.canAddGuests(commitment)) {
            editCommitmentView.findViewById(R.id.addGuestsWrap).setVisibility(View.VISIBLE);

            EditText inputView = (EditText)editCommitmentView.findViewById(R.id.addGuestsAdultsInput);
            // Prefills the count only when it is non-zero, so zero or missing counts leave the
            // input as it was.
            if (commitment != null && !BaseUtils.isNullOrZero(commitment.plusadults)) {
                inputView.setText(String.format(Locale.US, "%d", commitment.plusadults));
            }

            // Switches the label between singular and plural as the user types: exactly 1 gives
            // the singular, while empty or non-numeric text parses as 0 and gives the plural. A
            // new watcher is added on every show() call.
            inputView.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    int intVal = 0;
                    try {
                        intVal = Integer.parseInt(s.toString());
                    } catch (NumberFormatException e) {
                    }
                    ((TextView) editCommitmentView.findViewById(R.id.addGuestsAdultsLabel)).setText(intVal == 1 ? R.string.addguests_adult : R.string.addguests_adults);
                }

                public void afterTextChanged(Editable s) {

                }
            });

            inputView = (EditText)editCommitmentView.findViewById(R.id.addGuestsChildrenInput);
            if (commitment != null && !BaseUtils.isNullOrZero(commitment.pluskids)) {
                inputView.setText(String.format(Locale.US, "%d", commitment.pluskids));
            }

            inputView.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    int intVal = 0;
                    try {
                        intVal = Integer.parseInt(s.toString());
                    } catch (NumberFormatException e) {
                    }
                    ((TextView) editCommitmentView.findViewById(R.id.addGuestsChildrenLabel)).setText(intVal == 1 ? R.string.addguests_child : R.string.addguests_children);
                }

                public void afterTextChanged(Editable s) {

                }
            });
        }

        // The option area is cleared and hidden before rebuilding, and shown again only if at
        // least one checkbox was created; only options of type "checkbox" are rendered.
        LinearLayout container = (LinearLayout) editCommitmentView.findViewById(R.id.editCommitmentTimeslotOptions);
        container.removeAllViews();
        container.setVisibility(View.GONE);
        timeslotOptions.clear();
        if (timeslot.options != null && timeslot.options.length > 0) {
            for (HHTimeslotOption option : timeslot.options) {
                if (option.type.equals("checkbox")) {
                    LayoutInflater inf = LayoutInflater.from(getContext());
                    View qView = inf.inflate(R.layout.survey_question_checkbox,container, false);

                    TextView qLabel = (TextView)qView.findViewById(R.id.checkboxLabel);
                    qLabel.setText(option.label);
                    qView.setBackgroundColor(parent.getResources().getColor(R.color.white));
                    LinearLayout.LayoutParams qLayoutParams = (LinearLayout.LayoutParams)qView.getLayoutParams();
                    // A 1dp bottom margin separates the white rows so that they read as a list.
                    qLayoutParams.setMargins(0,0,0,MeasurementUtils.dpToPx(1,parent));
                    qView.setLayoutParams(qLayoutParams);
                    container.addView(qView);

                    final CheckBox qCheckboxBox = (CheckBox)qView.findViewById(R.id.checkboxBox);
                    // An option counts as checked when its value is greater than 0.
                    qCheckboxBox.setChecked(option.value.intValue() > 0);

                    // Tapping the label also toggles the box and hides the keyboard, so the whole
                    // row behaves as one control.
                    qLabel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            BaseUtils.hideSoftKeyboard(parent);
                            qCheckboxBox.setChecked(!qCheckboxBox.isChecked());
                        }
                    });

                    timeslotOptions.put(option.name, qCheckboxBox);
                }
            }

            if (timeslotOptions.size() > 0)
                container.setVisibility(View.VISIBLE);
        }

        container = (LinearLayout) editCommitmentView.findViewById(R.id.editCommitmentSurveys);
        container.removeAllViews();

        // Survey views are rebuilt from scratch on each show. A survey whose layout cannot be
        // created is skipped, so surveyLayouts can be shorter than the survey list.
        ArrayList<HHOpportunitySurvey> surveys = getSurveys();

        surveyLayouts.clear();
        for (HHOpportunitySurvey svy : surveys) {
            HHSurveyLayout svyLayout = svy.createSurveyLayout(parent);
            if (svyLayout == null) {
                continue;
            }

            surveyLayouts.add(svyLayout);

            LinearLayout.LayoutParams sLayoutParams = new LinearLayout.LayoutParams (
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);

            container.addView(svyLayout, sLayoutParams);
        }

        Button button = (Button) editCommitmentView.findViewById(R.id.saveCommitmentButton);
        button.setText(commitment == null ? R.string.commitment_button_signup : R.string.commitment_button_save);
        FontUtils.allCaps(button);

        button = (Button) editCommitmentView.findViewById(R.id.deleteCommitmentButton);
        button.setVisibility(commitment == null ? View.GONE : View.VISIBLE);
        FontUtils.allCaps(button);

        // Everything above fills the view before the sheet becomes visible.
        super.show();
    }

    /**
     * Lets the user pick a privacy label. The chosen index goes into the tag and the label into
     * the text; confirmCommitment reads only the text.
     */
    protected void setPrivacyOptions(BaseActivity parent) {
        final CharSequence[] options = parent.getResources().getStringArray(R.array.privacy_options_array);
        AlertDialog.Builder builder = new AlertDialog.Builder(parent);
        builder.setTitle(parent.getResources().getString(R.string.set_privacy_options_title));
        builder.setItems(options, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Log.i("CytaDor", which + " " + options[which]);

                TextView tv = (TextView)findViewById(R.id.privacyOptionsBtn);
                if (tv != null) {
                    tv.setTag(which);
                    tv.setText(options[which]);
                }
            }
        });
        builder.show();
    }

    /**
     * Flips the flag and redraws. For an existing commitment with a message or privacy set,
     * updateAdditionalOptionsUI turns the flag back to true, so the section stays open.
     */
    private void toggleAdditionalOptions() {
        showAdditionalOptions = !showAdditionalOptions;
        updateAdditionalOptionsUI();
    }

    /**
     * The privacy picker and message field are shown together, and the wrap around the expand link
     * is shown only while they are hidden.
     */
    private void updateAdditionalOptionsUI() {
        if (commitment != null && !showAdditionalOptions) {
            showAdditionalOptions = !BaseUtils.isNullOrEmpty(commitment.message)
                    || commitment.privacy.intValue() > 0;
        }

        editCommitmentView.findViewById(R.id.privacyOptionsWrap).setVisibility(showAdditionalOptions ? View.VISIBLE : View.GONE);
        editCommitmentView.findViewById(R.id.msgToCoordinator).setVisibility(showAdditionalOptions ? View.VISIBLE : View.GONE);
        editCommitmentView.findViewById(R.id.additionalOptionsWrap).setVisibility(showAdditionalOptions ? View.GONE : View.VISIBLE);
    }

    /**
     * Reads and validates the form, builds the request and starts the save. Any failed check shows
     * an alert and sends nothing.
     */
    private void confirmCommitment(BaseActivity parent) {
        if (editCommitmentView == null)
            return;

        // With a single-day slot, the date comes from the timeslot and only the time is taken from
        // the input tag. With a multi-day slot, both come from the inputs. Either step may yield
        // null, which the checks below treat as missing.
        Calendar startCal = spansMultipleDays ? FormUtils.calendarDateFromInput((TextView)editCommitmentView.findViewById(R.id.startDateInput)) : timeslot.getStartCal();

        if (startCal != null){
            startCal = FormUtils.setTimeFromInput(startCal, (TextView)editCommitmentView.findViewById(R.id.startTimeInput));
        }

        Calendar endCal = spansMultipleDays ? FormUtils.calendarDateFromInput((TextView)editCommitmentView.findViewById(R.id.endDateInput)) : timeslot.getEndCal();
        if (endCal != null){
            endCal = FormUtils.setTimeFromInput(endCal, (TextView)editCommitmentView.findViewById(R.id.endTimeInput));
        }

        String error = "";

        ServiceRequest commitRequest = new ServiceRequest();
        commitRequest.commitment = new HHRequestCommitment();

        // When logged time is edited, a value is required only if the commitment already had a
        // check-in or check-out. Start may not be after end. Each time is sent only when it
        // differs from the stored one to the millisecond, so unchanged times are left out of the
        // request.
        if (editLoggedTime) {
            if (!BaseUtils.isNullOrEmpty(commitment.checkin) && startCal == null) {
                error = parent.getString(R.string.checkin_required);
            } else if (!BaseUtils.isNullOrEmpty(commitment.checkout) && endCal == null) {
                error = parent.getString(R.string.checkout_required);
            } else if (startCal != null && endCal != null && startCal.after(endCal)) {
                error = parent.getString(R.string.end_time_after_start);
            } else {
                Calendar origCal = commitment.getCheckinCal();
                if (startCal != null && (origCal == null || origCal.getTimeInMillis() != startCal.getTimeInMillis())) {
                    commitRequest.commitment.checkin = ISO8601DateParser.toString(startCal.getTime());
                }

                origCal = commitment.getCheckoutCal();
                if (endCal != null && (origCal == null || origCal.getTimeInMillis() != endCal.getTimeInMillis())) {
                    commitRequest.commitment.checkout = ISO8601DateParser.toString(endCal.getTime());
                }
            }
        } else {
            // For a sign-up or planned-time edit, both times are required and must fall inside the
            // timeslot. For a 9:00–12:00 slot, 8:30–10:00 fails with cant_commit_before_start and
            // 10:00–12:30 fails with cant_commit_after_end.
            if (startCal == null) {
                error = parent.getString(R.string.start_time_required);
            } else if (endCal == null) {
                error =  parent.getString(R.string.end_time_required);
            } else if (startCal.before(timeslot.getStartCal())) {
                error =  parent.getString(R.string.cant_commit_before_start);
            } else if (endCal.after(timeslot.getEndCal())) {
                error =  parent.getString(R.string.cant_commit_after_end);
            } else if (startCal.after(endCal)) {
                error =  parent.getString(R.string.end_time_after_start);
            } else {
                commitRequest.commitment.start = ISO8601DateParser.toString(startCal.getTime());
                // Duration is in whole minutes, rounded down: 9:00 to 10:30 is 5,400,000 ms /
                // 60000 = 90. Equal start and end pass the checks and give 0.
                commitRequest.commitment.duration = (int)((endCal.getTimeInMillis() - startCal.getTimeInMillis())/60000);
            }
        }

        // Guest counts must parse to 0 or more. A failure here replaces any time error set above,
        // so only the last failing check is shown.
        if (opportunity.canAddGuests(commitment)) {
            Integer intVal = BaseUtils.integerFromTextView((EditText)editCommitmentView.findViewById(R.id.addGuestsAdultsInput));
            if (intVal != null && intVal.intValue() >= 0) {
                commitRequest.commitment.plusadults = intVal;
            } else {
                error = "You must enter a positive integer for additional adults.";
            }

            intVal = BaseUtils.integerFromTextView((EditText)editCommitmentView.findViewById(R.id.addGuestsChildrenInput));
            if (intVal != null && intVal.intValue() >= 0) {
                commitRequest.commitment.pluskids = intVal;
            } else {
                error = "You must enter a positive integer for additional children.";
            }
        }

        if (!BaseUtils.isNullOrEmpty(error)) {
            BaseUtils.showAlertDialog(error, parent.getResources().getString(R.string.ok_lbl), parent);
            return;
        }

        String privacyOption = ((TextView)editCommitmentView.findViewById(R.id.privacyOptionsBtn)).getText().toString();
        // Privacy is 1 only when the button text is exactly "Private"; any other or empty text
        // gives 0.
        commitRequest.commitment.privacy = BaseUtils.isNullOrEmpty(privacyOption) || !privacyOption.equals("Private") ? 0 : 1;

        commitRequest.commitment.message = ((EditText)editCommitmentView.findViewById(R.id.msgToCoordinatorInput)).getText().toString();

        // The reflection is trimmed and sent only when non-empty, so a blank box leaves the stored
        // reflection out of the request.
        if (showReflectionPrompt) {
            String reflection = ((EditText)editCommitmentView.findViewById(R.id.reflectionInput)).getText().toString().trim();
            if (reflection.length() > 0) {
                commitRequest.commitment.reflection = reflection;
            }
        }

        if (surveyLayouts.size() > 0) {
            commitRequest.commitment.surveys = new HHSurveyRequest[surveyLayouts.size()];

            // Answers go into the array in the same order as the layouts. A null answer from any
            // layout stops the save here, with no request and no alert from this method.
            for (int i = 0; i < surveyLayouts.size(); i++) {
                HHSurveyRequest resp = surveyLayouts.get(i).getResponse();
                if (resp == null) {
                    return;
                }
                commitRequest.commitment.surveys[i] = resp;
            }
        }

        // Every rendered checkbox is sent, as 1 if checked and 0 if not, so unchecked options are
        // reported explicitly.
        if (timeslotOptions != null && timeslotOptions.size() > 0) {
            commitRequest.commitment.options = new HashMap<String,Integer>();
            for (String key : timeslotOptions.keySet()) {
                CheckBox cb = timeslotOptions.get(key);
                commitRequest.commitment.options.put(key, cb != null && cb.isChecked() ? 1 : 0);
            }
        }

        String endpoint;
        // An existing commitment is updated by its id; a new one is created against the timeslot
        // id.
        if (commitment != null) {
            commitRequest.commitment.id = commitment.id;
            endpoint = "commitment-update";
        } else {
            commitRequest.commitment.timeslotid = timeslot.id;
            endpoint = "commitment-add";
        }

        // Stored in commitTask so that onStop can cancel it; the result is handled inside
        // HHAPITask and the parent activity, not in this dialog.
        commitTask = new HHAPITask(endpoint, commitRequest, parent);
        commitTask.progressNotice = "Saving commitment...";
        commitTask.execute();
    }
}
