/*
 * Shows one survey, chosen by ids in the launching intent, and submits the user's answers.
 * onCreate looks the survey and any requested earlier response up in SessionStore. If either is
 * missing, it shows a dialog that finishes the activity; otherwise it sets the survey's
 * institution as current, and bindSurvey fills HHSurveyLayout and the submit button. Submitting
 * sends "institutionsurvey-update"; onApiResponse either marks the field errors and scrolls to the
 * first one, or posts a sticky event and shows a success dialog that closes the screen. Date and
 * time picker results are forwarded to the layout.
 */
package us.cytador.activities;

import app.data.SessionStore;
import app.commitment.DatePickerDialogFragment.CommitmentListener;
import app.commitment.TimePickerFragment.TimeSetCallback;
import app.screen.ScreenRegistry.ScreenId;
import app.util.AppUtils;
import app.api.ApiRequestTask;
import org.greenrobot.eventbus.EventBus;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Calendar;

import us.cytador.R;
import us.cytador.models.HHSurvey;
import us.cytador.models.HHSurveyRequest;
import us.cytador.models.Institution;
import us.cytador.models.MessageEvent;
import us.cytador.models.ServiceRequest;
import us.cytador.models.ServiceResponse;
import us.cytador.views.HHSurveyLayout;

public class SurveyActivity extends DrawerBaseActivity 
	implements CommitmentListener, TimeSetCallback {
	
	/**
	 * Instance taken from SessionStore; onCreate overwrites its response field, so that change is
	 * seen by anything else holding the same object.
	 */
	private HHSurvey currentSurvey = null;
	/**
	 * Null until bindSurvey runs, which is why the picker callbacks check it.
	 */
	HHSurveyLayout currentSurveyLayout = null;
	
	ApiRequestTask saveTask;
    
    private void onSuccessOk (DialogInterface dlgInterface, int i) {
    	this.finishWithAnimation();
    }
    
    private void onNotFoundOk (DialogInterface dlgInterface, int i) {
    	this.finish();
    }
    
    /**
     * A null result from getResponse sends nothing. When an earlier response exists, its id is
     * copied into the request so the save refers to that response.
     */
    private void submitResponse (View v) {
    	ServiceRequest req = new ServiceRequest();
    	HHSurveyRequest survey = currentSurveyLayout.getResponse();
    	req.survey = survey;
    	
    	if (survey != null) {
    		if (currentSurvey.response != null)
    			req.survey.response = currentSurvey.response.id;

    		saveTask = new ApiRequestTask("institutionsurvey-update", req, context);
			saveTask.progressMessage = "Saving Response...";
			saveTask.execute();
    	}
    }
    
    private void bindSurvey () {
    	currentSurveyLayout = (HHSurveyLayout)findViewById(R.id.llSurvey);
		currentSurveyLayout.bindSurvey(this, currentSurvey);
		
		Button submitBtn = (Button)findViewById(R.id.btnSubmiston3);
		// Submit is shown for a first response or for one that can still be edited; read-only
		// responses hide it.
		submitBtn.setVisibility(currentSurvey.response == null || currentSurvey.response.canEditResponse() ? View.VISIBLE : View.GONE);
		submitBtn.setBackgroundColor(SessionStore.instance.getBrandColor(context));
		submitBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitResponse(v);
			}
		});
		
		TextView txtTitle = (TextView)findViewById(R.id.tvRespond2);
		// A survey not yet answered gets its own title, or "Respond" when the title is empty, and
		// returns early, leaving the notice hidden; the code below relies on response being
		// non-null.
		if (currentSurvey.hasResponded() == false) {
			submitBtn.setText("SUBMIT RESPONSE");	
			
			txtTitle.setText(AppUtils.isNullOrEmpty(currentSurvey.title) ? "Respond" : currentSurvey.title);
			return;
		}
		
		txtTitle.setText(currentSurvey.response.canEditResponse() ? "Edit Response" : "View Response");
		
		LinearLayout llNotice = (LinearLayout)findViewById(R.id.llNotice);
		
		llNotice.setVisibility(View.VISIBLE);
		llNotice.setBackgroundColor(SessionStore.instance.getThemeColor(context));
		
		// One creation time feeds both the date and the time in the notice.
		Calendar respondedOn = currentSurvey.response.createdOnCalendar();

		
		String sMessage = currentSurvey.response.canEditResponse() ? "You are editing a response initially submitted on " : "This response was initially submitted on "; 
		
		sMessage += AppUtils.formatLongDate(respondedOn);

		sMessage += " at " + AppUtils.formatTime(respondedOn.getTime());
		
		TextView txtNotice = (TextView)llNotice.findViewById(R.id.txtNotice);
		txtNotice.setText(sMessage);
		
    }
    
    @Override
	public void onApiResponse(ServiceResponse resp) {
		if (resp.api.command.equals("institutionsurvey-update")) {
			// Replies with no survey or a different survey id fall through without any message.
			if (resp.survey != null && resp.survey.id.equals(currentSurvey.id)) {
				if (resp.survey.errors != null && resp.survey.errors.size() > 0) {
					
					int topError = currentSurveyLayout.showErrors(resp.survey.errors);
					// showErrors returns a vertical offset for the first error; a negative value
					// means nothing to scroll to.
					if (topError >= 0) {
						((ScrollView)findViewById(R.id.scrollView3)).scrollTo(0, topError);
					}
					
					// Example: one error gives "Please correct the following error"; three give
					// "Please correct the following 3 errors".
					String sError = (resp.survey.errors.size() == 1) ? "error" : resp.survey.errors.size() + " errors";
					
					AppUtils.showAlert("Please correct the following " + sError, "OK", context);
				} else {
					//show message about success!
					EventBus.getDefault().postSticky(new MessageEvent(MessageEvent.TypeNone, "kMessageInstitutionSurveyUpdated"));
					AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle("Success");
					// An existing response means an edit, so the message says "updated"; otherwise
					// it says "submitted".
					String sMessage = "Your response has been " +  (currentSurvey.response != null ? "updated." : "submitted.") ;
		        	// The dialog cannot be cancelled, so leaving it always goes through
		        	// onSuccessOk and finishWithAnimation.
		        	builder.setMessage(sMessage).setCancelable(false).setPositiveButton("OK", (dialog, id) -> this.onSuccessOk(dialog, id))
		        			.show();
					return;
				}
			}
		} else {
			super.onApiResponse(resp);
		}
	}
    
    @Override
    public void onDatePicked(Calendar dateChosen) {
        if (this.currentSurveyLayout != null) {
            this.currentSurveyLayout.setDatePicker(dateChosen);
        }
    }
    
    @Override
    public void onTimeChosen(Calendar timeChosen) {
        if (this.currentSurveyLayout != null) {
            this.currentSurveyLayout.setTimePicker(timeChosen);
        }
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		screenId = ScreenId.SurveyActivity;
		super.onCreate(savedInstanceState);
		setContentView(screenId.getLayoutId());
		
		Bundle b = getIntent().getExtras();
		
		if (b != null) {
			// A missing id defaults to 0, which is treated the same as no survey.
			int id = b.getInt("surveyid", 0);
			if (id > 0) {
				currentSurvey = SessionStore.instance.getSurvey(id);
				if (currentSurvey != null) {
					// Cleared first so a response left on the stored survey object is not reused
					// when no responseid is given.
					currentSurvey.response = null;
					int rid = b.getInt("responseid", 0);
					// When a specific responseid is requested but not found, currentSurvey is set
					// to null and the Not Found dialog is shown.
					if (rid > 0) {
						currentSurvey.response = SessionStore.instance.getSurveyResponse(currentSurvey, rid);
						if (currentSurvey.response == null) 
							currentSurvey = null; //no response even tho specific response id intended, do not show survey. 
					}
				}
			}
		}
		
		if (currentSurvey == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle("Not Found");
    		builder.setMessage("Survey not found.").setCancelable(false).setPositiveButton("OK", (dialog, id) -> this.onNotFoundOk(dialog, id))
    				.show();
    		// Returning here skips highlightViewId and bindSurvey, both of which need a survey.
    		return;
		}
		
		// The loop has no break, so if several stored institutions share the id, the last match
		// becomes current.
		if (currentSurvey.institution != null && !AppUtils.isZero(currentSurvey.institution.id)) {
			Institution[] insts = SessionStore.instance.getInstitutions();
            for (Institution inst : insts) {
                if (currentSurvey.institution.id.equals(inst.id)) {
					SessionStore.instance.setInstitution(context, inst);
                }
            }
		}
		
        // Set only after the null check, since the not-found path returns earlier.
        highlightViewId = R.id.tvRespond2;

		this.bindSurvey();
	}
}
