/*
 * Renders an array of Commitment records as list rows showing start date, formatted duration, a
 * check mark for "validated" attendance, and the cause and category of the Opportunity that
 * SessionStore returns for the commitment's opportunity id. Row backgrounds alternate between two
 * colors that the constructor derives from the session's adjusted color.
 */
package adapters;

import app.data.SessionStore;
import app.util.AppUtils;
import app.util.TimeUtils;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import us.cytador.R;
import us.cytador.models.Commitment;
import us.cytador.models.Opportunity;

public class CommitmentAdapter extends ArrayAdapter {
    
	private Context context;
	private int layoutResId;
	public Commitment[] commitments;
	/**
	 * The constructor replaces both entries: index 1 becomes the session color and index 0 a shade
	 * of it from AppUtils.shadeColor with -0.15, so even positions get the shaded color.
	 */
	private int[] rowColors = {0x66000000, 0x00FFFFFF};
	
	public CommitmentAdapter(Context context, int resource, Commitment[] commits)
	{   
		super(context, resource, commits);
		layoutResId = resource;
		this.context = context;
		commitments = commits;
		int c = SessionStore.instance.getAdjustedColor(context);
		rowColors[1] = c;
		rowColors[0] = AppUtils.shadeColor(rowColors[1], -0.15f);
	}

    @Override
    public int getCount() {
    	// A null array gives an empty list rather than a failure.
    	if(commitments != null)
    		return commitments.length;
    	return 0;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
    	// The context must be an Activity; a new row is inflated on every call and convertView is
    	// not reused.
    	LayoutInflater inflater = ((Activity)context).getLayoutInflater();
        View row = inflater.inflate(layoutResId, parent, false);
         
        Commitment item = commitments[position];
        if (item != null) {
        	Opportunity opp = SessionStore.instance.getOpportunity(item.opportunityid);
        	
        	TextView t = (TextView)row.findViewById(R.id.dateTextView);
        	if(t != null) {
	        	String date = item.getPrettyShortStartDate();
	        	t.setText(date);
	        }
        	t = (TextView)row.findViewById(R.id.durationTextView);
        	if(t != null) {
	        	int duration = item.duration;
	            // The shown time is the validated time when attendance is "validated", otherwise a
	            // recorded time above zero, otherwise the scheduled duration; for example, any
	            // other attendance with timerecorded 0 shows duration.
	            if(item.attendance.equals("validated")){
	            	duration = item.timevalidated;
	            }else if(item.timerecorded > 0){
	            	duration = item.timerecorded;
	            }
	            String timeStr = TimeUtils.format(""+duration);
	        	t.setText(timeStr);
	        }
        	
        	t = (TextView)row.findViewById(R.id.validatedTextView);
        	if(t != null) {
	        	t.setText(item.attendance.equals("validated") ? "\u2713" : "");
        	}
        	
        	t = (TextView)row.findViewById(R.id.causeTextView);
        	t.setText(opp.cause);
        	t = (TextView)row.findViewById(R.id.categoryTextView);
        	t.setText(opp.category.name);
        }
        row.setBackgroundColor(rowColors[position % rowColors.length]);
        
        return row; 
    }

}
