/*
 * Entry screen that decides which screen comes first. Each onResume resets the launch state and
 * calls ensureLoggedIn, which either schedules LoginActivity, offers an offline continue, or sends
 * "user-login". The login result then chooses the password update screen, a required institution
 * profile, a deep link, or Home. Every launch goes through launchRunnable on the handler, so
 * delayed and immediate launches share one path, and cancelLaunch removes pending runs on resume,
 * stop and destroy. handleIntentData stores a deep link or popup event from the launching intent
 * in shared state for use after login.
 */
package us.cytador.activities;

import app.data.SessionStore;
import app.screen.ScreenRegistry;
import app.util.AppUtils;

import app.api.ApiRequestTask;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import us.cytador.R;
import us.cytador.models.Institution;
import us.cytador.models.MessageEvent;
import us.cytador.models.ServiceRequest;
import us.cytador.models.ServiceResponse;

public class SplashActivity extends DrawerBaseActivity
{
	SplashActivity self = this;
	/**
	 * Kept so onStop can cancel a login that is still in flight.
	 */
	ApiRequestTask loginTask;

	String authToken;

	//---------------------- //
	// Splash Delay Methods
	//---------------------- //

	Handler handler;
	Intent launchIntent;

	/**
	 * While launchIntent is null, this re-posts itself every 1000 ms. It stops only after
	 * launching or through cancelLaunch.
	 */
	Runnable launchRunnable = new Runnable() //Launches launchIntent once it is set
	{
		public void run()
		{
			if (launchIntent != null)
			{
				launchIntent.putExtra("fromSplash", true);
				startActivityAnimated(launchIntent, true);
			}

			else
			{
				//Keep delay going until an intent is set
				if (handler != null)
				{
					handler.postDelayed(launchRunnable, 1000);
				}
			}
		}
	};

	private void cancelLaunch()
	{
		if (handler != null)
		{
			handler.removeCallbacks(launchRunnable);
		}
	}

	private void onOfflineContinue(DialogInterface dialog, int which)
	{
		// Continues to LoginActivity, marked as having no network, after the normal splash delay.
		this.launchIntent = new Intent(self, LoginActivity.class);
		this.launchIntent.putExtra("hasNetwork", false);

		this.scheduleLaunch();
	}

	private void onRetryLogin(DialogInterface dialog, int which)
	{
		dialog.dismiss();

		// Skips the delay: pending runs are removed, and the runnable fires at once with
		// LoginActivity set.
		launchIntent = new Intent(self, LoginActivity.class);
		cancelLaunch();
		launchRunnable.run();
	}

	/**
	 * Needs handler, which onResume creates before ensureLoggedIn can reach this.
	 */
	private void scheduleLaunch()
	{
		//Start delay before launching
		handler.postDelayed(launchRunnable, ScreenRegistry.SPLASH_DISPLAY_LENGTH);
	}

	private void ensureLoggedIn()
	{
		//First check if authToken present - if not present, skip login attempt
		authToken = SessionStore.instance.getUserString(self);
		// Recorded in SessionStore, then read back just below to choose between a login request
		// and the offline alert.
		SessionStore.instance.setNetworkConnected(AppUtils.isNetworkConnected(self));

		if (!AppUtils.isNullOrEmpty(authToken))
		{
			Log.i("AUTHTOKEN:", "OK");

			if (SessionStore.instance.getNetworkConnected())
			{
				// The request carries no fields. The result arrives in onApiResponse or
				// onRequestError.
				this.loginTask = new ApiRequestTask("user-login", new ServiceRequest(), self);
				this.loginTask.execute();
			}

			else
			{
				AppUtils.showAlertWithListener(getResources().getString(R.string.err_network_title),
								getResources().getString(R.string.alert_button_ok), self, (dialog, which) -> onOfflineContinue(dialog, which));
			}
		}

		else
		{
			Log.i("SKIPPED AUTHTOKEN", "OK");
			launchIntent = new Intent(self, LoginActivity.class);
			scheduleLaunch();
		}
	}

	protected void handleIntentData(final Intent intent)
	{
		if (intent == null) {return;}
		// Cleared first, so a link from an earlier intent does not outlive a new one.
		SessionStore.instance.pendingDeepLink = null;
		final Bundle extras = intent.getExtras();

		Uri hhAppUrl = null;

		if (extras != null) {

			String hhUrlString = extras.getString("hhappurl");

			if (hhUrlString != null) {
				hhAppUrl = Uri.parse(hhUrlString);
				Log.d("HHAPPURL", hhUrlString);
			}

			// A non-empty popup becomes a pending alert event carrying the URL, and no deep link
			// is set from the extra. Otherwise the hhappurl value, possibly null, becomes the deep
			// link.
			String hhpopup = extras.getString("hhpopup", "");
			if (!hhpopup.equals("")) {
				DrawerBaseActivity.pendingEvent = new MessageEvent(MessageEvent.TypeAlert, hhpopup, hhUrlString);
			} else {
				SessionStore.instance.pendingDeepLink = hhAppUrl;
			}
		}

		// Without an hhappurl extra, the intent's data URI is used, even when a popup event was
		// set. For example, a popup with no URL still leaves getData() as the pending link.
		if (hhAppUrl == null) {
			SessionStore.instance.pendingDeepLink = intent.getData();

		}
	}

	//---------------------- //
	// Activity Interface Methods
	//---------------------- //

	public void onLoginResult(ServiceResponse response, Boolean hasSessionId)
	{
		if (hasSessionId)
		{
			// A temporary session sends the user to AccountUpdateActivity with an expired-password
			// toast.
			if (response != null && response.session.isTemporary())
			{
				Log.i("CytaDor", response.session.isTemporary().toString());

				AppUtils.showToast(getString(R.string.err_pwd_expired), this);
				launchIntent = new Intent(self, AccountUpdateActivity.class);
			}

			else
			{
				Institution instRequired = SessionStore.instance.getRequiredInstitution();
				// Reset from the empty Intent set in onResume, so the null check below can fall
				// back to Home.
				launchIntent = null;

				if (instRequired != null)
				{
					launchIntent = new Intent(self, SettingsProfileActivity.class);
					launchIntent.putExtra("institutionid", instRequired.id);
					launchIntent.putExtra("return", "home");

					//Start home underneath the profile screen
					Intent intent = new Intent(self, HomeActivity.class);
					// Home is started beneath without animation, clearing anything above an
					// existing Home, so it sits under the profile screen.
					intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
				}

				else
				{
					if (SessionStore.instance.pendingDeepLink != null)
					{
						launchIntent = resolveDeepLink(SessionStore.instance.pendingDeepLink);

						// The pending link is cleared only once it resolves to an intent. An
						// unresolved link falls back to Home and stays stored.
						if (launchIntent != null)
						{
							SessionStore.instance.pendingDeepLink = null;
						}
					}

					if (launchIntent == null)
					{
						launchIntent = new Intent(self, HomeActivity.class);
					}
				}
			}

			this.refreshHeader();
			// The queued delayed run is removed, the launch happens now, and then the splash
			// finishes.
			cancelLaunch();
			launchRunnable.run();

			self.finish();
		}

		else
		{
			//Attempt to extract login error message
			String errMsg = (response.error != null && !AppUtils.isNullOrEmpty(response.error.getErrorMessage())) ? response.error.getErrorMessage() : getString(R.string.err_login);

			// The server's error message is used when present, else the generic login string. The
			// dialog's button retries by going straight to LoginActivity.
			AppUtils.showAlertWithListener(errMsg, getResources().getString(R.string.alert_button_ok), this,
							(dialog, which) -> onRetryLogin(dialog, which));
		}
	}

	public void onRequestError(ServiceRequest request, ServiceResponse response)
	{
		// A null response goes straight to the base handler. A failed user-login whose echoed
		// request has no user restarts at login instead of showing the base error.
		if (response == null )
		{
			super.onRequestError(request, null);
		}

		else if (response.api != null && response.api.command.equals("user-login") &&
						(response.request == null || response.request.user == null))
		{
			//Login failed - clear session and return to login
			clearSession();
			goToLogin();
		}

		else
		{
			super.onRequestError(request, response);
		}
	}

	public void onApiResponse(ServiceResponse response)
	{
		//Commands sent: Login
		if (response.api.command.equals("user-login"))
		{
			SessionStore.instance.onLoginResponse(response, self);
			// A session in the reply counts as a successful login.
			onLoginResult(response, response.session != null);
		}

		else
		{
			super.onApiResponse(response);
		}
	}

	//---------------------- //
	// AppCompatActivity Methods
	//---------------------- //

	@Override protected void onCreate(Bundle savedInstanceState)
	{
		screenId = ScreenRegistry.ScreenId.SplashActivity;
		super.onCreate(savedInstanceState);		
	
        setContentView(screenId.getLayoutId());
        SessionStore.instance.pendingDeepLink = null;
        handleIntentData(getIntent());
	}

	@Override protected void onDestroy()
	{
		// Removes any queued launch, so it cannot fire after the activity is gone.
		cancelLaunch();
		super.onDestroy();
	}

	@Override protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		handleIntentData(intent);
	}

	@Override protected void onResume()
	{
		// Every resume repeats the login check with a fresh handler; a run the old one still
		// holds is removed first, so it cannot launch the empty intent below.
		cancelLaunch();
		handler = new Handler();
		launchIntent = new Intent();

		ensureLoggedIn();
		super.onResume();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		cancelLaunch();
		// Stopping drops the queued launch and cancels the login request if one was started.
		if (loginTask != null)
		{
			loginTask.cancel(true);
        }
	}
}
