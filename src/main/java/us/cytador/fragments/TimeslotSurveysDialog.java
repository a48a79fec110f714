/*
 * Bottom sheet that collects answers to a commitment's timeslot surveys and sends them with the
 * "commitment-surveys-update" API command. show sorts the built survey layouts into answered and
 * unanswered lists, and those lists drive what is visible. Answered surveys show automatically
 * only when none are unanswered; otherwise the previous-responses link toggles them. The save
 * button appears only if some layout can be edited, and saving sends nothing if any editable
 * layout returns a null response. setSurveyErrors hands both lists to a commitment while the sheet
 * is showing.
 */
package us.cytador.fragments;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import java.util.ArrayList;
import java.util.List;

import us.cytador.R;
import us.cytador.activities.BaseActivity;
import us.cytador.communications.HHAPITask;
import us.cytador.models.Commitment;
import us.cytador.models.HHOpportunitySurvey;
import us.cytador.models.HHRequestCommitment;
import us.cytador.models.HHSurveyRequest;
import us.cytador.models.ServiceRequest;
import us.cytador.utils.FontUtils;
import us.cytador.views.HHSurveyLayout;

public class TimeslotSurveysDialog extends HHBottomSheetDialog
{
    public TimeslotSurveysDialog(BaseActivity activity) {
        super(activity);

        setTitle("Respond");
    }

    private void _inflate() {

        if (timeslotSurveysView != null) {
            return;
        }
        NestedScrollView surveysScroller = (NestedScrollView)hhBottomSheetView.findViewById(R.id.hhBottomDialogScroller);
        // As in the other sheets, attachToRoot true makes inflate return the scroller, so
        // timeslotSurveysView is the scroller and the null check above runs this setup only once.
        timeslotSurveysView = getLayoutInflater().inflate(R.layout.dialog_timeslot_surveys, surveysScroller, true);

        Button timeslotSurveysSaveButton = (Button)timeslotSurveysView.findViewById(R.id.timeslotSurveysSaveButton);
        FontUtils.allCaps(timeslotSurveysSaveButton);
        timeslotSurveysSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveTimeslotSurveys();
            }
        });

        timeslotSurveysView.findViewById(R.id.previousResponsesLink).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The toggle only changes what is shown when both lists are non-empty; see
                // showPreviousResponses.
                forcePreviousResponses = !forcePreviousResponses;
                showHidePreviousResponses();
            }
        });
    }

    public void show(List<HHOpportunitySurvey> surveys, Commitment commitment) {

        if (surveys == null || surveys.size() <= 0 || commitment == null) {
            return;
        }

        _inflate();

        this.commitment = commitment;
        LinearLayout timeslotSurveysContainer = (LinearLayout)timeslotSurveysView.findViewById(R.id.timeslotSurveysContainer);
        timeslotSurveysContainer.removeAllViews();
        // Both lists are rebuilt on each show so layouts from an earlier call are neither saved
        // nor toggled.
        unansweredSurveyLayouts.clear();
        answeredSurveyLayouts.clear();

        boolean canEdit = false;

        for (HHOpportunitySurvey surveyGroup : surveys) {

            HHSurveyLayout surveyLayout = surveyGroup.createSurveyLayout(parent);
            // A survey with no layout is skipped and does not count toward canEdit.
            if (surveyLayout == null) {
                continue;
            }

            if (surveyLayout.hasResponse()) {
                answeredSurveyLayouts.add(surveyLayout);
            } else {
                unansweredSurveyLayouts.add(surveyLayout);
            }

            timeslotSurveysContainer.addView(surveyLayout, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // One editable layout, answered or not, is enough to show the save button and label
            // the title button Cancel instead of Close.
            if (surveyLayout.canEditResponse()) {
                canEdit = true;
            }
        }

        showHidePreviousResponses();
        timeslotSurveysView.findViewById(R.id.timeslotSurveysSaveButton).setVisibility(
                canEdit ? View.VISIBLE : View.GONE);

        ((TextView)hhBottomSheetView.findViewById(R.id.hhBottomDialogTitleButton)).setText(canEdit ?
                R.string.cancel_lbl : R.string.close_lbl);

        super.show();
    }

    public void setSurveyErrors(Commitment commitment) {

        // Does nothing while hidden. It uses the commitment passed in, not the one stored by show.
        if (!isShowing()) {
            return;
        }

        commitment.setSurveyErrors(answeredSurveyLayouts);
        commitment.setSurveyErrors(unansweredSurveyLayouts);

    }

    /**
     * No answered surveys gives false, answered but none unanswered gives true, and both present
     * falls back to the user's toggle. With 2 answered and 0 unanswered the answered ones show
     * without any toggle.
     */
    private boolean showPreviousResponses() {
        if (answeredSurveyLayouts.size() <= 0) {
            return false;
        }
        if (unansweredSurveyLayouts.size() <= 0) {
            return true;
        }
        return forcePreviousResponses;
    }

    private boolean showPreviousResponsesLink() {
        // The link appears exactly when both lists are non-empty, the only case where the toggle
        // has any effect.
        if (unansweredSurveyLayouts.size() <= 0) {
            return false;
        }
        if (answeredSurveyLayouts.size() <= 0) {
            return false;
        }
        return true;
    }

    private void showHidePreviousResponses() {

        for (HHSurveyLayout surveyLayout : answeredSurveyLayouts) {
            surveyLayout.setVisibility(showPreviousResponses() ? View.VISIBLE : View.GONE);
        }
        timeslotSurveysView.findViewById(R.id.previousResponsesWrap).setVisibility(
                showPreviousResponsesLink() ? View.VISIBLE : View.GONE);
        ((TextView)timeslotSurveysView.findViewById(R.id.previousResponsesLink))
                .setText(showPreviousResponses() ? R.string.hide_previous_responses_link : R.string.show_previous_responses_link);

    }

    private void saveTimeslotSurveys() {

        ArrayList<HHSurveyRequest> surveys = new ArrayList<HHSurveyRequest>();
        for (HHSurveyLayout surveyLayout : unansweredSurveyLayouts) {
            if (!surveyLayout.canEditResponse()) {
                continue;
            }
            HHSurveyRequest response = surveyLayout.getResponse();
            if (response == null) {
                // A single null response from an editable layout aborts the whole save, so no
                // partial request is sent.
                return;
            }
            surveys.add(response);
        }

        // Answered responses are sent only while they are visible; hidden answered layouts are
        // left out even when editable.
        if (showPreviousResponses()) {
            for (HHSurveyLayout surveyLayout : answeredSurveyLayouts) {
                if (!surveyLayout.canEditResponse()) {
                    continue;
                }
                HHSurveyRequest response = surveyLayout.getResponse();
                if (response == null) {
                    return;
                }
                surveys.add(response);
            }
        }

        ServiceRequest serviceRequest = new ServiceRequest();
        serviceRequest.commitment = new HHRequestCommitment();
        serviceRequest.commitment.id = commitment.id;
        // The array may be empty, for example when the only editable layouts are hidden answered
        // ones.
        serviceRequest.commitment.surveys = surveys.toArray(new HHSurveyRequest[0]);

        // The task is kept in commitTask; the request carries only the commitment id and the
        // collected surveys.
        commitTask = new HHAPITask("commitment-surveys-update", serviceRequest, parent);
        commitTask.progressNotice = "Saving responses...";
        commitTask.execute();

    }

    View timeslotSurveysView;
    ArrayList<HHSurveyLayout> unansweredSurveyLayouts = new ArrayList<HHSurveyLayout>();
    ArrayList<HHSurveyLayout> answeredSurveyLayouts = new ArrayList<HHSurveyLayout>();
    /**
     * Set by the previous-responses link; it is not reset by show, so the user's choice carries
     * over to later calls.
     */
    boolean forcePreviousResponses = false;

    Commitment commitment;

    HHAPITask commitTask;
}
