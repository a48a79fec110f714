/*
 * Renders a server-defined survey as a vertical list of question views and collects the answers
 * back into a request. bindSurveyResponse inflates one layout per question type, restores saved
 * answers into the question objects, and attaches input listeners only when the response is
 * editable. The choice, error and file helpers later redraw single questions in place. A file
 * upload starts with a picker launched through the host activity, which calls back into
 * addUploadFile; the ApiRequestTask then reports to onUploadComplete or setFileLabel, and both
 * find their entry in the shared uploadEntries list by task identity. getResponse reads the
 * current values and returns null when a date-time pair is half filled or an upload is still
 * running.
 */
package us.cytador.views;

import app.data.SessionStore;
import app.api.ApiRequestTask;
import app.util.AppUtils;
import app.util.DateTimePickerHelper;
import app.util.DimenUtils;
import app.util.FontHelper;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import us.cytador.R;
import us.cytador.activities.DrawerBaseActivity;
import us.cytador.models.HHFileUpload;
import us.cytador.models.HHRequestCommitment;
import us.cytador.models.HHSurvey;
import us.cytador.models.HHSurveyQuestion;
import us.cytador.models.HHSurveyRequest;
import us.cytador.models.HHSurveyResponse;
import us.cytador.models.ServiceRequest;
import us.cytador.models.ServiceResponse;

public class HHSurveyLayout extends LinearLayout {
	/**
	 * Host activity, set by bindSurveyResponse. Inflation, keyboard handling, pickers and uploads
	 * all go through it, so most methods need a bind to have run first.
	 */
	private DrawerBaseActivity activity;
	private HHSurvey survey;
	private HHSurveyResponse response;
	/**
	 * Guards ensureLayoutInflated so the survey layout is added to this view only once, however
	 * many times the show and bind methods are called.
	 */
	private boolean initialized;
	/**
	 * Question whose file picker was opened last. addUploadFile attaches the picked file to it, so
	 * pickFile must run before the activity delivers the result.
	 */
	private HHSurveyQuestion currentQuestion;
	/**
	 * Raw list of UploadEntry objects shared by every upload question; each use casts it. It holds
	 * saved files from the response and files added in this session, and each entry's question
	 * field says where it is shown.
	 */
	private ArrayList uploadEntries;
	/**
	 * One helper shared by every date and time question in this layout; setDatePicker and
	 * setTimePicker forward the activity's picker results to it.
	 */
	private final DateTimePickerHelper datePickerHelper = new DateTimePickerHelper();
	/**
	 * Tag passed to every ApiRequestTask that addUploadFile creates.
	 */
	public String uploadTag = "survey-uploadfile";
	/**
	 * When set, uploads are sent as part of that commitment instead of with the survey and
	 * question ids.
	 */
	public Integer commitmentId = null;
	/**
	 * When true, a file's remove button shows only while its upload task is running, because the
	 * button is hidden once the task is null.
	 */
	public boolean allowRemoveWhileUploading = false;

	public HHSurveyLayout(Context context) {
		super(context);
	}

	public HHSurveyLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Applies the session theme color to the title bar. It uses the survey's own title when it is
	 * non-empty, otherwise the caller's default. The activity is needed for the color, so bind
	 * first.
	 */
	public void showSurveyTitle(String defaultTitle) {
		ensureLayoutInflated();
		LinearLayout titleContainer = (LinearLayout)findViewById(R.id.llSurveyTitle);
		titleContainer.setVisibility(View.VISIBLE);
		SessionStore session = SessionStore.instance;
		int color = session.getThemeColor(activity);
		titleContainer.setBackgroundColor(color);
		TextView tvTitle = (TextView)findViewById(R.id.tvSurveyTitle);
		String title = survey != null && !AppUtils.isNullOrEmpty(survey.title) ? survey.title : defaultTitle;
		tvTitle.setText(title);
	}

	private void ensureLayoutInflated() {
		// Does nothing until an activity is bound, because the inflater comes from it.
		if (!initialized && activity != null) {
			this.setOrientation(VERTICAL);
			this.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			activity.getLayoutInflater().inflate(R.layout.surveylayout, this, true);
			initialized = true;
		}
	}

	/**
	 * Clears focus before hiding the keyboard, so a text field losing focus also fires its focus
	 * listener, which clears that question's error.
	 */
	private void hideKeyboard() {
		View view = activity.getCurrentFocus();
		if (view != null) {
			view.clearFocus();
			InputMethodManager inputManager = (InputMethodManager)
					activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * Reveals the footer and returns the submit button so the caller can attach its own click
	 * handling. A non-empty survey.submit overrides the default label.
	 */
	public Button showSubmitButton(String defaultTitle) {
		ensureLayoutInflated();
		findViewById(R.id.footerLayout).setVisibility(VISIBLE);
		Button btnSubmit = (Button)findViewById(R.id.btnSubmit);
		String btnLabel = defaultTitle;
		if (survey != null && !AppUtils.isNullOrEmpty(survey.submit)) {
			btnLabel = survey.submit;
		}
		btnSubmit.setText(btnLabel);
		SessionStore session = SessionStore.instance;
		int adjustedColor = session.getAdjustedColor(activity);
		((LinearLayout)findViewById(R.id.llSubmit)).setBackgroundColor(adjustedColor);
		return btnSubmit;
	}

	/**
	 * Editable when there is no saved response yet, or when the saved response allows editing.
	 * Every bind and redraw reads this to decide between attaching listeners and greying views
	 * out.
	 */
	public boolean isEditable() {
		return response == null || response.canEditResponse();
	}

	public boolean hasResponse() {
		return response != null;
	}

	/** A survey none of whose questions is required. */
	public boolean isOptional() {
		// Returns false at the first question whose required value AppUtils.isZero does not accept
		// as zero. A survey with no question list counts as optional.
		if (survey.questions != null) {
			for (HHSurveyQuestion q : survey.questions) {
				if (!AppUtils.isZero(q.required)) return false;
			}
		}
		return true;
	}

	/**
	 * Binds using the response embedded in the survey object itself.
	 */
	public void bindSurvey(DrawerBaseActivity activity, HHSurvey survey) {
		bindSurveyResponse(activity, survey, survey.response);
	}

	/**
	 * Redraws the selected rows of a multiselect question and decides whether the "select another"
	 * prompt stays. Example: with maxresponses 3, two selections keep the prompt and a third hides
	 * it. A null or non-positive maxresponses means there is no limit.
	 */
	private void refreshChoiceViews(final HHSurveyQuestion question) {
		ChoiceItem[] choices = getSelectedChoices(question);
		renderChoices(question, choices);
		TextView tvSelect = (TextView)question.view.findViewById(R.id.tvSelect);
		if (tvSelect != null) {
			tvSelect.setText(choices.length > 0 ? "[ you may select another ]" : "");
			boolean allowMoreSelections = question.maxresponses == null ||
					question.maxresponses <= 0 ||
					choices.length < question.maxresponses;
			// On a read-only response the prompt is hidden once there are selections; with none,
			// it stays visible but greyed out.
			if (!isEditable()) {
				if (choices.length > 0) {
					allowMoreSelections = false;
				}
				else {
					disableView(tvSelect);
				}
			}
			tvSelect.setVisibility(allowMoreSelections ? VISIBLE : GONE);
		}
	}

	/**
	 * Clears and rebuilds every row, so the views never hold stale checkbox listeners. Each row is
	 * inflated with this view as the parent for layout params only, and is added to the selections
	 * layout.
	 */
	private void renderChoices(final HHSurveyQuestion question, final ChoiceItem[] choices) {
		boolean editable = isEditable();
		LinearLayout llSelections = (LinearLayout)question.view.findViewById(R.id.selectionsLayout);
		llSelections.removeAllViews();
		if (choices.length <= 0) {
			llSelections.setVisibility(View.GONE);
		}
		else {
			llSelections.setVisibility(View.VISIBLE);
			for (final ChoiceItem choice : choices) {
				LayoutInflater inflater = LayoutInflater.from(getContext());
				View selectionView = inflater.inflate(R.layout.hhsurvey_checkbox_selection, this, false);
				TextView tvLabel = (TextView)selectionView.findViewById(R.id.tvSelectionText);
				tvLabel.setText(choice.label);
				final CheckBox checkBox = (CheckBox)selectionView.findViewById(R.id.cbSelection);
				checkBox.setChecked(choice.selected);
				if (editable) {
					// Tapping the label toggles the box, which fires the checked-change listener
					// below.
					tvLabel.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							hideKeyboard();
							checkBox.setChecked(!checkBox.isChecked());
						}
					});
					// For multiselect only unchecking matters. Items are added through the dialog,
					// so unchecking removes the value and redraws the list, and the row
					// disappears. Plain checkboxes keep all rows and just add or remove the value.
					CompoundButton.OnCheckedChangeListener listener = question.type.equals("multiselect")
							? new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							if (isChecked) return;
							if (question.removeResponse(choice.value)) {
								refreshChoiceViews(question);
							}
							clearQuestionError(question);
						}
					}
							: new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							if (isChecked) {
								question.addResponse(choice.value);
							}
							else {
								question.removeResponse(choice.value);
							}
							clearQuestionError(question);
						}
					};
					checkBox.setOnCheckedChangeListener(listener);
				}
				else {
					disableView(tvLabel);
					disableView(checkBox);
				}
				llSelections.addView(selectionView);
			}
		}
	}

	/**
	 * Greys out a view that cannot be edited. A checkbox gets a light gray tint for both its
	 * checked and its default state, so a checked box still looks checked; any other text view
	 * gets gray text.
	 */
	private void disableView(TextView view) {
		view.setClickable(false);
		view.setEnabled(false);
		if (view instanceof CheckBox) {
			int[] states = new int[] { android.R.attr.state_checked };
			int[] colors = new int[] {Color.LTGRAY, Color.LTGRAY};
			ColorStateList tint = new ColorStateList(new int[][] {states, new int[] {}}, colors);
			androidx.core.widget.CompoundButtonCompat.setButtonTintList((CheckBox)view, tint);
		}
		else {
			view.setTextColor(Color.LTGRAY);
		}
	}

	private void clearQuestionError(final HHSurveyQuestion question) {
		setQuestionError(question, "");
	}

	/**
	 * Time questions have their own error text and highlight only the time picker. Date and
	 * datetime questions highlight the date picker but use the common error text. An empty or null
	 * message hides the text and restores the normal background.
	 */
	private void setQuestionError(HHSurveyQuestion question, final String error) {
		TextView errorText = (TextView)question.view.findViewById(R.id.tvError);
		View placeholder = question.view;
		if (question.type.equals("time")) {
			errorText = (TextView)question.view.findViewById(R.id.tvErrorTimeSelect);
			placeholder = question.view.findViewById(R.id.timePickerLayout);
		}
		else if (question.type.equals("datetime") || question.type.equals("date")) {
			placeholder = question.view.findViewById(R.id.datePickerLayout);
		}
		// A layout without an error text view is left unchanged, including its background.
		if (errorText == null) {
			return;
		}
		int backgroundRes = AppUtils.isNullOrEmpty(error)
				? R.color.placeholder_normal_color
				: R.drawable.border_error;
		if (AppUtils.isNullOrEmpty(error)) {
			errorText.setVisibility(View.GONE);
		}
		else {
			errorText.setVisibility(View.VISIBLE);
			errorText.setText(error);
		}
		placeholder.setBackgroundResource(backgroundRes);
	}

	/**
	 * Multiselect offers only the unselected choices, so a value cannot be added twice. Select
	 * offers all choices, and picking one replaces the current value. The labels array matches the
	 * choices array by index, which is why `which` can index choices directly.
	 */
	private void showChoiceDialog(final HHSurveyQuestion question) {
		ChoiceItem[] choices = question.type.equals("multiselect")
				? getUnselectedChoices(question)
				: getAllChoices(question);
		String[] choiceLabels = new String[choices.length];
		for (int i = 0; i < choices.length; i++) {
			choiceLabels[i] = choices[i].label;
		}
		AlertDialog.Builder choiceDialogBuilder = new AlertDialog.Builder(getContext());
		choiceDialogBuilder.setTitle(question.text);
		choiceDialogBuilder.setItems(choiceLabels, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				ChoiceItem selected = choices[which];
				if (question.type.equals("multiselect")) {
					question.addResponse(selected.value);
					refreshChoiceViews(question);
				}
				else {
					selectChoice(question, selected);
				}
				clearQuestionError(question);
			}
		});
		choiceDialogBuilder.show();
	}

	/**
	 * Rebuilds the file list for one question from uploadEntries. Entries with an error contribute
	 * a line such as "name: message" to the error text instead of a row. Every other entry gets a
	 * row, whether its upload has finished or is still running.
	 */
	private void refreshFileViews(final HHSurveyQuestion question) {
		if (question.view == null) {
			return;
		}
		LinearLayout llUploadedFiles = (LinearLayout)question.view.findViewById(R.id.uploadedFilesLayout);
		if (llUploadedFiles == null) {
			return;
		}
		llUploadedFiles.removeAllViews();
		int numUploaded = 0;
		StringBuilder uploadErrors = new StringBuilder();
		boolean editable = isEditable();
		// Entries not linked to this question are skipped, including saved files that no upload
		// question claimed during bind.
		for (final UploadEntry entry : (ArrayList<UploadEntry>)uploadEntries) {
			if (entry.question == null || !entry.question.id.equals(question.id)) {
				continue;
			}
			if (entry.error != null && !entry.error.equals("")) {
				uploadErrors.append(entry.name);
				uploadErrors.append(": ");
				uploadErrors.append(entry.error);
				uploadErrors.append("\n");
			}
			else {
				boolean newlyCreated = false;
				// An entry's row view is cached on the entry and reused on later redraws.
				// Listeners are attached only when the row is first created, so repeated refreshes
				// do not stack handlers.
				if (entry.view == null) {
					newlyCreated = true;
					entry.view = LayoutInflater.from(activity)
							.inflate(R.layout.uploadedfile_entry, llUploadedFiles, false);
				}
				View llUploading = entry.view.findViewById(R.id.uploadingLayout);
				// A null key means the server has not yet answered the upload, so the progress
				// indicator shows instead of the file icon.
				llUploading.setVisibility(entry.key == null ? View.VISIBLE : View.GONE);
				ImageView imgFile = (ImageView)entry.view.findViewById(R.id.imgFile);
				imgFile.setVisibility(entry.key != null ? View.VISIBLE : View.GONE);
				TextView tvFilename = (TextView)entry.view.findViewById(R.id.tvFilename);
				tvFilename.setText(entry.name);
				// Only files with a URL are underlined, matching the click handler below that
				// opens the URL in a browser.
				tvFilename.setPaintFlags(
						entry.url != null
								? tvFilename.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG
								: tvFilename.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG
				);
				TextView tvSize = (TextView)entry.view.findViewById(R.id.tvSize);
				tvSize.setText(formatFileSize(entry.size));
				View btnRemove = entry.view.findViewById(R.id.btnRemove);
				if (newlyCreated && editable) {
					btnRemove.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Removing a file still in flight cancels its task first. Otherwise
							// onUploadComplete would have no entry to update, because it looks
							// entries up by task.
							if (entry.task != null) {
								entry.task.cancel(true);
								entry.task = null;
							}
							uploadEntries.remove(entry);
							refreshFileViews(question);
						}
					});
					tvFilename.setOnClickListener(
							new OnClickListener() {
								@Override
								public void onClick(View view) {
									if (entry.url == null) {
										return;
									}
									Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(entry.url));
									activity.startActivity(browserIntent);
								}
							}
					);
				}
				if ((allowRemoveWhileUploading && entry.task == null) || !editable) {
					btnRemove.setVisibility(View.GONE);
				}
				if (!editable) {
					imgFile.setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_IN);
					disableView(tvFilename);
					disableView(tvSize);
				}
				llUploadedFiles.addView(entry.view);
				numUploaded++;
			}
		}
		llUploadedFiles.setVisibility(numUploaded > 0 ? View.VISIBLE : View.GONE);
		LinearLayout llAddFile = (LinearLayout)question.view.findViewById(R.id.uploadButtonLayout);
		// A null or non-positive maxfiles means no limit. With maxfiles 2 and two rows shown,
		// whether finished or still uploading, the add button is hidden.
		boolean atMax = question.maxfiles != null &&
				question.maxfiles > 0 &&
				numUploaded >= question.maxfiles;
		llAddFile.setVisibility(!editable || atMax ? View.GONE : View.VISIBLE);
		TextView tvError = (TextView)question.view.findViewById(R.id.tvUploadError);
		tvError.setText(uploadErrors.toString());
		tvError.setVisibility(uploadErrors.toString().equals("") ? View.GONE : View.VISIBLE);
	}

	/**
	 * The activity must be set before ensureLayoutInflated, which does nothing without it.
	 * Rebinding discards every question view and upload entry, so uploads in progress lose their
	 * entries.
	 */
	public void bindSurveyResponse(DrawerBaseActivity activity, HHSurvey survey, HHSurveyResponse response) {
		this.activity = activity;
		ensureLayoutInflated();
		survey.setQuestionResponsesForSurveyResponse(response);
		this.survey = survey;
		this.response = response;
		final LinearLayout llQuestions = (LinearLayout)findViewById(R.id.questions);
		llQuestions.removeAllViews();
		uploadEntries = new ArrayList();
		// Saved files are loaded without a question. The upload branch below links each one to its
		// question by key.
		if (response != null) {
			for (String key : response.files.keySet()) {
				HHFileUpload file = response.files.get(key);
				if (file == null) {
					continue;
				}
				UploadEntry entry = new UploadEntry();
				entry.key = key;
				entry.name = file.name;
				entry.url = file.url;
				entry.size = file.size;
				uploadEntries.add(entry);
			}
		}

		SessionStore session = SessionStore.instance;
		int accentColor = session.getDarkerColor(this.getContext());

		// Each question type selects a layout; types not listed get no view and are skipped
		// entirely.
		for (final HHSurveyQuestion question : survey.questions) {
			int layoutId = 0;
			if (question.type.equals("header")) {
				layoutId = R.layout.hhsurvey_question_header;
			}
			else if (question.type.equals("content")) {
				layoutId = R.layout.hhsurvey_question_content;
			}
			else if (question.type.equals("select")) {
				layoutId = R.layout.hhsurvey_question_select;
			}
			else if (question.type.equals("textfield") || question.type.equals("textarea")) {
				layoutId = R.layout.hhsurvey_question_textinput;
			}
			else if (question.type.equals("checkboxes") || question.type.equals("multiselect")) {
				layoutId = R.layout.hhsurvey_question_checkboxes;
			}
			else if (question.type.equals("datetime") || question.type.equals("date") || question.type.equals("time")) {
				layoutId = R.layout.hhsurvey_question_datetime;
			}
			else if (question.type.equals("upload")) {
				layoutId = R.layout.hhsurvey_question_uploader;
			}
			if (layoutId == 0) continue; // unsupported question type

			LayoutInflater inflater = LayoutInflater.from(getContext());
			View qView = inflater.inflate(layoutId, this, false);
			if (qView == null) continue;
			question.view = qView;
			TextView tvQuestion = (TextView)qView.findViewById(R.id.tvQuestion);
			if (tvQuestion != null) {
				tvQuestion.setText(question.text);
			}
			llQuestions.addView(qView);

			// Headers and content blocks only display text. They take no answer, so the loop moves
			// on before any response is restored.
			if (question.type.equals("header")) {
				if (tvQuestion != null) {
					int headerTextColor = session.getContrastColor(activity);
					tvQuestion.setTextColor(headerTextColor);
				}
				continue;
			}
			else if (question.type.equals("content")) {
				if (tvQuestion != null) {
					int backgroundColor = session.getThemeColor(activity);
					tvQuestion.setBackgroundColor(backgroundColor);
				}
				continue;
			}

			// A stored answer for this question's id overrides whatever
			// setQuestionResponsesForSurveyResponse placed there.
			if (response != null) {
				Object answer = response.questions.get(question.id);
				if (answer != null) {
					question.setResponses(answer);
				}
			}
			if (tvQuestion != null) {
				tvQuestion.setTextColor(accentColor);
				tvQuestion.setAlpha(0.65f);
				FontHelper.uppercaseText(tvQuestion);
			}

			boolean questionEditable = isEditable();

			TextView tvSelect = null;
			if (question.type.equals("select") || question.type.equals("multiselect")) {
				tvSelect = (TextView)qView.findViewById(R.id.tvSelect);
			}
			// The saved value is cleared and then selected again only if it matches one of the
			// answer values, so a value no longer offered is dropped. answervalues, or answers
			// when it is null, is read in parallel with answers by index.
			if (question.type.equals("select")) {
				String selectedAnswer = question.getResponse();
				question.clearResponse();
				String[] answerValues = question.answervalues != null ? question.answervalues : question.answers;
				for (int i = 0; i < answerValues.length; i++) {
					if (answerValues[i].equals(selectedAnswer)) {
						selectChoice(question, new ChoiceItem(question.answers[i], answerValues[i], true));
						break;
					}
				}
				if (questionEditable) {
					qView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							hideKeyboard();
							showChoiceDialog(question);
						}
					});
				}
				else {
					disableView(tvSelect);
				}
			}
			else if (question.type.equals("textfield") || question.type.equals("textarea")) {
				final EditText editText = (EditText)qView.findViewById(R.id.editText);
				// Textarea differs from textfield only in being three lines tall, multi-line and
				// top-aligned.
				if (question.type.equals("textarea")) {
					editText.setGravity(Gravity.TOP);
					editText.setSingleLine(false);
					editText.setLines(3);
				}
				editText.setText(question.getResponse());
				// Tapping the question label focuses the field and asks for the soft keyboard.
				if (tvQuestion != null && questionEditable) {
					tvQuestion.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							editText.requestFocus();
							InputMethodManager inputManager = (InputMethodManager)
									HHSurveyLayout.this.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
							//noinspection ConstantConditions
							inputManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
						}
					});
				}
				if (questionEditable) {
					editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
						@Override
						public void onFocusChange(View view, boolean isFocused) {
							// Leaving the field clears any error shown for it.
							if (!isFocused) {
								clearQuestionError(question);
							}
						}
					});
				}
				else {
					disableView(editText);
				}
			}
			else if (question.type.equals("checkboxes")) {
				// Builds a row for every answer, checked when its value is among the stored
				// responses, so plain checkboxes always show the full list.
				ArrayList<String> questionValues = question.getResponses();
				String[] answerValues = question.answervalues != null ? question.answervalues : question.answers;
				ChoiceItem[] choices = new ChoiceItem[question.answers.length];
				for (int i = 0; i < question.answers.length; i++) {
					boolean checked = questionValues.contains(answerValues[i]);
					choices[i] = new ChoiceItem(question.answers[i], answerValues[i], checked);
				}
				renderChoices(question, choices);
			}
			else if (question.type.equals("multiselect")) {
				//noinspection ConstantConditions
				tvSelect.setVisibility(View.VISIBLE);
				if (questionEditable) {
					tvSelect.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							hideKeyboard();
							showChoiceDialog(question);
						}
					});
				}
				refreshChoiceViews(question);
			}
			else if (question.type.equals("datetime") || question.type.equals("date") || question.type.equals("time")) {
				LinearLayout datePickerLayout = (LinearLayout)qView.findViewById(R.id.datePickerLayout);
				LinearLayout timePickerLayout = (LinearLayout)qView.findViewById(R.id.timePickerLayout);
				String dateTimeStr = question.getResponse();
				// Stored values look like "2020-01-31 14:05:00". "kk" is the 1-24 hour of day. A
				// parse failure only logs the error and leaves both fields blank.
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss", Locale.US);
				Calendar cal = null;
				if (!dateTimeStr.equals("")) {
					try {
						Date date = dateFormat.parse(dateTimeStr);
						if (date != null) {
							cal = Calendar.getInstance();
							cal.setTime(date);
						}
					}
					catch (ParseException e) {
						e.printStackTrace();
					}
				}

				if (question.type.equals("date")) {
					timePickerLayout.setVisibility(View.GONE);
				}
				else if (question.type.equals("time")) {
					// A time-only question hides the date half and drops the time picker's left
					// margin so it lines up with the other fields.
					datePickerLayout.setVisibility(LinearLayout.GONE);
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)timePickerLayout.getLayoutParams();
					params.leftMargin = 0;
					timePickerLayout.setLayoutParams(params);
				}
				if (!question.type.equals("time")) {
					TextView tvDateLabel = (TextView)qView.findViewById(R.id.tvDateLabel);
					tvDateLabel.setText(question.datelabel);
					tvDateLabel.setTextColor(accentColor);
					tvDateLabel.setAlpha(0.65f);
					FontHelper.uppercaseText(tvDateLabel);
					final TextView tvDate = (TextView)qView.findViewById(R.id.tvDate);
					if (questionEditable) {
						datePickerLayout.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								hideKeyboard();
								// Registers this layout with the activity before opening the
								// picker, so the activity can pass the picked date back through
								// setDatePicker.
								HHSurveyLayout.this.activity.surveyLayout = HHSurveyLayout.this;
								datePickerHelper.showDatePicker(HHSurveyLayout.this.activity, tvDate);
							}
						});
					}
					else {
						disableView(tvDate);
					}
					if (cal != null) {
						datePickerHelper.setDateField(tvDate, cal);
					}
				}
				if (!question.type.equals("date")) {
					TextView tvTimeLabel = (TextView)qView.findViewById(R.id.tvTimeLabel);
					tvTimeLabel.setText(question.timelabel);
					tvTimeLabel.setTextColor(accentColor);
					tvTimeLabel.setAlpha(0.65f);
					FontHelper.uppercaseText(tvTimeLabel);
					final TextView tvTime = (TextView)qView.findViewById(R.id.tvTime);
					if (questionEditable) {
						timePickerLayout.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								hideKeyboard();
								// Same registration for the time picker, whose result returns
								// through setTimePicker.
								HHSurveyLayout.this.activity.surveyLayout = HHSurveyLayout.this;
								datePickerHelper.showTimePicker(HHSurveyLayout.this.activity, tvTime);
							}
						});
					}
					else {
						disableView(tvTime);
					}
					if (cal != null) {
						datePickerHelper.setTimeField(tvTime, cal);
					}
				}
			}
			else if (question.type.equals("upload")) {
				LinearLayout uploadButtonLayout = (LinearLayout)qView.findViewById(R.id.uploadButtonLayout);
				if (questionEditable) {
					uploadButtonLayout.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							pickFile(question);
						}
					});
				}
				// Links each saved file whose key appears in this question's responses to this
				// question, so that refreshFileViews shows it here.
				for (String key : question.getResponses()) {
					for (UploadEntry entry : (ArrayList<UploadEntry>)uploadEntries) {
						if (entry.key.equals(key)) {
							entry.question = question;
							break;
						}
					}
				}
				refreshFileViews(question);
			}
		}
	}

	/**
	 * Stores the chosen value and shows its label. For a question whose required value is zero or
	 * less, it adds a clear icon on the right edge.
	 */
	public void selectChoice(final HHSurveyQuestion question, final ChoiceItem choice) {
		question.setResponse(choice.value);
		final TextView tvSelect = (TextView)question.view.findViewById(R.id.tvSelect);
		if (tvSelect != null) {
			tvSelect.setText(choice.label);
			if (question.required <= 0) {
				tvSelect.setCompoundDrawablesWithIntrinsicBounds(
						0,
						0,
						R.drawable.ic_clear,
						0
				);
				// tapping the clear icon on the right resets an optional selection
				tvSelect.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View view, MotionEvent motionEvent) {
						if (motionEvent.getX() >= (tvSelect.getWidth() - tvSelect.getCompoundDrawables()[2].getBounds().width())) {
							if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
								question.clearResponse();
								tvSelect.setText("");
								tvSelect.setCompoundDrawablesWithIntrinsicBounds(
										0,
										0,
										R.drawable.ic_drop_down,
										0
								);
								// Once cleared there is no icon to hit, so the listener is removed
								// until the next selection installs it again.
								tvSelect.setOnTouchListener(null);
							}
							return true;
						}
						return false;
					}
				});
			}
		}
	}

	/**
	 * Lists every answer unselected, for the single-select dialog; answer i pairs with value i.
	 */
	private ChoiceItem[] getAllChoices(final HHSurveyQuestion question) {
		String[] answerValues = question.answervalues != null ? question.answervalues : question.answers;
		ChoiceItem[] choices = new ChoiceItem[question.answers.length];
		for (int i = 0; i < question.answers.length; i++) {
			choices[i] = new ChoiceItem(question.answers[i], answerValues[i], false);
		}
		return choices;
	}

	/**
	 * Keeps the answer order and leaves out values already chosen. It returns an empty array when
	 * everything is selected.
	 */
	private ChoiceItem[] getUnselectedChoices(final HHSurveyQuestion question) {
		ArrayList<String> selectedValues = question.getResponses();
		String[] answerValues = question.answervalues != null ? question.answervalues : question.answers;
		ArrayList unselected = new ArrayList();
		for (int i = 0; i < answerValues.length; i++) {
			if (!selectedValues.contains(answerValues[i])) {
				unselected.add(new ChoiceItem(question.answers[i], answerValues[i], false));
			}
		}
		return (ChoiceItem[])unselected.toArray(new ChoiceItem[unselected.size()]);
	}

	/**
	 * Returns the selected choices in answer order rather than in the order they were picked. A
	 * stored value that matches no answer is ignored.
	 */
	private ChoiceItem[] getSelectedChoices(final HHSurveyQuestion question) {
		ArrayList<String> selected = question.getResponses();
		if (selected.isEmpty()) {
			return new ChoiceItem[0];
		}
		String[] answerValues = question.answervalues != null ? question.answervalues : question.answers;
		ArrayList selections = new ArrayList();
		for (int i = 0; i < answerValues.length; i++) {
			if (selected.contains(answerValues[i])) {
				selections.add(new ChoiceItem(question.answers[i], answerValues[i], true));
			}
		}
		return (ChoiceItem[])selections.toArray(new ChoiceItem[selections.size()]);
	}

	/**
	 * Applies each question's message from the map keyed by question id; a missing key clears that
	 * question's error. It returns the top of the first question in survey order that has a
	 * message, or -1 if none has one, so the caller can scroll there.
	 */
	public int showErrors(HashMap errorQuestions) {
		int top = -1;
		for (HHSurveyQuestion question : survey.questions) {
			// A question of an unsupported type has no view to show an error on.
			if (question.view == null) continue;
			String message = (String)errorQuestions.get(question.id);
			setQuestionError(question, message);
			if (!AppUtils.isNullOrEmpty(message)) {
				if (top < 0) {
					top = question.view.getTop();
				}
			}
		}
		return top;
	}

	public Integer getSurveyID() {
		return survey != null ? survey.id : null;
	}

	/**
	 * Hides the keyboard first so the text field in focus loses it. Empty answers are left out of
	 * the request, and the method returns null after showing an alert whenever submission cannot
	 * go ahead.
	 */
	public HHSurveyRequest getResponse() {
		hideKeyboard();
		HHSurveyRequest surveyResponse = new HHSurveyRequest();
		surveyResponse.id = survey.id;
		surveyResponse.responses = new HashMap();
		int numErrors = 0;
		for (final HHSurveyQuestion question : survey.questions) {
			if (question.type.equals("select")) {
				String value = question.getResponse();
				if (!value.equals("")) {
					surveyResponse.responses.put(question.id, value);
				}
			}
			else if (question.type.equals("textfield") || question.type.equals("textarea")) {
				// Text answers are read from the field at submit time, not from the question
				// object.
				EditText editText = (EditText)question.view.findViewById(R.id.editText);
				String value = editText.getText().toString();
				if (!value.equals("")) {
					surveyResponse.responses.put(question.id, value);
				}
			}
			else if (question.type.equals("checkboxes") || question.type.equals("multiselect")) {
				ArrayList<String> answers = question.getResponses();
				if (answers.size() > 0) {
					surveyResponse.responses.put(question.id, answers);
				}
			}
			else if (question.type.equals("datetime") || question.type.equals("date") || question.type.equals("time")) {
				// The date comes from the date field. The time is then applied to that date, or to
				// today for a time-only question. allPartsSet stays false if any shown part is blank.
				Calendar cal = null;
				// Counts the parts that hold a value. For a datetime question, exactly one means a
				// half-filled answer.
				int numDateTimeFieldsSet = 0;
				boolean allPartsSet = true;
				if (!question.type.equals("time")) {
					TextView tvDate = (TextView)question.view.findViewById(R.id.tvDate);
					cal = DateTimePickerHelper.getDateFromView(tvDate);
					if (cal == null) {
						allPartsSet = false;
					}
					else {
						numDateTimeFieldsSet++;
					}
				}
				if (!question.type.equals("date")) {
					// A time-only question applies its time to today's date.
					if (cal == null) {
						cal = Calendar.getInstance();
					}
					TextView tvTime = (TextView)question.view.findViewById(R.id.tvTime);
					cal = DateTimePickerHelper.applyTimeTag(cal, tvTime);
					if (cal == null) {
						allPartsSet = false;
					}
					else {
						numDateTimeFieldsSet++;
					}
				}
				// a datetime question needs both parts or neither
				if (question.type.equals("datetime")) {
					// Example: a date picked with the time left blank gives a count of 1 and an
					// error. Both parts blank gives 0, no error and no answer.
					if (numDateTimeFieldsSet == 1) {
						setQuestionError(question, "You must enter a date and time.");
						numErrors++;
					}
				}
				if (allPartsSet && cal != null) {
					// Seconds are always written as 00. The hour uses the same 1-24 "kk" pattern
					// as the parser in bindSurveyResponse.
					String sqlDateTime = android.text.format.DateFormat.format("yyyy-MM-dd kk:mm:00", cal).toString();
					surveyResponse.responses.put(question.id, sqlDateTime);
				}
			}
			else if (question.type.equals("upload")) {
				ArrayList<String> uploadedFileKeys = new ArrayList<>();
				for (UploadEntry entry : (ArrayList<UploadEntry>)uploadEntries) {
					if (entry.question == null || !entry.question.id.equals(question.id)) {
						continue;
					}
					// Failed uploads are left out of the answer rather than blocking submission.
					if (entry.error != null && !entry.error.equals("")) {
						continue;
					}
					// A file without a key is still uploading, so the whole submission stops here
					// with an alert, even if other questions are valid.
					if (entry.key == null || entry.key.equals("")) {
						String message = "Please wait for file uploads to complete.";
						AppUtils.showAlert(message, "OK", activity);
						return null;
					}
					uploadedFileKeys.add(entry.key);
				}
				if (uploadedFileKeys.size() > 0) {
					surveyResponse.responses.put(question.id, uploadedFileKeys);
				}
			}
		}
		if (numErrors > 0) {
			// One error gives "Please correct the following error"; three give "Please correct the
			// following 3 errors".
			String message = "Please correct the following " +
					((numErrors == 1) ? "error" : numErrors + " errors");
			AppUtils.showAlert(message, "OK", activity);
			return null;
		}
		return surveyResponse;
	}

	public void setDatePicker(Calendar cal) {
		datePickerHelper.setDate(cal);
	}

	public void setTimePicker(Calendar c) {
		datePickerHelper.setTime(c);
	}

	/**
	 * Uses steps of 1000. Below 100, one decimal is kept. Example: 1,536,000 bytes gives 1536 KB,
	 * then 1.536 MB, shown as "1.5 MB". 250 gives "250 B"; exactly 1000 stays "1000 B" because the
	 * test is strict. A null size shows as "0.0 B".
	 */
	private String formatFileSize(Integer iSize) {
		float size = iSize == null ? 0 : iSize;
		String units = "B";
		if (size > 1000) {
			size /= 1000;
			units = "KB";
		}
		if (size > 1000) {
			size /= 1000;
			units = "MB";
		}
		if (size > 1000) {
			size /= 1000;
			units = "GB";
		}
		if (size < 100) {
			return Math.round(size * 10.0) / 10.0 + " " + units;
		}
		return Math.round(size) + " " + units;
	}

	/**
	 * Accepts any openable content type. The result reaches the activity under request code 101,
	 * and the activity is expected to pass the Uri to addUploadFile on the layout stored in
	 * surveyLayout.
	 */
	public void pickFile(HHSurveyQuestion question) {
		currentQuestion = question;
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("*/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		try {
			activity.surveyLayout = this;
			activity.startActivityForResult(
					Intent.createChooser(intent, "Select a File to Upload"),
					101
			);
		}
		catch (ActivityNotFoundException ex) {
			Toast.makeText(activity, "Please install a File Manager.",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Converts dp to pixels with the activity's metrics and replaces all four margins, leaving
	 * only the top one nonzero. The cast requires LinearLayout params, which ensureLayoutInflated
	 * sets.
	 */
	public void setMarginTop(int marginTopDP) {
		int marginTopPX = DimenUtils.dpToPx(marginTopDP, activity);
		LinearLayout.MarginLayoutParams layoutParams = (LinearLayout.LayoutParams)getLayoutParams();
		layoutParams.setMargins(0, marginTopPX, 0, 0);
		this.setLayoutParams(layoutParams);
	}

	/**
	 * Starts uploading one picked file for currentQuestion. It adds a pending entry first and then
	 * shows it with the progress indicator. Completion and failure arrive at onUploadComplete and
	 * setFileLabel.
	 */
	public void addUploadFile(Uri uri) {
		if (uri == null) {
			return;
		}

		// drop earlier failed uploads for this question
		Iterator<UploadEntry> iterator = ((ArrayList<UploadEntry>)uploadEntries).iterator();
		while (iterator.hasNext()) {
			UploadEntry entry = iterator.next();
			// Entries of other questions are kept. Failed entries that belong to this question, or
			// to no question, are removed so an old error does not stay next to the new file.
			if (entry.question != null && !entry.question.id.equals(currentQuestion.id)) {
				continue;
			}
			if (entry.error != null && !entry.error.equals("")) {
				iterator.remove();
			}
		}

		ServiceRequest request = new ServiceRequest();
		if (commitmentId != null) {
			request.commitment = new HHRequestCommitment();
			request.commitment.id = commitmentId;
		}
		else {
			request.upload = new HashMap<>();
			request.upload.put("surveyid", survey.id);
			request.upload.put("questionid", currentQuestion.id);
		}

		// Reads the display name and size from the content provider. A missing name column gives
		// "unknown_filename". An empty cursor leaves the name null and the size unset.
		Cursor cursor = activity.getContentResolver().query(uri, null, null, null, null, null);
		UploadEntry entry = new UploadEntry();
		entry.question = currentQuestion;
		if (cursor != null && cursor.moveToFirst()) {
			int nameIdx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
			entry.name = nameIdx >= 0 ? cursor.getString(nameIdx) : "unknown_filename";
			Log.i("SURVEYFILE", "Display Name: " + entry.name);
			int sizeIdx = cursor.getColumnIndex(OpenableColumns.SIZE);
			if (!cursor.isNull(sizeIdx)) {
				entry.size = cursor.getInt(sizeIdx);
			}
			Log.i("SURVEYFILE", "Size: " + entry.size);
		}
		if (cursor != null) {
			cursor.close();
		}
		// An unknown size is passed as -1. If the stream cannot be opened, the exception is only
		// logged and the request is still sent.
		try {
			InputStream iStream = activity.getContentResolver().openInputStream(uri);
			request.attachFile(iStream, entry.name, entry.size != null ? entry.size : -1);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		// The entry must be in the list before the task starts, because the completion callbacks
		// look entries up by task.
		uploadEntries.add(entry);

		entry.task = new ApiRequestTask(uploadTag, request, activity);
		entry.task.setListener(this);
		entry.task.execute();

		clearQuestionError(currentQuestion);
		refreshFileViews(currentQuestion);
	}

	/**
	 * Matches the finished task by identity. Storing the key and clearing the task switches the
	 * row from progress indicator to file icon and lets getResponse include the file. A task whose
	 * entry was removed finds nothing.
	 */
	public void onUploadComplete(ServiceResponse response, ApiRequestTask task) {
		for (UploadEntry entry : (ArrayList<UploadEntry>)uploadEntries) {
			if (entry.task != task) {
				continue;
			}
			entry.key = response.file.key;
			entry.url = response.file.url;
			entry.task = null;
			refreshFileViews(entry.question);
			break;
		}
	}

	/**
	 * Records a failed upload's message on its entry. The redraw then removes the row and lists
	 * the message in the question's upload error text.
	 */
	public void setFileLabel(String message, ApiRequestTask task) {
		for (UploadEntry entry : (ArrayList<UploadEntry>)uploadEntries) {
			if (entry.task != task) {
				continue;
			}
			entry.error = message;
			entry.task = null;
			refreshFileViews(entry.question);
			break;
		}
	}

	/**
	 * One answer option. The label is shown, the value is what gets stored in responses, and
	 * selected sets the checkbox's initial state.
	 */
	public static class ChoiceItem {
		public final String label, value;
		public final boolean selected;

		public ChoiceItem(String label, String value, boolean selected) {
			this.label = label;
			this.value = value;
			this.selected = selected;
		}
	}
}
