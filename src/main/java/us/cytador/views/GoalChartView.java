/*
 * Builds a vertical white list of goal cards, one inflated row per goal, optionally preceded by a
 * title row. The constructor runs init, which sets the layout and keeps the hosting activity when
 * the context is a DrawerBaseActivity. renderGoals, or setGoals, which passes no title, then
 * clears and rebuilds every child. Each card shows a progress ring for the first unfinished tier,
 * or an icon when there is none, plus an award line for the first finished tier. When an activity
 * was kept, tapping a card starts a goal-award-get request built from the goal's id, team and
 * branch.
 */
package us.cytador.views;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.txusballesteros.widgets.FitChart;

import java.util.ArrayList;
import java.util.Locale;

import app.data.SessionStore;
import app.api.ApiRequestTask;
import app.util.AppUtils;
import us.cytador.R;
import us.cytador.activities.DrawerBaseActivity;
import us.cytador.models.HHGoal;
import us.cytador.models.HHGoalTier;
import us.cytador.models.ServiceRequest;

public class GoalChartView extends LinearLayout {
    /**
     * Null unless the view was created with a DrawerBaseActivity context; cards get a click
     * listener only when it is set, because the request task is built with it.
     */
    public DrawerBaseActivity activity;
    /**
     * Holds the most recently started award request; each tap on any card replaces it.
     */
    ApiRequestTask goalAwardTask;

    private void init(Context context) {
        if (context instanceof DrawerBaseActivity) {
            this.activity = (DrawerBaseActivity)context;
        }
        setOrientation(LinearLayout.VERTICAL);
        setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        this.setBackgroundColor(getResources().getColor(R.color.white));
    }

    public void renderGoals(ArrayList<HHGoal> goals, String text) {
        // Clearing first lets repeated calls replace the cards instead of appending to them.
        this.removeAllViews();

        // The title row is added only for non-empty text, so setGoals, which passes null, never
        // shows one.
        if (!AppUtils.isNullOrEmpty(text)) {
            LinearLayout titleView = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.view_goal_title, this, false);
            TextView titleLabel = (TextView)titleView.findViewById(R.id.goal_title);
            titleLabel.setTextColor(SessionStore.instance.getContrastColor(getContext()));
            titleLabel.setText(text);
            this.addView(titleView);
        }

        for (final HHGoal goal : goals) {
            LinearLayout goalView = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.view_goal_chart, this, false);

            if (this.activity != null) {
                goalView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ServiceRequest goalAwardRequest = new ServiceRequest();
                        goalAwardRequest.id = goal.id.toString();

                        // Team and branch ids are copied only when non-zero, so otherwise the
                        // request leaves those fields unset.
                        if (!AppUtils.isZero(goal.teamid)) {
                            goalAwardRequest.teamid = goal.teamid;
                        }
                        if (!AppUtils.isZero(goal.branchid)) {
                            goalAwardRequest.branchid = goal.branchid;
                        }

                        goalAwardTask = new ApiRequestTask("goal-award-get", goalAwardRequest, activity);
                        goalAwardTask.execute();
                    }
                });
            }

            HHGoalTier notAchievedTier = null;
            HHGoalTier achievedTier = null;

            // first completed tier and first tier still in progress
            for (HHGoalTier tier : goal.tiers) {
                // Tiers at 100 or above count as finished. With tiers at 100, 40 and 0, the first
                // becomes achievedTier and the 40 tier becomes notAchievedTier, while the 0 tier
                // is ignored. With no tiers, both stay null.
                if (tier.progress >= 100 && achievedTier == null)
                    achievedTier = tier;
                else if (tier.progress < 100 && notAchievedTier == null)
                    notAchievedTier = tier;
            }

            ((TextView) goalView.findViewById(R.id.view_goal_chart_title)).setText(goal.name);
            String targetName = goal.getTargetName();
            TextView targetNameLabel = ((TextView)goalView.findViewById(R.id.view_goal_target_name));
            // The label stays hidden unless the goal reports a non-null target name.
            targetNameLabel.setVisibility(View.GONE);
            if (targetName != null) {
                targetNameLabel.setVisibility(View.VISIBLE);
                targetNameLabel.setText(targetName);
            }

            int shade = SessionStore.instance.getAdjustedColor(getContext());

            // An unfinished tier gets the 0 to 100 ring and progress texts; otherwise a tinted
            // icon takes the ring's place.
            if (notAchievedTier != null) {
                goalView.findViewById(R.id.view_goal_chart_colorbar).setVisibility(View.VISIBLE);

                FitChart chart = (FitChart)goalView.findViewById(R.id.view_goal_chart);
                chart.setVisibility(View.VISIBLE);
                chart.setMinValue(0f);
                chart.setMaxValue(100f);
                chart.setValue(notAchievedTier.progress);

                ((TextView) goalView.findViewById(R.id.view_goal_chart_progress)).setText(String.format(Locale.US, "%d", notAchievedTier.progress));
                TextView progress = ((TextView) goalView.findViewById(R.id.view_goal_chart_short_progress));
                progress.setVisibility(View.VISIBLE);
                // Progress 40 with tier name Gold reads "40% progress towards Gold" with the name
                // in bold. Progress 0 reads "No progress towards", and an empty or null name falls
                // back to plain "goal".
                progress.setText(Html.fromHtml(
                        (notAchievedTier.progress > 0 ? notAchievedTier.progress.toString() + "%" : "No") + " progress towards " +
                        (AppUtils.isNullOrEmpty(notAchievedTier.name) ? "goal" : "<b>" + notAchievedTier.name + "</b>")));
            }
            else {
                ImageView icon = (ImageView) goalView.findViewById(R.id.view_goal_chart_icon);
                icon.setVisibility(View.VISIBLE);
                icon.setColorFilter(shade);
            }

            // Uses the same name fallback as above, followed by the tier's short award date.
            if (achievedTier != null) {
                ((LinearLayout) goalView.findViewById(R.id.view_goal_achieved_colorbar)).setVisibility(View.VISIBLE);
                ((TextView) goalView.findViewById(R.id.view_goal_achieved_text)).setText(Html.fromHtml("awarded " + (AppUtils.isNullOrEmpty(achievedTier.name) ? "goal" : "<b>" + achievedTier.name + "</b>") + " on " + achievedTier.shortAwardedDate()));

                // The achieved icon is tinted only when a ring is also shown, so fully finished
                // goals keep its default color.
                if (notAchievedTier != null)
                    ((ImageView)goalView.findViewById(R.id.view_goal_achieved_icon)).setColorFilter(shade);
            }

            if (!AppUtils.isNullOrEmpty(goal.description)) {
                TextView descriptionLabel = ((TextView)goalView.findViewById(R.id.view_goal_chart_description));
                descriptionLabel.setVisibility(View.VISIBLE);
                descriptionLabel.setText(goal.description);
            }

            this.addView(goalView);
        }
    }

    public GoalChartView(Context context) {
        super(context);
        init(context);
    }

    public void setGoals(ArrayList<HHGoal> goals) {
        this.renderGoals(goals, null);
    }
}
