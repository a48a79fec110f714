/*
 * Shows the signed-in user's account and notification settings and links to per-institution
 * volunteer profiles. onCreate wires the phone and password rows to AccountUpdateActivity. Each
 * onResume rebuilds every value from SessionStore's profile, so edits made on other screens show
 * on return. Flipping either switch sends a "user-update" request carrying just that flag, and
 * onApiResponse stores the returned user as the session profile. Institution rows open
 * SettingsProfileActivity with the chosen institution's id.
 */
package us.cytador.activities;

import app.data.SessionStore;
import app.screen.ScreenRegistry;
import app.util.AppUtils;

import app.api.ApiRequestTask;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;

import us.cytador.R;
import us.cytador.models.HHRequestUser;
import us.cytador.models.HHSession;
import us.cytador.models.HHUserNotifications;
import us.cytador.models.Institution;
import us.cytador.models.ServiceRequest;
import us.cytador.models.ServiceResponse;
import us.cytador.models.UserProfile;

public class SettingsActivity extends DrawerBaseActivity 
{
	/**
	 * Held as the Context passed to intents, API tasks and SessionStore color lookups made from
	 * inside listeners.
	 */
	private final DrawerBaseActivity self = this;

	private void onAccountActionClicked(View view)
	{
		Intent intent = new Intent(self, AccountUpdateActivity.class);
		// Every launch carries fromSettings, and the switch below adds at most one more flag; an
		// id other than the two bound rows adds none.
		intent.putExtra("fromSettings", true);

		switch (view.getId())
		{
			case R.id.setup_change_phone :
				intent.putExtra("changePhoneNum", true);
				break;

			case R.id.setup_reset_pwd :
				intent.putExtra("resetPwd", true);
				break;
		}

		startActivityAnimated(intent, false);
	}

	/**
	 * Builds a request whose notifications object sets only the flag of the switch that fired, 1
	 * for on and 0 for off. For example, turning the email switch off sends email = 0 and leaves
	 * push unset. The SMS switch maps to the push field.
	 */
	private void onNotificationToggled(Switch emailToggle, Switch smsToggle, final CompoundButton buttonView, boolean isChecked)
	{
		ServiceRequest request = new ServiceRequest();
		request.user = new HHRequestUser();
		request.user.notifications = new HHUserNotifications();

		if (buttonView.equals(emailToggle))
		{
			request.user.notifications.email = isChecked ? 1 : 0;
		}

		else if (buttonView.equals(smsToggle))
		{
			request.user.notifications.push = isChecked ? 1 : 0;
		}

		// The reply comes back to onApiResponse under the same "user-update" command.
		new ApiRequestTask("user-update", request, self).execute();
	}

	private void onInstitutionClicked(Institution institution, View view)
	{
		Intent intent = new Intent(self, SettingsProfileActivity.class);
		intent.putExtra("institutionid", institution.id);

		startActivityAnimated(intent, false);
	}

	/**
	 * Used only when exactly one institution has a profile survey, so index 0 is that institution.
	 */
	private void onSingleInstitutionClicked(ArrayList<Institution> institutions, View view)
	{
		Intent intent = new Intent(self, SettingsProfileActivity.class);
		intent.putExtra("institutionid", institutions.get(0).id);

		startActivityAnimated(intent, false);
	}

	private void bindClickListeners()
	{
		// One listener serves both rows, and onAccountActionClicked tells them apart by view id.
		View.OnClickListener accountActionClicked = (view) -> onAccountActionClicked(view);
		findViewById(R.id.setup_change_phone).setOnClickListener(accountActionClicked);
		findViewById(R.id.setup_reset_pwd).setOnClickListener(accountActionClicked);
	}

	private void populateSettings()
	{
		//Display account and notification settings
		final UserProfile profile = SessionStore.instance.getProfile();

		// Without a stored profile nothing is filled in, and the layout keeps its defaults.
		if (profile == null)
		{
			return;
		}

		TextView txt = findViewById(R.id.setup_email_value);

		if (!AppUtils.isNullOrEmpty(profile.login))
		{
			txt.setText(profile.login);
		}

		txt = findViewById(R.id.setup_phone_value);

		if (AppUtils.isNullOrEmpty(profile.getPhone()))
		{
			txt.setText(R.string.no_phone_txt);
		}

		else
		{
			txt.setText(profile.getPhone());
		}

		if (profile.notifications != null)
		{
			final Switch emailToggle = this.findViewById(R.id.ntSwitchEmail);
			emailToggle.setChecked(profile.isEmailNotificationOn());

			final Switch smsToggle = this.findViewById(R.id.ntSwitchSMS);
			smsToggle.setChecked(profile.isPushNotificationOn());

			// Track and thumb tint lists on a Switch need API 23, so older devices keep the
			// default switch colors.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			{
				int bgColor = SessionStore.instance.getBackgroundColor(self);

				// A gray background would blend with the light gray off state, so green is used as
				// the base color instead.
				if (AppUtils.isGrayscale(bgColor))
				{
					bgColor = Color.GREEN;
				}

				// ColorStateList takes the first state set that matches. The empty set matches
				// every state, so it must come last as the unchecked fallback.
				int[][] states = new int[][] {new int[] {android.R.attr.state_checked}, new int[] {}};
				int[] trackColors = new int[] {AppUtils.shadeColor(bgColor, -0.35f), Color.LTGRAY};
				ColorStateList stateColors = new ColorStateList(states, trackColors);
				emailToggle.setTrackTintList(stateColors);
				smsToggle.setTrackTintList(stateColors);

				int[] thumbColors = new int[] {AppUtils.shadeColor(bgColor, -0.35f), AppUtils.shadeColor(Color.LTGRAY, 0.35f)};
				stateColors = new ColorStateList(states, thumbColors);
				emailToggle.setThumbTintList(stateColors);
				smsToggle.setThumbTintList(stateColors);
			}

			// The listener is attached only after the switches are set from the profile, so
			// filling them in on a fresh screen sends no request.
			CompoundButton.OnCheckedChangeListener checkedListener = (buttonView, isChecked) -> onNotificationToggled(emailToggle, smsToggle, buttonView, isChecked);

			emailToggle.setOnCheckedChangeListener(checkedListener);
			smsToggle.setOnCheckedChangeListener(checkedListener);
		}

		//Construct list of institutions that have profile surveys available
		int validInstitutions = profile.getValidInstitutionCount();
		ArrayList<Institution> institutionsWithProfiles = new ArrayList<Institution>();

		for (Institution inst : profile.getInstitutions())
		{
			if (inst.isProfileSurveyAvailable())
			{
				institutionsWithProfiles.add(inst);
			}
		}

		// Everything is hidden and the row container is emptied first, so a repeated onResume
		// starts from a clean state and never adds duplicate rows.
		findViewById(R.id.settingsProfileInstSingle).setVisibility(View.GONE);
		findViewById(R.id.setupProfileInstList).setVisibility(View.GONE);

		LinearLayout layout = findViewById(R.id.setupProfileInstLayout);
		layout.setVisibility(View.GONE);
		layout.removeAllViews();

		// Exactly one valid institution with a survey gets a single link row. For example, three
		// valid institutions where one has a survey fall to the list branch with one row. One
		// valid institution with no survey shows nothing.
		if (validInstitutions == 1 && institutionsWithProfiles.size() == 1)
		{
			View row = findViewById(R.id.settingsProfileInstSingle);
			row.setVisibility(View.VISIBLE);

			row.setOnClickListener((view) -> onSingleInstitutionClicked(institutionsWithProfiles, view));
			TextView instnameLink = findViewById(R.id.setupProfileInstName);
			String linkTxt = institutionsWithProfiles.get(0).profile.link;
			// An empty or null link label falls back to the fixed text.
			instnameLink.setText(AppUtils.isNullOrEmpty(linkTxt) ? "Edit Volunteer Profile" : linkTxt);
		}

		else if (validInstitutions > 1 && institutionsWithProfiles.size() >= 1)
		{
			findViewById(R.id.setupProfileInstList).setVisibility(View.VISIBLE);
			layout.setVisibility(View.VISIBLE);

			//Add rows for all relevant institutions
			for (Institution inst : institutionsWithProfiles)
			{
				// The row is inflated with the container as parent but not attached, so the
				// addView below adds each row exactly once.
				View instLayout = getLayoutInflater().inflate(R.layout.view_setup_profile_instrow, layout, false);
				TextView instName = instLayout.findViewById(R.id.setupProfileRowInstName);
				instName.setText(inst.name);
				instLayout.setOnClickListener((view) -> onInstitutionClicked(inst, view));
				layout.addView(instLayout);
			}
		}

		HHSession sess = SessionStore.instance.getSession();

		// Single sign-on sessions hide both the security section header and the password reset
		// row.
		if (sess != null && sess.isSingleSignOn())
		{
			//Hide password change options that don't apply
			findViewById(R.id.sectionSecurity).setVisibility(View.GONE);
			findViewById(R.id.setup_reset_pwd).setVisibility(View.GONE);
		}

		//Match text colors to contrasting color
		int txtColor = SessionStore.instance.getContrastColor(self);
		((TextView)findViewById(R.id.sectionNotifications)).setTextColor(txtColor);
		((TextView)findViewById(R.id.sectionAccount)).setTextColor(txtColor);
		((TextView)findViewById(R.id.setupProfileInstList)).setTextColor(txtColor);
		((TextView)findViewById(R.id.sectionSecurity)).setTextColor(txtColor);
	}

	/**
	 * Only the "user-update" reply is handled here; every other command goes to the base class.
	 */
	@Override
	public void onApiResponse(ServiceResponse response)
	{
		if (response.api.command.equals("user-update"))
		{
			SessionStore.instance.setProfile(response.user);
		}

		else
		{
			super.onApiResponse(response);
		}
	}

	//---------------------- //
	// AppCompatActivity Methods
	//---------------------- //

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// screenId is assigned before super.onCreate, so it is already set during base-class
		// setup, and it then supplies the layout.
		screenId = ScreenRegistry.ScreenId.SettingsActivity;
		super.onCreate(savedInstanceState);

		setContentView(screenId.getLayoutId());
		bindClickListeners();
		highlightViewId = R.id.settingsTitle;
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Repopulated on every resume, not just at creation, so the screen reflects profile
		// changes made while away.
		populateSettings();
	}
}
