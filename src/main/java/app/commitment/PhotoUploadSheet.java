/*
 * Presents a commitment's photos as a single upload question in a survey layout inside the bottom
 * sheet. showCommitment builds that question and, when photos already exist, a response that uses
 * each photo's url as both the file key and the answer entry; it then binds the survey and shows
 * the sheet. After showDoneState, dismiss requests a review from SessionStore.
 */
package app.commitment;

import app.data.SessionStore;
import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import us.cytador.R;
import us.cytador.activities.DrawerBaseActivity;
import us.cytador.models.Commitment;
import us.cytador.models.HHFileUpload;
import us.cytador.models.HHPhoto;
import us.cytador.models.HHSurvey;
import us.cytador.models.HHSurveyQuestion;
import us.cytador.models.HHSurveyResponse;
import us.cytador.views.HHSurveyLayout;

public class PhotoUploadSheet extends SheetDialog  {

    Commitment commitment;

    HHSurveyQuestion photoQuestion;
    /**
     * Created once by ensureSurveyLayout and reused across showCommitment calls; its response
     * decides whether the footer button may close the sheet.
     */
    HHSurveyLayout surveyLayout;

    /**
     * Set by showDoneState and cleared only in dismiss.
     */
    boolean uploadsChanged = false;

    /**
     * Closing is allowed before any commitment has been shown; after that, the footer button
     * closes only while getResponse returns non-null.
     */
    @Override
    public boolean canDismiss() {
        if (surveyLayout == null) {
            return true;
        }
        return surveyLayout.getResponse() != null;
    }

    /**
     * Builds the layout only once, with the commitment upload tag and with removal allowed during
     * uploads.
     */
    private void ensureSurveyLayout() {
        if (surveyLayout != null) { return; }

        surveyLayout = new HHSurveyLayout(activity);
        surveyLayout.uploadTag = "commitment-upload";
        surveyLayout.allowRemoveWhileUploading = true;
    }

    public PhotoUploadSheet(@NonNull DrawerBaseActivity activity) {
        super(activity);

        setHeaderText("Add Photos");
    }

    /**
     * Marks the uploads as changed so that dismiss asks for a review, and relabels the button.
     */
    public void showDoneState() {
        uploadsChanged = true;
        setButtonText("Done");
    }

    /**
     * Ignores a null commitment and leaves the sheet unshown. maxfiles caps the question's file
     * count, and accepted types are limited to jpg, jpeg and png.
     */
    public void showCommitment(Commitment commitment, int maxfiles) {
        if (commitment == null) {
            return;
        }

        ensureSurveyLayout();

        setButtonText("Close");

        this.commitment = commitment;

        surveyLayout.commitmentId = commitment.id;

        photoQuestion = new HHSurveyQuestion();
        // Id 1 links this question to the answer list stored under key 1 below.
        photoQuestion.id = 1;
        photoQuestion.type = "upload";
        photoQuestion.text = "Select Photos";

        photoQuestion.accepts = ".jpg,.jpeg,.png";

        photoQuestion.maxfiles = maxfiles;

        if (commitment.photos != null) {
            photoQuestion.setResponses(new ArrayList<>(Arrays.asList(commitment.photos)));
        }

        HHSurvey survey = new HHSurvey();
        survey.questions = new HHSurveyQuestion[1];
        survey.questions[0] = photoQuestion;

        // Only a non-empty photo list gets a prefilled, editable response; otherwise the survey
        // has no response.
        if (commitment.photos != null && commitment.photos.length > 0) {
            survey.response = new HHSurveyResponse();
            survey.response.id = 1;
            survey.response.canedit = 1;
            survey.response.questions = new HashMap<>();
            survey.response.files = new HashMap<>();

            ArrayList<String> keys = new ArrayList<>();
            for (int i = 0; i < commitment.photos.length; i++) {
                HHPhoto photo = commitment.photos[i];

                // The same url serves as the answer entry and the file map key, so answers and
                // files match; two photos give two keys and two map entries.
                keys.add(photo.url);

                HHFileUpload fileUpload = new HHFileUpload();
                fileUpload.key = photo.url;
                fileUpload.name = photo.name;
                fileUpload.size = photo.size;
                fileUpload.url = photo.url;
                survey.response.files.put(photo.url, fileUpload);
            }

            survey.response.questions.put(1, keys);
        }

        // now bind it
        surveyLayout.bindSurvey(activity, survey);

        // Replaces whatever the scroll view held with the survey layout on every call.
        NestedScrollView contentScroller = contentLayout.findViewById(R.id.sheetContent);
        contentScroller.removeAllViews();
        contentScroller.addView(surveyLayout);

        super.show();
    }

    @Override
    public void dismiss() {
        // The review request runs at most once per change. The flag is reset so a later plain
        // close does not repeat it.
        super.dismiss();
        if (uploadsChanged) {
            SessionStore.instance.requestReview(activity);
            uploadsChanged = false;
        }
    }
}
