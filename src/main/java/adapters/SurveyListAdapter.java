/*
 * Shows survey response items in a list, where an item whose survey id is zero is drawn as a
 * section header with its own layout. getView picks the header or survey layout for each position,
 * and bindSurveyItem resolves the survey and, when there is one, the saved response through
 * SessionStore. A response yields submission and update times as the description; without one, the
 * survey's own description is shown.
 */
package adapters;

import app.util.AppUtils;

import app.data.SessionStore;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.Calendar;

import us.cytador.R;
import us.cytador.models.HHSurvey;
import us.cytador.models.HHSurveyResponse;
import us.cytador.models.HHSurveyResponseItem;

public class SurveyListAdapter extends ArrayAdapter {

    /**
     * Used both as the ArrayAdapter context and as the source of the LayoutInflater.
     */
    private final Activity activity;
    private final int itemLayoutRes;
    /**
     * getItem and getCount read this field rather than ArrayAdapter's list; setItems replaces it.
     */
    public HHSurveyResponseItem[] items;

    public SurveyListAdapter(Activity activity, int resource,
                             final HHSurveyResponseItem[] p_items) {
        super(activity, resource, p_items);
        itemLayoutRes = resource;
        this.activity = activity;
        this.items = p_items;
    }

    private void bindSurveyItem(View row, HHSurveyResponseItem item) {
        // Each early return leaves the row as inflated or recycled, with no text changed.
        if (item == null) {
            return;
        }

        // headers have no survey
        if (AppUtils.isZero(item.survey)) {
            return;
        }
        HHSurvey surveyformModel = SessionStore.instance.getSurvey(item.survey);
        if (surveyformModel == null) {
            return;
        }

        // A response is looked up only when the item has a nonzero response id.
        final HHSurveyResponse surveyResponse = !(AppUtils.isZero(item.response)) ? SessionStore.instance.getSurveyResponse(surveyformModel, item.response) : null;

        final TextView tvSurveyTitle = (TextView) row.findViewById(R.id.tvSurveyTitle);
        if (tvSurveyTitle != null) {
            tvSurveyTitle.setText(surveyformModel.title);
        }

        // With a response the text reads "submitted <date> at <time>", plus a second "updated on
        // <date>" line when an update time exists.
        String descriptionText = "";
        if (surveyResponse != null) {
            Calendar cal = surveyResponse.createdOnCalendar();
            if (cal != null) {
                descriptionText = "submitted " + AppUtils.formatMediumDate(cal) + " at " + AppUtils.formatTime(cal.getTime());
                Calendar updatedDate = surveyResponse.updatedOnCalendar();
                if (updatedDate != null) {
                    descriptionText += "\nupdated on " + AppUtils.formatMediumDate(updatedDate);
                }
            }
        } else if (!AppUtils.isNullOrEmpty(surveyformModel.description)) {
            descriptionText = surveyformModel.description;
        }

        final TextView tvSurveyDescription = (TextView) (row.findViewById(R.id.tvSurveyDescription));
        if (tvSurveyDescription != null) {
            // An empty description hides the view, so the title stands alone.
            if (descriptionText.equals("")) {
                (tvSurveyDescription).setVisibility(View.GONE);
            } else {
                (tvSurveyDescription).setVisibility(View.VISIBLE);
                (tvSurveyDescription).setText(descriptionText);
            }
        }
    }

    /*
     * GETTERS AND SETTERS
     */

    @Override
    public HHSurveyResponseItem getItem(int position) {
        // Returns null for out-of-range positions; getView then treats the row as a survey and
        // skips binding.
        return ((position < 0 || position >= items.length) ? null : items[position]);
    }

    public void setItems(final HHSurveyResponseItem[] p_items) {
        // Replaces the array and refreshes the list in one step.
        items = p_items;
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.length;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final LayoutInflater inflater = activity.getLayoutInflater();

        final HHSurveyResponseItem item = getItem(position);
        // Only an item with a zero survey id becomes a header; a null item counts as a survey.
        String mode = (item != null && AppUtils.isZero(item.survey)) ? "HEADER" : "SURVEY";
        boolean isSurvey = mode.equals("SURVEY");

        final int layoutId = isSurvey ? itemLayoutRes : R.layout.header_white;
        // A recycled view is reused only when its tag equals the current mode string; otherwise a
        // new row is inflated from the layout for that mode.
        if (convertView == null || !mode.equals(convertView.getTag())) {
            convertView = inflater.inflate(layoutId, parent, false);
        }

        if (isSurvey) {
            if (item != null) {
                bindSurveyItem(convertView, item);
            }
        } else {
            // Header rows take their background color from the session's header color.
            convertView.setBackgroundColor(SessionStore.instance.getHeaderColor(activity));
            TextView headerLabel = (TextView) convertView.findViewById(R.id.headerTitle);
            if (headerLabel != null) {
                // A null or empty header text shows as an empty label.
                headerLabel.setText(AppUtils.isNullOrEmpty(item.header) ? "" : item.header);
            }
        }
        return convertView;
    }
}
