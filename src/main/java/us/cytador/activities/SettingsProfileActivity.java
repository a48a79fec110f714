/*
 * Loads, shows and submits one institution's volunteer profile survey. onCreate finds the
 * institution named by the "institutionid" extra among the profile's institutions and, when that
 * institution offers a survey, sends "user-profile-get". The matching reply binds the survey to
 * the layout and to a submit button that sends "user-profile-update". An update reply either marks
 * the invalid fields, or copies status and response id onto the session's institution and then
 * calls navigateAfterSave. Replies and errors naming another institution are dropped, and date and
 * time picks reach the survey layout only after it is bound.
 */
package us.cytador.activities;

import app.commitment.DatePickerDialogFragment;
import app.commitment.TimePickerFragment;
import app.data.SessionStore;
import app.screen.ScreenRegistry;
import app.util.AppUtils;

import app.api.ApiRequestTask;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Calendar;

import us.cytador.R;
import us.cytador.models.HHSurvey;
import us.cytador.models.Institution;
import us.cytador.models.InstitutionVolunteerProfile;
import us.cytador.models.ServiceRequest;
import us.cytador.models.ServiceResponse;
import us.cytador.models.UserProfile;
import us.cytador.views.HHSurveyLayout;

public class SettingsProfileActivity extends DrawerBaseActivity
		implements DatePickerDialogFragment.CommitmentListener, TimePickerFragment.TimeSetCallback
{
	/**
	 * Set only in onCreate. Null means the extra matched no institution with a survey, and the
	 * not-found dialog is shown instead.
	 */
	private Institution selectedInstitution = null;
	private HHSurvey survey = null;
	HHSurveyLayout profileSurveyLayout = null;
	/**
	 * True when launched with return=home, as in the required-profile flow started from
	 * SplashActivity.
	 */
	boolean returnHome = false;
	ApiRequestTask profileTask;

	/**
	 * With returnHome, this opens the next institution still requiring a profile, or Home once none
	 * remain. Otherwise it just closes this screen.
	 */
	private void navigateAfterSave()
	{
		if (returnHome)
		{
			Institution instMissing = SessionStore.instance.getRequiredInstitution();

			if (instMissing != null)
			{
				// Opens the next required institution, again with return=home, so required
				// profiles are walked one screen at a time until getRequiredInstitution yields
				// null.
				pendingIntent = new Intent(context, SettingsProfileActivity.class);
				pendingIntent.putExtra("institutionid", instMissing.id);
				pendingIntent.putExtra("return", "home");
			}

			else
			{
				pendingIntent = new Intent(context, HomeActivity.class);
				// NEW_TASK with CLEAR_TASK empties the back stack, so Home becomes its root.
				pendingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			}

			this.startActivityAnimated(pendingIntent, true);
		}

		else
		{
			finishWithAnimation();
		}
	}

	private void bindSurveyForm()
	{
		profileSurveyLayout = (HHSurveyLayout)findViewById(R.id.setupProfileSurvey2);
		profileSurveyLayout.bindSurvey(this, this.survey);

		final Button submitBtn = (Button)findViewById(R.id.setupProfileSubmitBtn);
		submitBtn.setVisibility(View.VISIBLE);
		submitBtn.setBackgroundColor(SessionStore.instance.getBrandColor(context));
		submitBtn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				ServiceRequest request = new ServiceRequest();
				// selectedInstitution is set here, because the form is bound only after a get
				// reply that matched it.
				request.institutionid = selectedInstitution.id;
				request.survey = profileSurveyLayout.getResponse();

				// When getResponse yields null, no request is sent.
				if (request.survey != null)
				{
					profileTask = new ApiRequestTask("user-profile-update", request, context);
					profileTask.progressMessage = "Saving Profile...";
					profileTask.execute();
				}
			}
		});

		TextView setupProfileHeader = (TextView)findViewById(R.id.setupProfileEdit2Header);
		String editTxt = "Edit Profile";

		// A survey not yet answered relabels the button and header for creating rather than
		// editing.
		if (!survey.hasResponded())
		{
			submitBtn.setText("SUBMIT PROFILE");
			editTxt = "Create Profile";
		}

		setupProfileHeader.setText(editTxt);
	}

	public void onRequestError(ServiceRequest request, ServiceResponse response)
	{
		// Only "user-profile-get" failures are handled here; every other error, including a null
		// response, goes to the base class.
		if (response != null && response.api != null && response.api.command != null && response.api.command.equals("user-profile-get"))
		{
			//Ignore errors if not called for an institution
			if (response.request == null || response.request.institutionid == null)
			{
				return;
			}

			// selectedInstitution is non-null here, because the get request is sent only after
			// onCreate checks it.
			if (!selectedInstitution.id.equals(response.request.institutionid))
			{
				return;
			}

			// The session's copy of the institution has its stored profile dropped, and the screen
			// then moves on just as after a save.
			Institution profInst = SessionStore.instance.getInstitutionById(selectedInstitution.id);

			if (profInst != null)
			{
				profInst.profile = null;
			}

			navigateAfterSave();
		}

		else
		{
			super.onRequestError(request, response);
		}
	}

	public void onApiResponse(ServiceResponse response)
	{
		if (response.api.command.equals("user-profile-get"))
		{
			//Ignore responses with no associated institution, or institution doesn't match the selected one
			if (response.survey == null || response.survey.institution == null)
			{
				return;
			}

			// Replies for another institution are dropped, so a late reply cannot replace the
			// bound survey.
			if (!selectedInstitution.id.equals(response.survey.institution.id))
			{
				return;
			}

			// Stored before binding, because bindSurveyForm reads survey for its labels.
			survey = response.survey;
			bindSurveyForm();
		}

		else if (response.api.command.equals("user-profile-update"))
		{
			//Ignore responses with no associated institution, or institution doesn't match the selected one
			if (response.survey == null || response.request.institutionid == null)
			{
				return;
			}

			if (!selectedInstitution.id.equals(response.request.institutionid))
			{
				return;
			}

			if (response.survey.errors != null)
			{
				int errorCount = response.survey.errors.size();

				if (errorCount > 0)
				{
					// showErrors returns the scroll offset to reveal; a negative value leaves the
					// scroll position unchanged.
					int scrollTop = profileSurveyLayout.showErrors(response.survey.errors);

					if (scrollTop >= 0)
					{
						final ScrollView scrollView = (ScrollView)findViewById(R.id.setupProfileScroller);
						scrollView.scrollTo(0, scrollTop);
					}

					// One error reads "Please correct the following error", and three read "Please
					// correct the following 3 errors". Returning here keeps the screen open for
					// corrections.
					AppUtils.showAlert("Please correct the following " + (errorCount == 1 ? "error" : errorCount + " errors"), "OK", context);

					return;
				}
			}

			//Bind/update status and response properties to profile
			if (response.survey.response != null)
			{
				// The server's status and response id are copied onto the session's institution
				// profile, which is created if missing. An empty status or a zero id leaves the
				// old value in place.
				Institution profInst = SessionStore.instance.getInstitutionById(selectedInstitution.id);

				if (profInst != null)
				{
					if (profInst.profile == null)
					{
						profInst.profile = new InstitutionVolunteerProfile();
					}

					if (!AppUtils.isNullOrEmpty(response.survey.response.status))
					{
						profInst.profile.status = response.survey.response.status;
					}

					if (!AppUtils.isZero(response.survey.response.id))
					{
						profInst.profile.response = response.survey.response.id;
					}
				}
			}

			//Show success message and continue
			if (!returnHome)
			{
				// In the return-home flow no pending message is set, since the next required
				// profile or Home follows directly.
				SessionStore.instance.pendingAlertMessage = "Your volunteer profile has been updated.";
			}

			navigateAfterSave();
		}

		else
		{
			super.onApiResponse(response);
		}
	}

	//---------------------- //
	// Survey Date Selection Callbacks
	//---------------------- //

	@Override
	public void onDatePicked(Calendar date)
	{
		// Picks that arrive before the survey is bound are ignored.
		if (profileSurveyLayout != null)
		{
			profileSurveyLayout.setDatePicker(date);
		}
	}

	@Override
	public void onTimeChosen(Calendar time)
	{
		if (profileSurveyLayout != null)
		{
			profileSurveyLayout.setTimePicker(time);
		}
	}

	//---------------------- //
	// AppCompatActivity Methods
	//---------------------- //

	@Override protected void onCreate(Bundle savedInstanceState)
	{
		screenId = ScreenRegistry.ScreenId.SettingsProfileActivity;
		super.onCreate(savedInstanceState);

		setContentView(screenId.getLayoutId());
		final UserProfile profile = SessionStore.instance.getProfile();

		//Determine if activity launched with specified institution (required for launch)
		final Bundle extras = getIntent().getExtras();

		if (extras != null)
		{
			// A missing id defaults to 0. If no institution matches, selectedInstitution stays
			// null.
			int instId = extras.getInt("institutionid", 0);

			if (profile != null)
			{
				for (Institution inst : profile.getInstitutions())
				{
					if (inst.id.equals(instId))
					{
						selectedInstitution = inst;
						break;
					}
				}
			}

			//Determine whether to return home after saving
			if (extras.getString("return", "").equals("home"))
			{
				// Any other value, or no value, keeps returnHome false.
				returnHome = true;
			}
		}

		if (selectedInstitution != null && selectedInstitution.isProfileSurveyAvailable())
		{
			//Bind selected institution to the profile
			if (profile != null)
			{
				// Makes this institution the profile's current one and redraws the header to
				// match.
				profile.setInstitution(context, selectedInstitution);
				this.refreshHeader();
			}

			//Hide back navigation when returning home (going back not supported in this case)
			if (returnHome)
			{
				findViewById(R.id.setupProfileNav).setVisibility(View.GONE);
				findViewById(R.id.setupProfilePrevBtn).setVisibility(View.GONE);
			}

			//Get profile survey and bind to fields
			ServiceRequest profileGetReq = new ServiceRequest();
			profileGetReq.institutionid = this.selectedInstitution.id;

			// The reply reaches onApiResponse or onRequestError under "user-profile-get".
			this.profileTask = new ApiRequestTask("user-profile-get", profileGetReq, this.context);
			this.profileTask.progressMessage = "Loading...";
			this.profileTask.execute();

			highlightViewId = R.id.setupProfileEdit2Header;
		}

		else
		{
			// The dialog cannot be cancelled, so the only way out is OK, which finishes this
			// activity.
			new AlertDialog.Builder(this)
					.setTitle("Not Found")
					.setMessage("Institution profile not found.")
					.setCancelable(false)
					.setPositiveButton("OK", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							finish();
						}
					}).show();
		}
	}
}
