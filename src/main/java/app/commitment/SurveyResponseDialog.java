/*
 * Lets a user answer a commitment's surveys in a bottom sheet and send the answers. showSurveys
 * must run first: it stores the commitment and builds one layout per survey, split into required
 * and optional lists. The toggle, submit and error methods all read those lists. Optional surveys
 * are shown automatically when there are no required ones; otherwise a toggle controls them, and
 * its flag persists across shows. Submitting gathers the editable responses into one request sent
 * through an ApiRequestTask.
 */
package app.commitment;

import app.api.ApiRequestTask;

import app.util.FontHelper;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import java.util.ArrayList;
import java.util.List;

import us.cytador.R;
import us.cytador.activities.DrawerBaseActivity;
import us.cytador.models.Commitment;
import us.cytador.models.HHOpportunitySurvey;
import us.cytador.models.HHRequestCommitment;
import us.cytador.models.HHSurveyRequest;
import us.cytador.models.ServiceRequest;
import us.cytador.views.HHSurveyLayout;
import app.data.SessionStore;

public class SurveyResponseDialog extends SheetDialog {

    public SurveyResponseDialog(DrawerBaseActivity activity) {
        super(activity);
        setHeaderText("Respond");
    }

    View contentView;
    /**
     * Both lists are cleared and refilled on every showSurveys call, and their sizes drive the
     * toggle and submit logic.
     */
    ArrayList<HHSurveyLayout> requiredLayouts = new ArrayList();
    ArrayList<HHSurveyLayout> optionalLayouts = new ArrayList();
    /**
     * Flipped by the toggle and never reset by showSurveys, so the expanded state carries over to
     * the next set of surveys.
     */
    boolean optionalExpanded = false;
    Commitment commitment;

    private void inflateContent() {
        if(this.contentView != null) return;

        NestedScrollView scrollView = contentLayout.findViewById(R.id.content_scrollview);
        this.contentView = getLayoutInflater().inflate(R.layout.view_survey_response, scrollView, true);

        Button submitButton = contentView.findViewById(R.id.survey_submit_button);
        FontHelper.uppercaseText(submitButton);
        // Listeners are attached once, together with the single inflation.
        submitButton.setOnClickListener(this::onSubmitClicked);

        TextView optionalToggleTextView = contentView.findViewById(R.id.survey_optional_toggle_textview);
        optionalToggleTextView.setOnClickListener(this::onToggleClicked);
    }

    private void onSubmitClicked(View view) {
        submitResponses();
    }

    private void onToggleClicked(View view) {
        optionalExpanded = !optionalExpanded;
        updateOptionalVisibility();
    }

    ApiRequestTask saveTask;
    private void submitResponses() {
        ArrayList<HHSurveyRequest> surveys = new ArrayList();
        for(HHSurveyLayout layout : requiredLayouts) {
            if(!layout.isEditable()) continue;

            HHSurveyRequest request = layout.getResponse();
            // A null response from any editable layout aborts the whole submission and drops the
            // responses gathered so far, so nothing is sent.
            if(request == null) return;

            surveys.add(request);
        }

        // Optional answers go out only when that group is visible, so hidden optional surveys are
        // left out.
        if(isOptionalShown()) {
            for (HHSurveyLayout layout : optionalLayouts) {
                if(!layout.isEditable()) continue;

                HHSurveyRequest request = layout.getResponse();
                if(request == null) return;

                surveys.add(request);
            }
        }
        ServiceRequest req = new ServiceRequest();
        req.commitment = new HHRequestCommitment();
        // Reads the commitment stored by showSurveys, so submitting before any showSurveys call
        // has nothing to read.
        req.commitment.id = commitment.id;
        req.commitment.surveys = surveys.toArray(new HHSurveyRequest[0]);

        // Only the most recently started task is kept in saveTask.
        saveTask = new ApiRequestTask("commitment-surveys-update", req, activity);
        saveTask.progressMessage = "Saving responses...";
        saveTask.execute();
    }

    private void updateOptionalVisibility() {
        for(HHSurveyLayout layout : optionalLayouts) {
            layout.setVisibility(isOptionalShown() ? View.VISIBLE : View.GONE);
        }
        // The toggle bar appears only when both groups exist, since otherwise there is nothing to
        // toggle.
        contentView.findViewById(R.id.survey_optional_toggle_bottombar).setVisibility(hasBothGroups() ? View.VISIBLE : View.GONE);
        TextView textView = contentView.findViewById(R.id.survey_optional_toggle_textview);
        textView.setText(isOptionalShown() ? R.string.label_hide_optional_surveys : R.string.label_show_optional_surveys);
    }

    /**
     * With no optional surveys this returns false. With only optional surveys it returns true
     * whatever the toggle says. With both groups the toggle flag decides. For example, 0 required
     * and 2 optional shows both optional surveys and hides the toggle bar.
     */
    private boolean isOptionalShown() {
        if(optionalLayouts.size() <= 0) return false;
        if(requiredLayouts.size() <= 0) return true;
        return optionalExpanded;
    }

    private boolean hasBothGroups() {
        return requiredLayouts.size() > 0 && optionalLayouts.size() > 0;
    }

    public void applySurveyErrors(Commitment commitment) {
        // Does nothing while the dialog is hidden. Otherwise it passes the optional and then the
        // required layouts to the given commitment rather than the stored one.
        if(!isShowing()) return;

        commitment.setSurveyErrors(optionalLayouts);
        commitment.setSurveyErrors(requiredLayouts);
    }

    public void showSurveys(List<HHOpportunitySurvey> surveys, Commitment commitment) {
        if(surveys == null || surveys.size() <= 0 || commitment == null) return;

        inflateContent();
        this.commitment = commitment;
        LinearLayout surveysLayout = contentView.findViewById(R.id.survey_layout);
        surveysLayout.removeAllViews();
        requiredLayouts.clear();
        optionalLayouts.clear();

        boolean anyEditable = false;
        for(HHOpportunitySurvey os : surveys) {
            HHSurveyLayout surveyLayout = os.createSurveyLayout(activity);
            // Surveys that yield no layout are skipped and count toward neither group nor
            // anyEditable.
            if(surveyLayout == null) continue;

            ArrayList<HHSurveyLayout> targetLayouts = surveyLayout.isOptional() ? optionalLayouts : requiredLayouts;
            targetLayouts.add(surveyLayout);

            surveysLayout.addView(surveyLayout, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            if(surveyLayout.isEditable()) anyEditable = true;
        }
        // Runs after both lists are filled, since visibility depends on their sizes.
        updateOptionalVisibility();

        Button button = contentView.findViewById(R.id.survey_submit_button);
        // With no editable survey, the submit button is hidden and the header shows the done
        // string instead of the update string.
        button.setVisibility(anyEditable ? View.VISIBLE : View.GONE);
        button.setBackgroundColor(SessionStore.instance.getBrandColor(activity));

        int textId = anyEditable ? R.string.dialog_update : R.string.dialog_done;
        TextView closeTextView = contentLayout.findViewById(R.id.modal_header_close_textview);
        closeTextView.setText(textId);

        super.show();
    }
}
