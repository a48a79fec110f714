/*
 * Fills a reusable bottom sheet with a goal's tiers and their requirements, then shows it.
 * showGoal inflates the layout once and sets the optional title and team note. It then builds one
 * row per tier, each with a progress chart or a tinted check image. A tier with several
 * requirements gets a nested row per requirement, each with its own pie chart or check. A tier
 * with a single requirement is summarised in its description line instead. In both cases,
 * requirementText turns a requirement's string amount and target into the status text.
 */
package app.commitment;

import app.data.SessionStore;
import app.util.AppUtils;
import app.util.TimeUtils;
import app.util.DimenUtils;

import android.graphics.Color;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import com.txusballesteros.widgets.FitChart;

import java.util.Locale;

import us.cytador.R;
import us.cytador.activities.DrawerBaseActivity;
import us.cytador.models.HHGoal;
import us.cytador.models.HHGoalTier;
import us.cytador.models.HHGoalTierRequirement;
import us.cytador.views.PieChart;

public class GoalRequirementsDialog extends SheetDialog {

    /**
     * Null until the first showGoal; after that the same inflated view is reused for every goal
     * shown.
     */
    View contentView;

    public GoalRequirementsDialog(DrawerBaseActivity activity) {
        super(activity);
        setHeaderText("Goal Requirements");
    }

    private void inflateContent() {
        // Returning early keeps one inflated layout across all calls.
        if(this.contentView != null) return;

        NestedScrollView scrollView = contentLayout.findViewById(R.id.content_scrollview);
        // With attachToRoot true, inflate returns the scroll view itself, so later lookups through
        // contentView search the inflated children beneath it.
        this.contentView = getLayoutInflater().inflate(R.layout.view_goal_requirements, scrollView, true);
    }

    /**
     * Amount and target arrive as strings and are parsed as floats, so a non-numeric value throws.
     * Type "C" truncates both to whole counts: amount "2.7" with target "5" gives "2 of 5
     * commitments". A count at or past the target shows only the target, so amount "3" with target
     * "1" gives "1 commitment".
     */
    String requirementText(HHGoalTierRequirement req) {
        if(req.type.equals("C")) {
            int value = (int)Float.parseFloat(req.amount);
            int target = (int)Float.parseFloat(req.target);
            String unit = target == 1 ? "commitment" : "commitments";
            if(value >= target) {
                return String.format("%d %s", target, unit);
            } else {
                return String.format("%d of %d %s", value, target, unit);
            }
        }
        // Other types scale both values by 60 and round: amount "1.5" and target "2" become 90 and
        // 120. Since 90 is below 120, the text is the formatted 90, then " of ", then the
        // formatted target.
        int value = Math.round(Float.parseFloat(req.amount) * 60);
        int target = Math.round(Float.parseFloat(req.target) * 60);
        // A zero value is written as "0" rather than passed to the formatter.
        String valueText = value == 0 ? "0" : TimeUtils.formatMinutes(value);
        String targetText = TimeUtils.formatTarget(target);
        if(value >= target) {
            return targetText;
        } else {
            return valueText + " of " + targetText;
        }
    }

    public void showGoal(HHGoal goal) {
        if(goal == null) return;
        // Nothing is shown for a null goal, an empty tier array, or a first tier without
        // requirements.
        if(goal.tiers == null || goal.tiers.length == 0 || goal.tiers[0].requirements == null) return;

        inflateContent();

        int brandColor = SessionStore.instance.getAdjustedColor(getContext());
        // A single tier's row already falls back to the goal name, so the separate title and
        // dashed line are shown only for multi-tier goals.
        boolean hasMultipleTiers = goal.tiers.length > 1;

        TextView titleTextView = contentView.findViewById(R.id.goalrequirements_title);
        if(hasMultipleTiers) {
            titleTextView.setText(goal.name);
            titleTextView.setVisibility(View.VISIBLE);
            contentView.findViewById(R.id.goalrequirements_dashed_line).setVisibility(View.VISIBLE);
        } else {
            titleTextView.setVisibility(View.GONE);
            contentView.findViewById(R.id.goalrequirements_dashed_line).setVisibility(View.GONE);
        }

        String teamNameText = goal.getTargetName();
        LinearLayout teamNameLayout = contentView.findViewById(R.id.goalrequirements_team_note_layout);
        // Hidden first so that a team note from an earlier goal does not stay visible for a goal
        // without a target name.
        teamNameLayout.setVisibility(View.GONE);
        if(!AppUtils.isNullOrEmpty(teamNameText)) {
            TextView teamNoteTextView = contentView.findViewById(R.id.goalrequirements_team_note_textview);
            String teamNoteText = "This is a team goal that is achieved by the combined effort of all members of <b>" + teamNameText + "</b>";
            // Html.fromHtml renders the <b> tags, which makes the team name bold.
            teamNoteTextView.setText(Html.fromHtml(teamNoteText));
            teamNameLayout.setVisibility(View.VISIBLE);
        }

        LinearLayout tiersLayout = contentView.findViewById(R.id.goalrequirements_tiers_layout);
        // The content view is reused, so the tiers of an earlier goal go first.
        tiersLayout.removeAllViews();
        for(HHGoalTier tier : goal.tiers) {

            LinearLayout tierLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.rowview_goal_requirements_tier, tiersLayout, false);

            // Progress is read on a 0 to 100 scale. Below 100, the chart and its number are shown
            // and the check image is hidden. At 100 or more, the chart is hidden and the check is
            // tinted with the brand color.
            if(tier.progress < 100) {
                tierLayout.findViewById(R.id.goalrequirements_completed_imageview).setVisibility(View.GONE);
                FitChart fitChart = tierLayout.findViewById(R.id.goalrequirements_chart);
                fitChart.setMinValue(0);
                fitChart.setMaxValue(100);
                fitChart.setValue(tier.progress);
                TextView chartTextView = tierLayout.findViewById(R.id.goalrequirements_chart_textview);
                // Locale.US keeps the digits Western whatever the device locale is.
                chartTextView.setText(String.format(Locale.US, "%d", tier.progress));
            } else {
                tierLayout.findViewById(R.id.goalrequirements_chart).setVisibility(View.GONE);
                ImageView circleCheckImageView = tierLayout.findViewById(R.id.goalrequirements_completed_imageview);
                circleCheckImageView.setColorFilter(brandColor);
            }

            TextView tierTextView = tierLayout.findViewById(R.id.goalrequirements_tier_textview);
            tierTextView.setText(AppUtils.isNullOrEmpty(tier.name) ? goal.name : tier.name);

            TextView tierSummaryTextView = tierLayout.findViewById(R.id.goalrequirements_description_textview);
            LinearLayout reqsLayout = tierLayout.findViewById(R.id.goalrequirements_reqs_layout);

            // Several requirements become individual rows under a match summary. Exactly one is
            // instead written straight into the tier's description.
            if(tier.requirements.length > 1) {

                // Any match value other than "any" is described as "all".
                tierSummaryTextView.setText(tier.match.equals("any") ? "any of the following:" : "all of the following:");
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)tierTextView.getLayoutParams();
                // Adds 8dp above the tier name when a requirement list follows it.
                layoutParams.setMargins(0, DimenUtils.dpToPx(8, activity), 0, 0);
                tierTextView.setLayoutParams(layoutParams);

                int holoGreen = Color.parseColor("#ff00c851");

                for (HHGoalTierRequirement req : tier.requirements) {

                    LinearLayout reqLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.rowview_goal_requirements_req, reqsLayout, false);
                    if(req.progress < 100) {
                        reqLayout.findViewById(R.id.goalrequirements_req_checkbox_imageview).setVisibility(View.GONE);
                        PieChart pieChart = reqLayout.findViewById(R.id.goalrequirements_req_piechart);
                        pieChart.clearSlices();
                        // The two slices always sum to 100, so progress 30 draws a 30 slice in
                        // holoGreen and a 70 slice in the second color.
                        pieChart.addSlice("progress", req.progress, holoGreen);
                        pieChart.addSlice("todo", 100 - req.progress, Color.parseColor("#ffbbbbbb"));
                    } else {
                        reqLayout.findViewById(R.id.goalrequirements_req_piechart).setVisibility(View.GONE);
                        ImageView checkCircleImageView = reqLayout.findViewById(R.id.goalrequirements_req_checkbox_imageview);
                        checkCircleImageView.setColorFilter(holoGreen);
                    }
                    TextView reqTitleTextView = reqLayout.findViewById(R.id.goalrequirements_req_title);
                    reqTitleTextView.setText(req.name);
                    TextView statusTextView = reqLayout.findViewById(R.id.goalrequirements_req_status_textview);
                    statusTextView.setText(requirementText(req));
                    reqsLayout.addView(reqLayout);

                }

            } else {
                HHGoalTierRequirement req = tier.requirements[0];
                tierSummaryTextView.setText(requirementText(req));
            }

            tiersLayout.addView(tierLayout);

        }

        TextView closeTextView = contentLayout.findViewById(R.id.modal_header_close_textview);
        // The header's close label is set to DONE on every show.
        closeTextView.setText("DONE");

        // Shown only after every tier and requirement row has been added.
        super.show();

    }
}
