/*
 * Builds a vertical stack of goal cards, inflating one goal_summary layout per goal. For each
 * goal, the first unfinished tier drives a 0–100 progress chart and caption; if there is none, a
 * tinted awarded icon shows instead. The first completed tier adds an "awarded … on" line with its
 * short date. The tint is the active institution's background color passed through
 * BaseUtils.shadeColor with -0.3.
 */
package us.cytador.views;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.txusballesteros.widgets.FitChart;

import java.util.ArrayList;
import java.util.Locale;

import us.cytador.R;
import us.cytador.authentication.AuthSessionManager;
import us.cytador.models.HHGoal;
import us.cytador.models.HHGoalTier;
import us.cytador.utils.BaseUtils;

public class HHGoalSummaryView extends LinearLayout {
	
	public HHGoalSummaryView(Context context) {
        super(context);
        _init();
    }
    public HHGoalSummaryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        _init();
    }
    
    public HHGoalSummaryView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        _init();
    }

    private void _init() {
    	setOrientation(VERTICAL);
    	setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    	setBackgroundColor(getResources().getColor(R.color.trans));
    		
    }
	
	public void setGoals(ArrayList<HHGoal> goals) {
		// Clears earlier cards so that calling setGoals again replaces the list instead of
		// appending to it.
		removeAllViews();
		
		for (HHGoal goal : goals) {
			// Inflates with attachToRoot false so the card takes its layout params from this view;
			// addView at the end attaches it.
			LinearLayout goalView = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.goal_summary, this, false);
			HHGoalTier nextTier = null, awardedTier = null;
			
			for (HHGoalTier tier : goal.tiers) {
				// Scans tiers in order, keeping only the first match of each kind. For example,
				// progress 100, 40, 0 makes the first tier awarded and the second next.
				if (tier.progress >= 100 && awardedTier == null)
					awardedTier = tier;
				else if (tier.progress < 100 && nextTier == null)
					nextTier = tier;
			}
			
			((TextView)goalView.findViewById(R.id.goalSummaryGoalName)).setText(goal.name);

			int activeColor = BaseUtils.shadeColor(AuthSessionManager.instance.getActiveInstitutionBackgroundColor(getContext()), -0.3f);
			
			if (nextTier != null) {
				goalView.findViewById(R.id.goalSummaryProgress).setVisibility(View.VISIBLE);
				FitChart chart = (FitChart) goalView.findViewById(R.id.goalSummaryProgressChart);
				chart.setVisibility(View.VISIBLE);
				chart.setMinValue(0f);
				chart.setMaxValue(100f);
				chart.setValue(nextTier.progress);
				((TextView)goalView.findViewById(R.id.goalSummaryProgressAmount)).setText(String.format(Locale.US, "%d", nextTier.progress));
				TextView tierInfo = (TextView)goalView.findViewById(R.id.goalSummaryProgressTierInfo);
				tierInfo.setVisibility(View.VISIBLE);
				// A progress of 40 reads "40% progress towards <b>Name</b>", while 0 reads "No
				// progress towards goal" when the name is empty.
				String info = (nextTier.progress > 0 ? nextTier.progress.toString() + "%" : "No");
				info += " progress towards "+ (BaseUtils.isNullOrEmpty(nextTier.name) ? "goal" : "<b>"+ nextTier.name +"</b>");
				tierInfo.setText(Html.fromHtml(info));
			}
			else {
				// This runs when every tier is complete or the goal has no tiers.
				ImageView icon = (ImageView) goalView.findViewById(R.id.goalSummaryAwardedIcon);
				icon.setVisibility(View.VISIBLE);
				icon.setColorFilter(activeColor);
			}
			
			if (awardedTier != null) {
				((LinearLayout)goalView.findViewById(R.id.goalSummaryAwardedTier)).setVisibility(View.VISIBLE);
				TextView tierInfo = (TextView)goalView.findViewById(R.id.goalSummaryAwardedTierInfo);
				String info = "awarded "+ (BaseUtils.isNullOrEmpty(awardedTier.name) ? "goal" : "<b>"+ awardedTier.name +"</b>") + " on " + awardedTier.shortAwardedDate();
				tierInfo.setText(Html.fromHtml(info));
				
				// Tints the tier icon only while a next tier is pending. Otherwise the main
				// awarded icon already carries the color.
				if (nextTier != null)
					((ImageView)goalView.findViewById(R.id.goalSummaryAwardedTierIcon)).setColorFilter(activeColor);
			}
			
			if (!BaseUtils.isNullOrEmpty(goal.description)) {
				TextView gDesc = (TextView)goalView.findViewById(R.id.goalSummaryGoalDescription);
				gDesc.setVisibility(View.VISIBLE);
				gDesc.setText(goal.description);
			}
			
			addView(goalView);
		}
	}
}
