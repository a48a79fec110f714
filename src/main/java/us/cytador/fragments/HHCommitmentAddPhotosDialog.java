/*
 * Bottom sheet that shows a commitment's photos as a single upload question and lets the user add
 * more. show() lazily creates one HHSurveyLayout set to the "commitment-upload" command, rebuilds
 * a survey from the commitment's photos on each call, and swaps that layout into the scroller.
 * photoWasUploaded relabels the close button and arms a single Play review prompt that fires on
 * the next dismiss. The title button closes the sheet only while the survey layout returns a
 * non-null response.
 */
package us.cytador.fragments;

import androidx.core.widget.NestedScrollView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import us.cytador.R;
import us.cytador.activities.BaseActivity;
import us.cytador.authentication.AuthSessionManager;
import us.cytador.models.Commitment;
import us.cytador.models.HHFileUpload;
import us.cytador.models.HHPhoto;
import us.cytador.models.HHSurvey;
import us.cytador.models.HHSurveyQuestion;
import us.cytador.models.HHSurveyResponse;
import us.cytador.views.HHSurveyLayout;

public class HHCommitmentAddPhotosDialog extends HHBottomSheetDialog
{
    public HHCommitmentAddPhotosDialog(BaseActivity activity) {
        super(activity);

        setTitle("Add Photos");
    }

    private void _inflate() {

        // The layout is created once per dialog and reused by every later show call.
        if (addPhotosSurveyLayout != null) {
            return;
        }
        addPhotosSurveyLayout = new HHSurveyLayout(parent);
        addPhotosSurveyLayout.uploadAPICommand = "commitment-upload";
        addPhotosSurveyLayout.uploadHideDeleteIcon = true;

    }

    public void show(Commitment commitment, int maxFiles) {

        if (commitment == null) {
            return;
        }

        _inflate();

        setCloseButtonTitle("Close");

        this.commitment = commitment;
        // Uploads made from the layout are tied to this commitment's id.
        addPhotosSurveyLayout.uploadAPICommitmentPhoto = commitment.id;

        addPhotosQuestion = new HHSurveyQuestion();
        // Id 1 links this question to the response.questions key written below.
        addPhotosQuestion.id = 1;
        addPhotosQuestion.type = "upload";
        addPhotosQuestion.text = "Select Photos";
        addPhotosQuestion.accepts = ".jpg,.jpeg,.png";
        addPhotosQuestion.maxfiles = maxFiles;
        if (commitment.photos != null) {
            // Wrapping Arrays.asList in an ArrayList gives a resizable list, since the
            // Arrays.asList view has a fixed size.
            addPhotosQuestion.setResponses(new ArrayList<>(Arrays.asList(commitment.photos)));
        }

        HHSurvey addPhotosSurvey = new HHSurvey();
        addPhotosSurvey.questions = new HHSurveyQuestion[1];
        addPhotosSurvey.questions[0] = addPhotosQuestion;
        // A response is built only when at least one photo exists. For photos a and b, questions
        // becomes {1: [urlA, urlB]} and files becomes {urlA: uploadA, urlB: uploadB}. Two photos
        // with the same url appear twice in the list but only once in files.
        if (commitment.photos != null && commitment.photos.length > 0) {
            addPhotosSurvey.response = new HHSurveyResponse();
            addPhotosSurvey.response.id = 1;
            addPhotosSurvey.response.canedit = 1;
            addPhotosSurvey.response.questions = new HashMap<>();
            addPhotosSurvey.response.files = new HashMap<>();

            ArrayList uploadValues = new ArrayList<>();
            for (int i = 0; i < commitment.photos.length; i++) {
                HHPhoto photo = commitment.photos[i];
                uploadValues.add(photo.url);
                HHFileUpload fileUpload = new HHFileUpload();
                fileUpload.key = photo.url;
                fileUpload.name = photo.name;
                fileUpload.size = photo.size;
                fileUpload.url = photo.url;
                addPhotosSurvey.response.files.put(photo.url, fileUpload);
            }
            addPhotosSurvey.response.questions.put(1, uploadValues);

        }

        addPhotosSurveyLayout.setSurvey(parent, addPhotosSurvey);

        NestedScrollView surveysScroller = (NestedScrollView) hhBottomSheetView.findViewById(R.id.hhBottomDialogScroller);
        // Removing first keeps the scroller to this single child on repeated show calls and
        // detaches the reused layout before it is added again.
        surveysScroller.removeAllViews();
        surveysScroller.addView(addPhotosSurveyLayout);

        super.show();
    }

    public void photoWasUploaded() {
        promptAppReview = true;
        setCloseButtonTitle("Done");
    }
    
    @Override
    public boolean canDismissDialog() {
        // Closing is blocked only once the layout exists and its getResponse returns null.
        if (addPhotosSurveyLayout == null) {
            return true;
        }
        if (addPhotosSurveyLayout.getResponse() != null) {
            return true;
        }
        return false;
    }

    @Override
    public void dismiss() {
        super.dismiss();

        if (promptAppReview) {
            AuthSessionManager.instance.promptForGooglePlayReview(parent);
            // Clearing the flag after prompting means a later dismiss with no new upload does not
            // prompt again.
            promptAppReview = false;
        }
    }

    HHSurveyQuestion addPhotosQuestion;
    HHSurveyLayout addPhotosSurveyLayout;
    Commitment commitment;
    boolean promptAppReview = false;
}
