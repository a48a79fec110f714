/*
 * Shows an array of commitments as list rows, looking up each commitment's opportunity through
 * AuthSessionManager to fill the cause and category text. Each row shows a start date, a number of
 * minutes formatted as hours, a check mark when time has been validated, and an alternating
 * background.
 */
package us.cytador.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import us.cytador.R;
import us.cytador.authentication.AuthSessionManager;
import us.cytador.models.Commitment;
import us.cytador.models.Opportunity;
import us.cytador.utils.BaseUtils;
import us.cytador.utils.TimeUtils;

public class ItemizedListAdapter extends ArrayAdapter<Commitment> {

    private Context context;
    public Commitment[] commitments = null;
    private int layoutResourceId;

    /**
     * Colors are ARGB: a semi-transparent black, then fully transparent.
     */
    private int[] bgColors = new int[] {0x66000000, 0x00FFFFFF};

    public ItemizedListAdapter(Context context, int layoutResourceId, Commitment[] d) {
        super(context, layoutResourceId, d);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        commitments = d;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflate list item based on layout specified in constructor
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        // A fresh row is inflated on every call; convertView is never reused.
        View vi = inflater.inflate(layoutResourceId, parent, false);

        // Set up view with data from commitment list
        if (commitments[position] != null) {
            Commitment commit = commitments[position];
            Opportunity opp = AuthSessionManager.instance.getOpportunity(commit.opportunityid);

            TextView dateTextView = (TextView)vi.findViewById(R.id.itemizedDate);
            if (dateTextView != null) dateTextView.setText(commit.getPrettyShortStartDate());

            TextView valueTextView = (TextView)vi.findViewById(R.id.itemizedValue);
            if (valueTextView != null) {
                // Validated minutes take priority over recorded minutes; for example validated 0
                // and recorded 90 gives 90.
                int valueMinutes = (commit.getTimevalidated() > 0) ? commit.getTimevalidated() : commit.getTimerecorded();
                boolean noDuration = valueMinutes == 0 && BaseUtils.isNullOrEmpty(commit.getCheckinTime()) && commit.getOpportunity() == null;
                // The planned duration is used only when neither count has any minutes, there is
                // no check-in time, and the commitment has no opportunity.
                if (noDuration) valueMinutes = commit.getDuration();
                // The minutes are passed to the formatter as a decimal string.
                valueTextView.setText(TimeUtils.formatMinutesToHoursDecimal(""+valueMinutes));
            }

            TextView valueNotesTextView = (TextView)vi.findViewById(R.id.itemizedValidated);
            if (valueNotesTextView != null){
                boolean isValidated = commit.getTimevalidated() > 0;
                // The check mark (U+2713) appears only when validated minutes are positive.
                valueNotesTextView.setText( isValidated ?  "\u2713" : "");
            }

            ((TextView)vi.findViewById(R.id.itemizedCause)).setText(opp.name);
            ((TextView)vi.findViewById(R.id.itemizedCategory)).setText(opp.category.name);
        }

        // Update background color to give list items alternating color
        vi.setBackgroundColor(bgColors[position % bgColors.length]);

        // return view
        return vi;
    }

    @Override
    public int getCount() {
        // A null array reports zero rows, so getView is not called for it.
        return (commitments != null) ? commitments.length : 0;
    }
}
