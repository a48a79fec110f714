package us.cytador.communications;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import us.cytador.R;
import us.cytador.activities.BaseActivity;
import us.cytador.authentication.AuthSessionManager;
import us.cytador.models.ServiceRequest;
import us.cytador.models.ServiceResponse;
import us.cytador.utils.BaseUtils;
import us.cytador.views.HHSurveyLayout;

/**
 * Runs a ServiceRequest command off the UI thread, parses the JSON reply into a ServiceResponse
 * and routes it to the activity's callbacks.
 */
public class HHAPITask extends AsyncTask<Void, Void, String> {
    private String command;
    private BaseActivity parent;
    private ProgressDialog progressDialog;
    /**
     * Must be set before execute; onPreExecute reads it and only then creates a dialog.
     */
    public String progressNotice;
    private ServiceRequest sReq;
    private HHSurveyLayout surveyLayout;
    private Runnable displayLoadingMessage;
    private Handler handler;

    public HHAPITask(String command, ServiceRequest sReq, BaseActivity aParent) {
        this.command = command;
        this.sReq = sReq;
        this.parent = aParent;
    }

    public void setSurveyLayout(HHSurveyLayout layout){
        surveyLayout = layout;
    }

    protected String doInBackground(Void... noVal) {
        if (isCancelled()) {
            return null;
        }
        if (this.progressDialog != null) {
            // This runs on a worker thread, so showing the dialog is posted to the handler created
            // on the UI thread in onPreExecute.
            handler.post(displayLoadingMessage);
        }
        return this.sReq.performServiceRequest(this.command, this.parent);
    }

    protected void onPreExecute() {

        if (this.progressNotice != null) {
            this.progressDialog = new ProgressDialog(this.parent);
            this.progressDialog.setMessage(this.progressNotice);
            this.progressDialog.setCancelable(false);
            this.progressDialog.setCanceledOnTouchOutside(false);
            this.handler = new Handler();
            this.displayLoadingMessage = new Runnable() {
                public void run() {
                    // isDestroyed exists only from API 17; older versions fall back to
                    // isFinishing. Either way no dialog is shown for a gone activity.
                    if (Build.VERSION.SDK_INT >= 17) {
                        if (HHAPITask.this.parent.isDestroyed()) {
                            return;
                        }
                    }
                    else if (HHAPITask.this.parent.isFinishing()) {
                        return;
                    }
                    HHAPITask.this.progressDialog.show();
                }
            };
        }
    }

    protected void onPostExecute(String result) {
        // If the activity is gone, no dialog is dismissed and no callback runs.
        if (Build.VERSION.SDK_INT >= 17)
        {
            if (this.parent.isDestroyed()) {
                return;
            }
        }
        else if (this.parent.isFinishing()) {
            return;
        }
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
        }
        ServiceResponse sRes = null;
        if (result != null && result.length() > 0) {
            // Only fields marked @Expose are read.
            Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
            try {
                sRes = gson.fromJson(result, ServiceResponse.class);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // A null, empty or unparsable reply is reported as an unknown error, and the error
        // callback gets a null response.
        if (sRes == null) {
            BaseUtils.showAlertDialog(this.parent.getResources().getString(R.string.unknown_error), this.parent.getResources().getString(R.string.ok_lbl), this.parent);
            this.parent.handleAPIErrorCallback(this.sReq, null);
        } else if (sRes.error == null || !sRes.error.hasError()) {
            // Forwarded only when the balance carries a non-null, non-zero id.
            if (sRes.instvto != null && !BaseUtils.isNullOrZero(sRes.instvto.id)) {
                this.parent.handleInstitutionVTOBalanceUpdate(sRes.instvto);
            }
            if(sRes.surveys != null){
                AuthSessionManager.instance.cacheSurveyDetails(sRes.surveys);
            }

            if(sRes.user != null){
                if(sRes.user.goals != null){
                    AuthSessionManager.instance.updateUserGoals(sRes.user.goals);
                }
                if(sRes.user.surveys != null){
                    AuthSessionManager.instance.updateUserSurveys(sRes.user.surveys);
                }
            }

            // Survey upload replies go to the layout first and then still reach the success
            // callback.
            if(surveyLayout != null && sRes.api.command.equals(surveyLayout.uploadAPICommand)){
                surveyLayout.fileUploaded(sRes, this);
            }
            this.parent.handleAPISuccessCallback(sRes);
        } else {
            // A failed survey upload only notifies the layout: no alert and no error callback.
            if(surveyLayout != null && sRes.api.command.equals(surveyLayout.uploadAPICommand)){
                surveyLayout.fileFailed(sRes.error.message, this);
            }
            else {
                // Only positive error codes show an alert, but the error callback runs for every
                // code. An empty title is passed as null.
                if (sRes.error.code > 0) {
                    BaseUtils.showAlertDialog((BaseUtils.isNullOrEmpty(sRes.error.title) ? null : sRes.error.title), sRes.error.message, this.parent.getResources().getString(R.string.ok_lbl), this.parent);
                }
                this.parent.handleAPIErrorCallback(this.sReq, sRes);
            }
        }
    }

    /**
     * Cancellation only dismisses the dialog; no success or error callback runs.
     */
    protected void onCancelled() {
        if (Build.VERSION.SDK_INT >= 17)
        {
            if (this.parent.isDestroyed()) {
                return;
            }
        }
        else if (this.parent.isFinishing()) {
            return;
        }
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
        }
    }
}
