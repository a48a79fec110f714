/*
 * Shows the user's goals as charts grouped by institution. Every onResume rebuilds the screen from
 * SessionStore: the name header, the theme colors, then one GoalChartView for the current
 * institution followed by one for each other valid institution that has goals. Section headers
 * appear only when more than one institution is valid. The overview and itemized buttons switch to
 * the sibling stats screens, reusing an existing instance.
 */
package us.cytador.activities;

import app.data.SessionStore;
import app.screen.ScreenRegistry;
import app.util.AppUtils;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import us.cytador.R;
import us.cytador.models.HHGoal;
import us.cytador.models.Institution;
import us.cytador.models.UserProfile;
import us.cytador.views.GoalChartView;

public class StatsGoalsActivity extends DrawerBaseActivity
{
	/**
	 * Set in onCreate and again in onResume, and used as the Context for intents, charts and color
	 * lookups.
	 */
	private DrawerBaseActivity self;

	private void setupClickListeners()
	{
		View.OnClickListener layoutOnClickListener = new View.OnClickListener()
		{
			public void onClick(View view)
			{
				int viewId = view.getId();
				Intent intent = null;

				if (viewId == R.id.overviewBtn)
				{
					intent = new Intent(self, StatsOverviewActivity.class);
				}

				else if (viewId == R.id.itemizedBtn)
				{
					intent = new Intent(self, StatsItemizedActivity.class);
				}

				if (intent != null)
				{
					// REORDER_TO_FRONT brings an existing instance of the target forward instead
					// of stacking a new one.
					intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivityWithTransition(intent, 0, 0, true);
				}
			}
		};

		findViewById(R.id.overviewBtn).setOnClickListener(layoutOnClickListener);
		findViewById(R.id.itemizedBtn).setOnClickListener(layoutOnClickListener);
	}

	private void populateGoals()
	{
		if (SessionStore.instance.getProfile() != null)
		{
			final UserProfile profile = SessionStore.instance.getProfile();
			((TextView)findViewById(R.id.profileName)).setText(profile.getFirstname() + " " + profile.getLastname());
		}

		//Set background color of header
		int bgColor = SessionStore.instance.getThemeColor(self);
		findViewById(R.id.profileBox).setBackgroundColor(bgColor);
		findViewById(R.id.goalBox).setBackgroundColor(bgColor);

		//Clear existing container contents
		LinearLayout container = (LinearLayout)findViewById(R.id.goalChartsContainer);
		// Emptied first, so repeated resumes do not duplicate charts.
		container.removeAllViews();

		//Get goals
		HHGoal[] goals = SessionStore.instance.getGoals();
		ArrayList<Institution> validInsts = new ArrayList<>();

		//Collect valid institutions
		for (Institution inst : SessionStore.instance.getInstitutions())
		{
			// Institutions whose valid field is zero are left out of both the header count and the
			// later sections.
			if (!AppUtils.isZero(inst.valid)) validInsts.add(inst);
		}

		Institution currInst = SessionStore.instance.getCurrentInstitution(self);
		ArrayList<HHGoal> instGoals = new ArrayList<>();

		for (HHGoal goal : goals)
		{
			// Goals with a zero institution belong to none and are never shown.
			if (!AppUtils.isZero(goal.institution) && currInst != null && currInst.id.equals(goal.institution))
			{
				instGoals.add(goal);
			}
		}

		// The current institution's section always comes first, even when that institution is not
		// in validInsts. For example, valid A and B with A current, A having two goals and B one,
		// gives header A, a chart of two, header B, a chart of one.
		if (currInst != null && instGoals.size() > 0)
		{
			//Add section header only if multiple goal sections are being displayed (multiple valid institutions)
			if (validInsts.size() > 1)
			{
				LinearLayout header = (LinearLayout)getLayoutInflater().inflate(R.layout.view_overview_institution, container, false);
				header.setBackgroundColor(bgColor);
				TextView headerLbl = (TextView)header.findViewById(R.id.overviewInstitutionName);
				headerLbl.setText(currInst.name);
				container.addView(header);
			}

			GoalChartView chart = new GoalChartView(self);
			chart.setGoals(instGoals);
			container.addView(chart);
		}

		//Add any other goals for other valid institutions
		for (Institution inst : validInsts)
		{
			// Skips the current institution, which is already drawn above.
			if (currInst == null || !inst.id.equals(currInst.id))
			{
				instGoals = new ArrayList<HHGoal>();

				for (HHGoal goal : goals)
				{
					if (!AppUtils.isZero(goal.institution) && inst.id.equals(goal.institution))
					{
						instGoals.add(goal);
					}
				}

				if (instGoals.size() > 0)
				{
					//Add section header only if multiple goal sections are being displayed (multiple valid institutions)
					if (validInsts.size() > 1)
					{
						LinearLayout header = (LinearLayout)getLayoutInflater().inflate(R.layout.view_overview_institution, container, false);
						header.setBackgroundColor(bgColor);
						TextView headerLbl = (TextView)header.findViewById(R.id.overviewInstitutionName);
						headerLbl.setText(inst.name);
						container.addView(header);
					}

					GoalChartView chart = new GoalChartView(self);
					chart.setGoals(instGoals);
					container.addView(chart);
				}
			}
		}
	}

	//---------------------- //
	// AppCompatActivity Methods
	//---------------------- //

	@Override protected void onCreate(Bundle savedInstanceState)
	{
		// screenId is set before super.onCreate, so it is in place during base-class setup.
		screenId = ScreenRegistry.ScreenId.StatsGoalsActivity;
    	super.onCreate(savedInstanceState);

		setContentView(screenId.getLayoutId());
		self = this;

		highlightViewId = R.id.profileName;
	}

	@Override protected void onResume()
	{
		super.onResume();
		self = this;

		populateGoals();
		// Listeners are set again on each resume, replacing the previous ones.
		setupClickListeners();
	}
}
