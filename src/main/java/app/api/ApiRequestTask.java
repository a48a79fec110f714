/*
 * Runs one named service command off the UI thread and routes the JSON reply back to the activity
 * that started it. A caller builds the task with a command, a ServiceRequest and a
 * DrawerBaseActivity. It may then set progressMessage and a survey layout before calling execute;
 * progressMessage must be set first because onPreExecute reads it to decide whether to build a
 * dialog. doInBackground shows that dialog through a Handler and calls performServiceRequest.
 * onPostExecute parses the reply with Gson, updates the shared SessionStore on success, and then
 * calls onApiResponse or onRequestError on the activity.
 */
package app.api;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;

import app.data.SessionStore;
import app.util.AppUtils;

import us.cytador.R;
import us.cytador.activities.DrawerBaseActivity;
import us.cytador.models.ServiceRequest;
import us.cytador.models.ServiceResponse;
import us.cytador.views.HHSurveyLayout;

import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

public class ApiRequestTask extends AsyncTask<Void, Void, String> {
    private String command;
    private DrawerBaseActivity parent;
    private ProgressDialog progressDialog;
    public String progressMessage;
    private ServiceRequest sReq;
    private HHSurveyLayout surveyLayout;
    private Runnable displayLoadingMessage;
    private Handler handler;

    public ApiRequestTask(String command, ServiceRequest sReq, DrawerBaseActivity aParent) {
        this.command = command;
        this.sReq = sReq;
        this.parent = aParent;
    }

    /**
     * Registers a survey layout that receives upload results, instead of the generic alert path,
     * when the reply's command equals its uploadTag.
     */
    public void setListener(HHSurveyLayout layout){
        surveyLayout = layout;
    }

    /**
     * A task cancelled before it starts returns null here, and AsyncTask then calls onCancelled
     * instead of onPostExecute.
     */
    protected String doInBackground(Void... noVal) {
        if (isCancelled()) {
            return null;
        }
        // The dialog was built on the UI thread, so showing it is posted to the Handler created
        // there rather than done from this worker thread.
        if (this.progressDialog != null) {
            handler.post(displayLoadingMessage);
        }
        return this.sReq.performServiceRequest(this.command, this.parent);
    }

    protected void onPreExecute() {

        if (this.progressMessage != null) {
            this.progressDialog = new ProgressDialog(this.parent);
            this.progressDialog.setMessage(this.progressMessage);
            this.progressDialog.setCancelable(false);
            this.progressDialog.setCanceledOnTouchOutside(false);
            // Created in onPreExecute, which runs on the UI thread, so the Runnables posted to it
            // also run on that thread.
            this.handler = new Handler();
            this.displayLoadingMessage = new Runnable() {
                public void run() {
                    // Activity.isDestroyed exists only from API 17; older versions fall back to
                    // isFinishing, and the same check guards onPostExecute and onCancelled.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        if (ApiRequestTask.this.parent.isDestroyed()) {
                            return;
                        }
                    }
                    else if (ApiRequestTask.this.parent.isFinishing()) {
                        return;
                    }
                    ApiRequestTask.this.progressDialog.show();
                }
            };
        }
    }

    protected void onPostExecute(String result) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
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
        // A null, empty or unparsable reply leaves sRes null and takes the generic-error branch
        // below.
        ServiceResponse sRes = null;
        if (result != null && result.length() > 0) {
            // Only fields marked @Expose are read, as ServiceRequest writes them; untyped numbers
            // keep their text ("3", not "3.0").
            try {
                sRes = new GsonBuilder().excludeFieldsWithoutExposeAnnotation()
                        .setObjectToNumberStrategy(ToNumberPolicy.LAZILY_PARSED_NUMBER).create()
                        .fromJson(result, ServiceResponse.class);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (sRes == null) {
            AppUtils.showAlert(this.parent.getResources().getString(R.string.unknown_error), this.parent.getResources().getString(R.string.ok_lbl), this.parent);
            this.parent.onRequestError(this.sReq, null);
        } else if (sRes.error == null || !sRes.error.hasError()) {
            // A zero instvto id means no balance came back, so the activity's balance is left as
            // it is.
            if (sRes.instvto != null && !AppUtils.isZero(sRes.instvto.id)) {
                this.parent.updateVtoBalance(sRes.instvto);
            }
            if(sRes.surveys != null){
                SessionStore.instance.mergeSurveys(sRes.surveys);
            }

            if(sRes.user != null){
                if(sRes.user.goals != null){
                    SessionStore.instance.setGoals(sRes.user.goals);
                }
                if(sRes.user.surveys != null){
                    SessionStore.instance.setSurveys(sRes.user.surveys);
                }
            }

            // The matching layout is told about its upload before the activity's general
            // onApiResponse handler runs.
            if(surveyLayout != null && sRes.api.command.equals(surveyLayout.uploadTag)){
                surveyLayout.onUploadComplete(sRes, this);
            }
            this.parent.onApiResponse(sRes);
        } else {
            // A failed upload shows its message on the layout's file label, with no alert and no
            // onRequestError call.
            if(surveyLayout != null && sRes.api.command.equals(surveyLayout.uploadTag)){
                surveyLayout.setFileLabel(sRes.error.message, this);
            }
            else {
                // Only positive error codes raise an alert, and an empty title is passed as null;
                // onRequestError runs either way.
                if (sRes.error.code > 0) {
                    AppUtils.showAlertWithTitle((AppUtils.isNullOrEmpty(sRes.error.title) ? null : sRes.error.title), sRes.error.message, this.parent.getResources().getString(R.string.ok_lbl), this.parent);
                }
                this.parent.onRequestError(this.sReq, sRes);
            }
        }
    }

    /**
     * Cancellation only dismisses the dialog, so the activity gets neither onApiResponse nor
     * onRequestError.
     */
    protected void onCancelled() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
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
