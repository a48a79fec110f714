/*
 * Builds a list of survey rows and section header rows from an array of HHSurveyResponseItem. An
 * item with a non-zero survey id is a survey row: populateSurveyRowUI looks up the survey through
 * AuthSessionManager, and also the response when the item names one. It then shows the title and
 * either the submission dates or the survey description. An item without a survey id is a header
 * row that uses the survey_question_header layout and its header text.
 */
package us.cytador.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.Calendar;

import us.cytador.R;
import us.cytador.authentication.AuthSessionManager;
import us.cytador.models.HHSurvey;
import us.cytador.models.HHSurveyResponse;
import us.cytador.models.HHSurveyResponseItem;
import us.cytador.utils.BaseUtils;
import us.cytador.utils.MeasurementUtils;

public class SurveyRowListAdapter extends ArrayAdapter<HHSurveyResponseItem> {
    private final int layoutResourceId;
    /**
     * Backing array for getCount and getItem; updateSurveys replaces it.
     */
    public HHSurveyResponseItem[] surveys;
    private final Activity context;

    public SurveyRowListAdapter(Activity context, int layoutResourceId, HHSurveyResponseItem[] surveys) {
        super(context, layoutResourceId, surveys);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.surveys = surveys;
    }

    /**
     * The row is left untouched when the item has no survey id or the survey is not found.
     */
    private void populateSurveyRowUI(View rowView, HHSurveyResponseItem item) {
        // determine survey and response to display
        if (item == null || BaseUtils.isNullOrZero(item.survey)) { return; }

        HHSurvey survey = AuthSessionManager.instance.getSurvey(item.survey);
        if (survey == null) { return; }
        HHSurveyResponse response = null;
        // A response is looked up only for a non-zero response id; otherwise the survey
        // description is used.
        if (!BaseUtils.isNullOrZero(item.response)) {
            response = AuthSessionManager.instance.getSurveyResponse(survey, item.response);
        }

        TextView titleTextView = (TextView) rowView.findViewById(R.id.surveyTitle);
        if (titleTextView != null) {
            titleTextView.setText(survey.title);
        }

        TextView descriptionTextView = (TextView) rowView.findViewById(R.id.surveyDescription);
        final String description;

        if (response != null) {
            // Example: a response with created and updated times gives two lines, the submission
            // date and time followed by the update date. A response without a created time gives
            // an empty description, which hides the view below.
            String submittedOn = "";
            Calendar csCal = response.createdOnCalendar();
            if (csCal != null) {
                submittedOn = "submitted " + BaseUtils.prettyDateAbbrevMonth(csCal) + " at " + BaseUtils.getPrettyTime(csCal.getTime());
                Calendar updCal = response.updatedOnCalendar();
                if (updCal != null) {
                    submittedOn = submittedOn + "\nupdated on " + BaseUtils.prettyDateAbbrevMonth(updCal);
                }
            }
            description = submittedOn;
        }
        else if (! BaseUtils.isNullOrEmpty(survey.description)) {
            description = survey.description;
        }
        else {
            description = "";
        }

        if (descriptionTextView != null) {
            // An empty description hides the view instead of leaving a blank line.
            if (description.equals("")) {
                descriptionTextView.setVisibility(View.GONE);
            } else {
                descriptionTextView.setVisibility(View.VISIBLE);
                descriptionTextView.setText(description);
            }
        }
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        LayoutInflater layoutInflater = context.getLayoutInflater();
        HHSurveyResponseItem item = getItem(pos);

        String layoutTypeTag;
        Integer layoutResource;
        // A null item counts as a survey row but is not populated.
        boolean isSurvey = item == null || !BaseUtils.isNullOrZero(item.survey);
        if (isSurvey) {
            layoutTypeTag = "SURVEY";
            layoutResource = layoutResourceId;
        }
        else {
            layoutTypeTag = "HEADER";
            layoutResource = R.layout.survey_question_header;
        }

        View viewToReturn = convertView;
        // A recycled row is reused only when its tag equals the needed type tag; otherwise the
        // matching layout is inflated.
        if (viewToReturn == null || !layoutTypeTag.equals(viewToReturn.getTag())) {
            viewToReturn = layoutInflater.inflate(layoutResource, parent, false);
        }

        if (isSurvey) {
            // survey row

            if (item != null) {
                populateSurveyRowUI(viewToReturn, item);
            }
        }
        else {
            // header row

            TextView labelView = (TextView)viewToReturn.findViewById(R.id.questionLabel);
            // Header styling is applied only when the label exists and the header text is
            // non-empty. The 5 dp padding is converted to pixels for the device.
            if (labelView != null && !BaseUtils.isNullOrEmpty(item.header)) {
                labelView.setBackgroundColor(context.getResources().getColor(R.color.transBlack));

                int padding = MeasurementUtils.dpToPx(5, context);
                labelView.setPadding(padding, padding, padding, padding);
                labelView.setText(item.header);
            }
        }

        return viewToReturn;
    }

    @Override
    public int getCount() {
        if ( surveys == null) { return 0; }
        return surveys.length;
    }

    @Override
    public HHSurveyResponseItem getItem(int position) {
        // Positions out of range give null, which getView renders as an unpopulated survey row.
        if (position < 0 || position >= surveys.length)
            return null;
        return surveys[position];
    }

    /**
     * Only surveys is replaced. getCount and getItem read it, so the refreshed list uses the new
     * array.
     */
    public void updateSurveys(HHSurveyResponseItem[] results) {
        this.surveys = results;
        super.notifyDataSetChanged();
    }
}
