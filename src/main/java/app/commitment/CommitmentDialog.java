/*
 * Shows a bottom sheet where the user signs up for an opportunity's timeslot, or edits or deletes
 * an existing commitment to it, and sends the result to the API. The constructor inflates the
 * layout, colours it and wires the fixed buttons. bindTimeslot must then run for each timeslot: it
 * stores the timeslot and its commitment, decides the check-in and multi-day modes, fills every
 * field, rebuilds the option checkboxes and survey layouts, and shows the sheet. saveCommitment
 * reads those same fields and the modes back, validates them and starts either an add or an update
 * request. Delete goes through a confirmation first, and onStop cancels any request still running.
 */
package app.commitment;

import app.api.ApiRequestTask;

import app.data.SessionStore;
import app.util.AppUtils;
import app.util.DateTimePickerHelper;
import app.util.DimenUtils;
import app.util.FontHelper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import us.cytador.R;
import us.cytador.activities.DrawerBaseActivity;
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
import us.cytador.views.HHSurveyLayout;

/**
 * One instance can be reused across timeslots, because bindTimeslot resets each section it fills
 * rather than relying on a freshly inflated layout.
 */
public class CommitmentDialog extends BottomSheetDialog {

  /**
   * Inflated once in the constructor; every lookup in the binding and saving code goes through
   * this view.
   */
  View rootView;

  Opportunity opportunity;
  Timeslot timeslot;
  Commitment commitment;
  DrawerBaseActivity activity;
  String[] privacyOptions;
  DateTimePickerHelper pickers;

  /**
   * True only when editing a commitment whose mode is not none, signed up or waitlisted; then the
   * two time rows mean check-in and check-out instead of start and end.
   */
  boolean hasCheckin;
  /**
   * Set by bindTimeslot from the timeslot's span in the opportunity's zone; it decides whether
   * dates come from the date buttons or from the timeslot itself.
   */
  boolean multiDay;
  /**
   * Whether the privacy and message rows are shown; once shown they stay shown for that binding.
   */
  boolean extrasVisible;

  /**
   * Kept so onStop can cancel a request still in flight.
   */
  ApiRequestTask saveTask;
  ApiRequestTask deleteTask;

  /**
   * HHSurveyLayout views, in the order they were added to the surveys container; saving turns this
   * order into the order of the surveys array.
   */
  ArrayList surveyLayouts = new ArrayList();
  /**
   * Maps each checkbox option's name to its CheckBox, so saving can send a 1 or 0 for every name.
   */
  HashMap optionBoxes = new HashMap<>();

  /**
   * Builds the static parts only; no timeslot is known yet, so bindTimeslot must be called before
   * the sheet is used.
   */
  public CommitmentDialog(DrawerBaseActivity activity, Opportunity opportunity, DateTimePickerHelper pickers) {

    super(activity);

    this.activity = activity;
    this.opportunity = opportunity;
    this.pickers = pickers;

    // Background and footer are darker shades of the organisation colour, at 5% and 15%, so the
    // button strip stands apart from the form.
    int organizationColor = SessionStore.instance.getBackgroundColor(activity);

    LayoutInflater inflater = getLayoutInflater();
    rootView = inflater.inflate(R.layout.signup, null);
    int backgroundColor = AppUtils.shadeColor(organizationColor, -0.05f);
    rootView.setBackgroundColor(backgroundColor);
    int footerColor = AppUtils.shadeColor(organizationColor, -0.15f);
    rootView.findViewById(R.id.signup_buttons).setBackgroundColor(footerColor);
    setContentView(rootView);

    // Back presses and outside touches do not close the sheet; it closes through the cancel button
    // wired in onCreate.
    setCancelable(false);

    // Resource ids of the icons and labels that get the picker tint in one call.
    ArrayList controls = new ArrayList<>();
    controls.add(R.id.timeslot_name_icon);
    controls.add(R.id.start_label);
    controls.add(R.id.start_date_image);
    controls.add(R.id.end_label);
    controls.add(R.id.end_date_image);
    controls.add(R.id.guests_icon);
    controls.add(R.id.privacy_icon);
    controls.add(R.id.message_icon);
    DateTimePickerHelper.tintViews(controls, rootView);

    // Index 0 is treated as private and index 1 as not private when bindTimeslot fills the privacy
    // label.
    privacyOptions = activity.getResources().getStringArray(R.array.signup_privacy);

    // The delete callback is built once here and handed to the confirmation dialog, so the request
    // only starts after the user confirms.
    DialogInterface.OnClickListener deleteCallback = (DialogInterface dialog, int which) -> this.deleteCommitment(dialog, which);
    rootView.findViewById(R.id.save).setOnClickListener((View v) -> this.onSaveClicked(v));
    rootView.findViewById(R.id.delete).setOnClickListener((View v) -> this.onDeleteClicked(deleteCallback, v));
    rootView.findViewById(R.id.privacy_container).setOnClickListener((View v) -> this.onPrivacyClicked(v));
    rootView.findViewById(R.id.extras_toggle).setOnClickListener((View v) -> this.onExtrasToggleClicked(v));

    // Touching the scroll area hides the soft keyboard, so it does not cover the guest and message
    // fields.
    AppUtils.hideKeyboardOnTouch(rootView.findViewById(R.id.signup_scroller), activity);
  }

  /**
   * Collects every field into a ServiceRequest and sends it as an add or an update. Validation
   * errors overwrite each other, so only the last error found is shown. For example, if both guest
   * counts are invalid, only the children message appears. Nothing is sent when there is an error.
   */
  private void saveCommitment(DrawerBaseActivity activity) {

    if (rootView == null) {
      return;
    }

    String error = "";
    Calendar start = null;
    Calendar end = null;

    // A multi-day slot takes its dates from the editable date buttons; otherwise the timeslot's
    // own start and end dates are used, and only the time tags can change them.
    if (multiDay) {
      TextView varyingStartDate = (TextView) rootView.findViewById(R.id.start_date_button);
      start = DateTimePickerHelper.getDateFromView(varyingStartDate);
    } else {
      start = timeslot.getStartCal();
    }
    // The tags hold the opportunity's wall-clock times, so they are applied in its zone.
    TimeZone zone = opportunity.getTimeZone();
    // A null start skips the time tag, and the null then drives the required-field checks below.
    if (start != null) {
      TextView varyingStartTime = (TextView) rootView.findViewById(R.id.start_time_label);
      start = DateTimePickerHelper.applyTimeTag(DateTimePickerHelper.inZone(start, zone), varyingStartTime);
    }

    if (multiDay) {
      TextView varyingEndDate = (TextView) rootView.findViewById(R.id.end_date_button);
      end = DateTimePickerHelper.getDateFromView(varyingEndDate);
    } else {
      end = timeslot.getEndCal();
    }
    if (end != null) {
      TextView varyingEndTime = (TextView) rootView.findViewById(R.id.end_time_label);
      end = DateTimePickerHelper.applyTimeTag(DateTimePickerHelper.inZone(end, zone), varyingEndTime);
    }

    ServiceRequest sr = new ServiceRequest();
    sr.commitment = new HHRequestCommitment();

    // In check-in mode the commitment is never null, because bindTimeslot clears hasCheckin for
    // new sign-ups.
    if (hasCheckin) {
      // A missing value only counts as an error when the commitment already has a recorded
      // check-in or check-out to keep.
      if (!AppUtils.isNullOrEmpty(commitment.checkin) && start == null) {
        error = activity.getString(R.string.checkin_required);
      } else if (!AppUtils.isNullOrEmpty(commitment.checkout) && end == null) {
        error = activity.getString(R.string.checkout_required);
      } else if (start != null && end != null && start.after(end)) {
        error = activity.getString(R.string.bad_start_end_times);
      } else {
        // Check-in and check-out are only sent when they differ, to the millisecond, from what the
        // commitment already holds, so an untouched time is left out of the request.
        Calendar originalStart = commitment.getCheckinCal();
        if (start != null && (originalStart == null || originalStart.getTimeInMillis() != start.getTimeInMillis())) {
          sr.commitment.checkin = opportunity.getAPIDateTimeString(start);
        }
        Calendar originalEnd = commitment.getCheckoutCal();
        if (end != null && (originalEnd == null || originalEnd.getTimeInMillis() != end.getTimeInMillis())) {
          sr.commitment.checkout = opportunity.getAPIDateTimeString(end);
        }
      }
    } else {
      // Ordinary sign-ups send a start plus a length in minutes, so both ends are required.
      if (start == null) {
        error = activity.getString(R.string.start_required);
      } else if (end != null) {
        if (start.after(end)) {
          error = activity.getString(R.string.bad_start_end_times);
        } else {
          sr.commitment.start = opportunity.getAPIDateTimeString(start);
          // Converts the span to whole minutes, truncating any seconds. For example, 09:00 to
          // 11:30 is 9,000,000 ms, which gives 150.
          sr.commitment.duration = (int) ((end.getTimeInMillis() - start.getTimeInMillis()) / 60000);
        }
      } else {
        error = activity.getString(R.string.end_required);
      }
    }

    // Guest counts are only read when the opportunity allows guests, matching the visibility set
    // in bindTimeslot. An empty or unparsable field yields null and becomes an error.
    if (opportunity.canAddGuests(commitment)) {
      Integer plusadults = AppUtils.parseIntText((TextView) rootView.findViewById(R.id.plusadults));
      if (plusadults != null && plusadults >= 0) {
        sr.commitment.plusadults = plusadults;
      } else {
        error = "You must enter a positive integer for additional adults.";
      }

      Integer pluskids = AppUtils.parseIntText((TextView) rootView.findViewById(R.id.pluskids));
      if (pluskids != null && pluskids >= 0) {
        sr.commitment.pluskids = pluskids;
      } else {
        error = "You must enter a positive integer for additional children.";
      }
    }

    // Any message stops the save here, before privacy, message, surveys or options are read.
    if (!AppUtils.isNullOrEmpty(error)) {
      AppUtils.showAlertWithTitle(activity.getResources().getString(R.string.entry_error), error, null, activity);
      return;
    }

    TextView privacyLabel = (TextView) rootView.findViewById(R.id.privacy);
    String privacyText = privacyLabel.getText().toString();
    // Privacy is decided by comparing the label's text to the literal "Private", not by the index
    // stored in the tag; any other text, including empty, gives 0.
    int privacy = !AppUtils.isNullOrEmpty(privacyText) && privacyText.equals("Private") ? 1 : 0;
    sr.commitment.privacy = privacy;

    EditText message = (EditText) rootView.findViewById(R.id.message);
    sr.commitment.message = message.getText().toString();

    // Each survey layout supplies its own response; a null response ends the save without sending
    // anything and without an alert from this method.
    if (surveyLayouts.size() > 0) {
      sr.commitment.surveys = new HHSurveyRequest[surveyLayouts.size()];
      for (int i = 0; i < surveyLayouts.size(); i++) {
        HHSurveyLayout layout = (HHSurveyLayout) surveyLayouts.get(i);
        HHSurveyRequest input = layout.getResponse();
        if (input == null) {
          return;
        }
        sr.commitment.surveys[i] = input;
      }
    }

    // Every checkbox is sent, checked or not, so the server receives an explicit 0 for each
    // cleared option.
    if (optionBoxes != null && optionBoxes.size() > 0) {
      sr.commitment.options = new HashMap<>();
      Set keys = optionBoxes.keySet();
      Iterator ite = keys.iterator();
      while (ite.hasNext()) {
        String key = (String) ite.next();
        CheckBox box = (CheckBox) optionBoxes.get(key);
        int value = (box != null && box.isChecked()) ? 1 : 0;
        sr.commitment.options.put(key, value);
      }
    }

    String path = "";

    // An existing commitment is updated by id, and a waitlisted one with an open spot is also
    // asked to be promoted. Otherwise a new commitment is added to the timeslot.
    if (commitment != null) {
      sr.commitment.id = commitment.id;
      if (timeslot.waitlistedCommitmentCanAttend()) {
        sr.commitment.promote = 1;
      }
      path = "commitment-update";
    } else {
      sr.commitment.timeslotid = timeslot.id;
      path = "commitment-add";
    }

    // The request runs asynchronously; saveTask is kept so onStop can cancel it.
    saveTask = new ApiRequestTask(path, sr, activity);
    saveTask.progressMessage = "Saving commitment...";
    saveTask.execute();
  }

  /**
   * Picks which surveys the sheet should ask, in their stored order, returning HHOpportunitySurvey
   * seeds.
   */
  private ArrayList getSurveysToShow() {

    ArrayList surveys = new ArrayList();

    // A new sign-up uses the opportunity's surveys; an existing commitment uses the surveys
    // attached to it.
    HHOpportunitySurvey[] opportunitySurveys = commitment == null ? opportunity.surveys : commitment.surveys;
    if (opportunitySurveys != null && opportunitySurveys.length > 0) {
      for (HHOpportunitySurvey seed : opportunitySurveys) {
        // A seed is skipped when it has no trigger, when its survey is not in the session store,
        // or when the opportunity's category is excluded.
        if (AppUtils.isNullOrEmpty(seed.when)) {
          continue;
        }
        HHSurvey survey = SessionStore.instance.getSurvey(seed.id);
        if (survey == null) {
          continue;
        }
        if (seed.isCategoryExcluded(opportunity.category.id)) {
          continue;
        }
        // A stored response that can no longer be edited removes the survey from the sheet.
        HHSurveyResponse response = SessionStore.instance.getSurveyResponse(survey, seed.response);
        if (response != null && !response.canEditResponse()) {
          continue;
        }

        // On-signup surveys always show. Recording and validating surveys need an existing
        // commitment in check-in mode, plus either no response yet or attendance not yet recorded
        // or validated.
        if (seed.when.equals("on-signup")) {
          surveys.add(seed);
        } else if (seed.when.equals("on-recording")) {
          if (commitment != null && hasCheckin && (response == null || !commitment.isAttendanceRecordedOrValidated())) {
            surveys.add(seed);
          }
        } else if (seed.when.equals("on-validating")) {
          // Validating surveys additionally require the commitment to ignore its validation key.
          if (commitment != null && hasCheckin && commitment.shouldIgnoreValidationKey() && (response == null || !commitment.isAttendanceRecordedOrValidated())) {
            surveys.add(seed);
          }
        }
      }
    }

    return surveys;
  }

  /**
   * Runs from the confirmation dialog's positive button; the dialog arguments are unused.
   */
  private void deleteCommitment(DialogInterface dialog, int which) {

    ServiceRequest sr = new ServiceRequest();
    sr.commitment = new HHRequestCommitment();

    // Only an existing commitment reaches this, because the delete button is hidden when no
    // commitment is bound.
    sr.commitment.id = commitment.getCommitmentid();

    deleteTask = new ApiRequestTask("commitment-delete", sr, activity);
    deleteTask.progressMessage = "Deleting commitment...";
    deleteTask.execute();
  }

  private void onSaveClicked(View v) {

    saveCommitment(activity);
  }

  /**
   * Shows a confirmation with the delete title, message and button text, and runs deleteCallback
   * only on confirm.
   */
  private void onDeleteClicked(final DialogInterface.OnClickListener deleteCallback, View v) {

    AppUtils.showConfirmWithTitle(activity.getResources().getString(R.string.commitment_delete_title), activity.getResources().getString(R.string.commitment_delete_message), activity.getResources().getString(R.string.delete), activity, deleteCallback);
  }

  private void onPrivacyClicked(View v){
    showPrivacyDialog(activity);
  }

  private void onExtrasToggleClicked(View v){
    toggleExtras();
  }

  private void onCloseClicked(View v){
    this.dismiss();
  }

  /**
   * Shows the chosen option and stores its index in the tag; saving compares the label's text
   * rather than the tag.
   */
  private void onPrivacySelected(CharSequence[] choices, DialogInterface dialog, int which) {
    Log.i("SignupApp", which + " " + choices[which]);
    TextView box = (TextView) findViewById(R.id.privacy);
    if (box != null) {
      // findViewById on the dialog may not find the label, so the null check keeps a selection
      // from throwing.
      box.setTag(which);
      box.setText(choices[which]);
    }
  }

  /**
   * Clicking the label toggles the box, so the whole row acts as the checkbox, and the keyboard is
   * hidden first.
   */
  private void onCheckboxClicked(CheckBox box, View v) {
    AppUtils.hideKeyboard(activity);
    box.setChecked(!box.isChecked());
  }

  private void onStartTimeClicked(TextView tv, View v){
    pickers.showTimePicker(activity, tv);
  }

  private void onStartDateClicked(TextView tv, View v){
    pickers.showDatePicker(activity, tv);
  }

  private void onEndTimeClicked(TextView tv, View v) {
    pickers.showTimePicker(activity, tv);
  }

  private void onEndDateClicked(TextView tv, View v) {
    pickers.showDatePicker(activity, tv);
  }

  private void toggleExtras() {
    extrasVisible = !extrasVisible;
    updateExtrasVisibility();
  }

  /**
   * Applies extrasVisible to the privacy and message rows and to the toggle that reveals them.
   */
  private void updateExtrasVisibility() {

    // An existing commitment with a message or a private setting forces the extras open, so saved
    // values are never hidden.
    if (commitment != null && !extrasVisible) {
      extrasVisible = !AppUtils.isNullOrEmpty(commitment.message) || commitment.privacy > 0;
    }
    rootView.findViewById(R.id.privacy_container).setVisibility(extrasVisible ? View.VISIBLE : View.GONE);
    rootView.findViewById(R.id.message_container).setVisibility(extrasVisible ? View.VISIBLE : View.GONE);
    // The toggle only appears while the extras are hidden; it can open them but never close them
    // again.
    rootView.findViewById(R.id.extras_toggle_container).setVisibility(extrasVisible ? View.GONE : View.VISIBLE);
  }

  /**
   * Offers the same privacy strings the constructor loaded and hands the chosen index to
   * onPrivacySelected.
   */
  protected void showPrivacyDialog(DrawerBaseActivity activity) {
    final CharSequence[] choices = activity.getResources().getStringArray(R.array.signup_privacy);
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setTitle(activity.getResources().getString(R.string.privacy));
    builder.setItems(choices, (DialogInterface dialog, int which) -> this.onPrivacySelected(choices, dialog, which));
    builder.show();
  }

  /**
   * Passes the current survey layouts to the commitment so it can mark errors on them; nothing
   * happens while the sheet is hidden.
   */
  public void applySurveyErrors(Commitment commitment) {

    if (!isShowing()) {
      return;
    }
    commitment.setSurveyErrors(surveyLayouts);
  }

  /**
   * Fills the whole sheet for one timeslot and then shows it. The commitment comes from the
   * timeslot, and it is null for a new sign-up.
   */
  public void bindTimeslot(Timeslot timeslot) {

    if (rootView == null) {
      return;
    }

    // Timeslot, commitment and the derived modes are stored for saveCommitment, which reads them
    // when the user taps save.
    this.timeslot = timeslot;
    this.commitment = timeslot.getCommitment();

    // Computed before hasCheckin is derived below.
    int commitmentMode = this.timeslot.getCommitmentMode(commitment);

    TextView heading = (TextView) rootView.findViewById(R.id.signup_heading);
    heading.setText(commitment != null ? R.string.update_signup : R.string.commitment_new);

    View waitlistRow = rootView.findViewById(R.id.waitlisted_row);
    waitlistRow.setVisibility(View.GONE);
    // The waitlist row is hidden first, so a reused sheet does not keep it from an earlier
    // timeslot. The extra note appears only when a spot has opened.
    if (commitment != null && commitment.attendance.equals("waitlisted")) {
      waitlistRow.setVisibility(View.VISIBLE);
      String note = activity.getResources().getString(R.string.note_on_waitlist);
      if (timeslot.waitlistedCommitmentCanAttend()) {
        note += "\n" + activity.getResources().getString(R.string.note_on_waitlist_spot_open);
      }
      TextView waitlistNote = (TextView) rootView.findViewById(R.id.waitlisted_note);
      waitlistNote.setText(note);
    }

    // show timeslot name
    View nameContainer = rootView.findViewById(R.id.timeslot_name_container);
    nameContainer.setVisibility(View.GONE);
    if (!AppUtils.isNullOrEmpty(this.timeslot.name)) {
      nameContainer.setVisibility(View.VISIBLE);
      TextView name = (TextView) findViewById(R.id.timeslot_name);
      if (name != null) {
        name.setText(this.timeslot.name);
      }
    }

    // show the timezone notice
    TimeZone timeZone = opportunity.getTimeZone();
    // The notice is built as HTML. A zone name line and a full-duration line are joined with a
    // line break only when both exist.
    String notice = "";
    if (timeZone != null) {
      notice = getContext().getResources().getString(R.string.dates_times_are_in) + " <b>" + opportunity.getTimeZoneDisplayName() + "</b>.";
    }

    // apply full duration notice and fields readability
    TextView startDateLabel = (TextView) rootView.findViewById(R.id.start_date_button);
    TextView startTimeLabel = (TextView) rootView.findViewById(R.id.start_time_label);
    TextView endDateLabel = (TextView) rootView.findViewById(R.id.end_date_button);
    TextView endTimeLabel = (TextView) rootView.findViewById(R.id.end_time_label);
    // When the full duration is required, the time fields are greyed out and their click listeners
    // removed, so the slot's times cannot be edited.
    if (this.timeslot.requiresFullDuration()) {
      String fullNotice = getContext().getString(R.string.full_signup_duration_required);
      // A line break is added only when the time zone line already exists, so a lone full-duration
      // notice has no leading break.
      notice += notice.equals("") ? "" : "<br>";
      notice += fullNotice;
      startDateLabel.setTextColor(activity.getResources().getColor(R.color.hint));
      startTimeLabel.setTextColor(activity.getResources().getColor(R.color.hint));
      endDateLabel.setTextColor(activity.getResources().getColor(R.color.hint));
      endTimeLabel.setTextColor(activity.getResources().getColor(R.color.hint));
      // Removing the listeners is needed when the sheet is reused after an editable timeslot wired
      // them.
      rootView.findViewById(R.id.start_time_button).setOnClickListener(null);
      rootView.findViewById(R.id.start_date_icon).setOnClickListener(null);
      rootView.findViewById(R.id.end_time_button).setOnClickListener(null);
      rootView.findViewById(R.id.end_date_icon).setOnClickListener(null);
    } else {
      startDateLabel.setTextColor(activity.getResources().getColor(R.color.editable));
      startTimeLabel.setTextColor(activity.getResources().getColor(R.color.editable));
      endDateLabel.setTextColor(activity.getResources().getColor(R.color.editable));
      endTimeLabel.setTextColor(activity.getResources().getColor(R.color.editable));
      // Each picker is given the label it edits; the labels' tags, set further down, are what
      // saveCommitment parses.
      rootView.findViewById(R.id.start_time_button).setOnClickListener( (View v) -> this.onStartTimeClicked(startTimeLabel, v));
      rootView.findViewById(R.id.start_date_icon).setOnClickListener( (View v) -> this.onStartDateClicked(startDateLabel, v));
      rootView.findViewById(R.id.end_time_button).setOnClickListener((View v) -> this.onEndTimeClicked(endTimeLabel, v));
      rootView.findViewById(R.id.end_date_icon).setOnClickListener((View v) -> this.onEndDateClicked(endDateLabel, v));
    }

    TextView timezone = (TextView) rootView.findViewById(R.id.timezone_notice);
    timezone.setVisibility(View.GONE);
    if (!notice.equals("")) {
      timezone.setBackgroundColor(SessionStore.instance.getThemeColor(activity));
      timezone.setText(Html.fromHtml(notice));
      timezone.setVisibility(View.VISIBLE);
    }

    // linked slots notice
    TextView linkedTimeslotsNotice = (TextView) rootView.findViewById(R.id.linked_timeslots_notice);
    linkedTimeslotsNotice.setVisibility(View.GONE);
    if (commitment == null) {
      String linkedNotice = this.timeslot.getLinkedSlotsNoticeInHTML();
      if (linkedNotice != null) {
        linkedTimeslotsNotice.setText(Html.fromHtml(linkedNotice));
        linkedTimeslotsNotice.setVisibility(View.VISIBLE);
      }
    }

    int textHighlightColor = SessionStore.instance.getContrastColor(activity);
    ((TextView) rootView.findViewById(R.id.extras_toggle)).setTextColor(textHighlightColor);
    ((TextView) rootView.findViewById(R.id.signup_heading)).setTextColor(textHighlightColor);
    ((Button) rootView.findViewById(R.id.cancel)).setTextColor(textHighlightColor);

    int primaryActionColor = SessionStore.instance.getBrandColor(activity);
    rootView.findViewById(R.id.save).setBackgroundColor(primaryActionColor);

    // The date buttons only appear for multi-day slots, matching how saveCommitment picks where
    // the dates come from.
    multiDay = this.timeslot.spansMultipleDays(timeZone);
    rootView.findViewById(R.id.start_date_icon).setVisibility(multiDay ? View.VISIBLE : View.GONE);
    rootView.findViewById(R.id.end_date_icon).setVisibility(multiDay ? View.VISIBLE : View.GONE);

    // apply labels
    hasCheckin = true;
    // Check-in mode needs an existing commitment whose mode is not none, signed up or waitlisted.
    if (commitment == null || commitmentMode == Timeslot.COMMITMENTMODE_NONE || commitmentMode == Timeslot.COMMITMENTMODE_SIGNEDUP || commitmentMode == Timeslot.COMMITMENTMODE_WAITLISTED) {
      hasCheckin = false;
    }
    ((TextView) rootView.findViewById(R.id.start_label)).setText(hasCheckin ? R.string.checkin : R.string.start);
    // Tags hold a machine-readable date and time in the opportunity's zone for saving; the text
    // holds a display form.
    Calendar startcal = commitment == null ? this.timeslot.getStartCal() : commitment.getStartCal();
    Date startdate = startcal.getTime();
    startTimeLabel.setTag(AppUtils.formatTimeSeconds(startdate, timeZone));
    startDateLabel.setTag(AppUtils.formatIsoDate(startdate, timeZone));
    startDateLabel.setText(AppUtils.formatMediumDate(startdate, timeZone));
    // In check-in mode a recorded check-in replaces the scheduled start. With none recorded
    // startcal becomes null, the tags keep the scheduled values, and the time text below is left
    // unchanged.
    if (hasCheckin) {
      startcal = commitment.getCheckinCal();
      if (startcal != null) {
        startdate = startcal.getTime();
        startTimeLabel.setTag(AppUtils.formatTimeSeconds(startdate, timeZone));
        startDateLabel.setTag(AppUtils.formatIsoDate(startdate, timeZone));
        startDateLabel.setText(AppUtils.formatMediumDate(startdate, timeZone));
      }
    }
    // The time text is only set while a calendar remains.
    if (startcal != null) {
      startTimeLabel.setText(AppUtils.formatTime12Hour(startdate, timeZone));
    }

    ((TextView) rootView.findViewById(R.id.end_label)).setText(hasCheckin ? R.string.checkout : R.string.end);
    // Mirrors the start logic for the end, using the check-out time in check-in mode.
    Calendar endcal = commitment == null ? timeslot.getEndCal() : commitment.getEndCal();
    Date enddate = endcal.getTime();
    endTimeLabel.setTag(AppUtils.formatTimeSeconds(enddate, timeZone));
    endDateLabel.setTag(AppUtils.formatIsoDate(enddate, timeZone));
    endDateLabel.setText(AppUtils.formatMediumDate(enddate, timeZone));
    if (hasCheckin) {
      endcal = commitment.getCheckoutCal();
      if (endcal != null) {
        enddate = endcal.getTime();
        endTimeLabel.setTag(AppUtils.formatTimeSeconds(enddate, timeZone));
        endDateLabel.setTag(AppUtils.formatIsoDate(enddate, timeZone));
        endDateLabel.setText(AppUtils.formatMediumDate(enddate, timeZone));
      }
    }
    // As for the start, the time text is only set while a calendar remains.
    if (endcal != null) {
      endTimeLabel.setText(AppUtils.formatTime12Hour(enddate, timeZone));
    }

    // privacy fields
    TextView privacy = (TextView) rootView.findViewById(R.id.privacy);
    // New sign-ups default to option 1; an existing commitment maps its private flag to option 0.
    privacy.setText(privacyOptions[commitment == null ? 1 : (commitment.getPrivacy() ? 0 : 1)]);

    // message field
    TextView message = (TextView) rootView.findViewById(R.id.message);
    message.setText(commitment == null ? "" : commitment.message);

    updateExtrasVisibility();

    // guests fields
    rootView.findViewById(R.id.guests_container).setVisibility(View.GONE);
    // The guest rows are hidden first and only shown when the opportunity accepts guests for this
    // commitment.
    if (opportunity.canAddGuests(commitment)) {
      rootView.findViewById(R.id.guests_container).setVisibility(View.VISIBLE);
      TextView plusadults = (EditText) rootView.findViewById(R.id.plusadults);
      // A zero count leaves the field empty instead of showing 0; the reused sheet drops earlier input.
      plusadults.setText(commitment != null && !AppUtils.isZero(commitment.plusadults) ? String.format(Locale.US, "%d", commitment.plusadults) : "");
      plusadults.addTextChangedListener(new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
          // An empty or non-numeric entry parses as 0, which picks the plural label; only exactly
          // 1 gives the singular wording.
          int val = 0;
          try {
            val = Integer.parseInt(s.toString());
          } catch (NumberFormatException ex) {
          }
          ((TextView) rootView.findViewById(R.id.plusadults_label)).setText(val == 1 ? R.string.one_additional_adult : R.string.multiple_additional_adults);
        }
        @Override
        public void afterTextChanged(Editable s) {
        }
      });
      TextView pluskids = (EditText) rootView.findViewById(R.id.pluskids);
      pluskids.setText(commitment != null && !AppUtils.isZero(commitment.pluskids) ? String.format(Locale.US, "%d", commitment.pluskids) : "");
      pluskids.addTextChangedListener(new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
          int val = 0;
          try {
            val = Integer.parseInt(s.toString());
          } catch (NumberFormatException ex) {
          }
          ((TextView) rootView.findViewById(R.id.pluskids_label)).setText(val == 1 ? R.string.one_additional_child : R.string.multiple_additional_children);
        }
        @Override
        public void afterTextChanged(Editable s) {
        }
      });
    }

    // render check-boxes
    LinearLayout checkboxContainer = (LinearLayout) rootView.findViewById(R.id.checkboxes);
    // Old checkbox views and the name map are cleared before rebuilding, so options from an
    // earlier timeslot are not sent.
    checkboxContainer.removeAllViews();
    checkboxContainer.setVisibility(View.GONE);
    optionBoxes.clear();
    HHTimeslotOption[] options = this.timeslot.options;
    if (options != null && options.length > 0) {
      for (HHTimeslotOption option : options) {
        // Only options of type checkbox get a row; other types are skipped, and each row starts
        // checked when its value is positive.
        if (option.type.equals("checkbox")) {
          View view = LayoutInflater.from(getContext()).inflate(R.layout.signup_option, checkboxContainer, false);
          TextView title = (TextView) view.findViewById(R.id.checkbox_label);
          title.setText(option.label);
          view.setBackgroundColor(activity.getResources().getColor(R.color.divider));
          LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
          params.setMargins(0, 0, 0, DimenUtils.dpToPx(1, activity));
          view.setLayoutParams(params);
          checkboxContainer.addView(view);
          CheckBox box = (CheckBox) view.findViewById(R.id.checkbox_value);
          box.setChecked(option.value > 0);
          title.setOnClickListener((View v) -> this.onCheckboxClicked(box, v));
          // An option name that appears twice keeps only its last box in the map.
          optionBoxes.put(option.name, box);
        }
      }
      // The container stays hidden when no checkbox options exist.
      if (optionBoxes.size() > 0) {
        checkboxContainer.setVisibility(View.VISIBLE);
      }
    }

    // show survey layouts
    LinearLayout surveyContainer = (LinearLayout) rootView.findViewById(R.id.surveys);
    // The container and surveyLayouts are emptied together, so the layouts list always matches
    // what is on screen.
    surveyContainer.removeAllViews();
    ArrayList surveys = getSurveysToShow();
    surveyLayouts.clear();
    for (Iterator it = surveys.iterator(); it.hasNext(); ) {
      HHSurveyLayout layout = ((HHOpportunitySurvey) it.next()).createSurveyLayout(activity);
      // A seed that cannot build a layout is skipped and is neither shown nor sent.
      if (layout == null) {
        continue;
      }
      surveyLayouts.add(layout);
      surveyContainer.addView(layout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    // apply text to buttons
    Button saveButton = (Button) rootView.findViewById(R.id.save);
    int saveStringId;
    // The save label reads attend for a waitlisted commitment with an open spot, save for other
    // edits, and sign up for new commitments.
    if (commitment != null) {
      saveStringId = timeslot.waitlistedCommitmentCanAttend() ? R.string.attend : R.string.save;
    } else {
      saveStringId = R.string.commitment_signup;
    }
    saveButton.setText(saveStringId);
    FontHelper.uppercaseText(saveButton);

    TextView deleteButton = (TextView) rootView.findViewById(R.id.delete);
    // Delete is offered only for an existing commitment.
    deleteButton.setVisibility(commitment == null ? View.GONE : View.VISIBLE);
    deleteButton.setTextColor(textHighlightColor);
    FontHelper.uppercaseText(deleteButton);

    // Showing the sheet here means callers do not call show themselves.
    this.show();
  }

  /**
   * The cancel button is wired here and not in the constructor; the lookup is null-checked in case
   * the view is not found.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    View cancelButton = findViewById(R.id.cancel);
    if (cancelButton != null) {
      cancelButton.setOnClickListener((View v) -> this.onCloseClicked(v));
    }
  }

  /**
   * Cancels pending save and delete requests when the sheet stops, before the normal stop
   * handling.
   */
  @Override
  protected void onStop() {
    if (saveTask != null) {
      saveTask.cancel(true);
    }
    if (deleteTask != null) {
      deleteTask.cancel(true);
    }
    super.onStop();
  }
}
