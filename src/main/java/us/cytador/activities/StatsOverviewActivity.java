/*
 * Shows a summary of the user's validated service time: a total, a total since the report's start
 * date, and pie charts with legends for the top organizations and categories. onResume sets c,
 * sends a "report-user" request, fills the header, adding the share footer once, and binds the tab
 * buttons. The reply reaches onApiResponse, which stores it in report and calls showReport to draw
 * it. Because the request is sent from onResume, the report is fetched again every time the screen
 * returns to the foreground.
 */
package us.cytador.activities;

import app.data.SessionStore;
import app.screen.ScreenRegistry.ScreenId;
import app.util.AppUtils;
import app.util.FontHelper;
import app.api.ApiRequestTask;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Locale;

import us.cytador.R;
import us.cytador.models.HHReport;
import us.cytador.models.HHReportImpactItem;
import us.cytador.models.HHReportTopItem;
import us.cytador.models.ServiceRequest;
import us.cytador.models.ServiceResponse;
import us.cytador.models.UserProfile;
import us.cytador.views.PieChart;

public class StatsOverviewActivity extends DrawerBaseActivity {

	/**
	 * Assigned only in onApiResponse; showReport reads it without a null check, so it must run
	 * after that assignment.
	 */
	private HHReport report; 
	/**
	 * Re-entry guard for shareApp, set and cleared within the same call.
	 */
	Boolean sharing = false;
	/**
	 * Non-null once the share footer has been added, which makes populateHeader skip inflating it
	 * on later resumes.
	 */
	View footerView = null;
	
	/**
	 * This activity, assigned at the start of onResume; requestReport, populateHeader and
	 * fillPieChart use it, so they must run after that assignment.
	 */
	private DrawerBaseActivity c;
	
	/**
	 * The reply arrives through onApiResponse, which calls showReport.
	 */
	private void requestReport () {
		ApiRequestTask task = new ApiRequestTask("report-user", new ServiceRequest(), c);
		task.progressMessage = "Loading report...";
		task.execute();
	}
	
	/**
	 * Shared by both tab buttons: the target activity is chosen by view id, and any other id
	 * starts nothing.
	 */
	private void onNavClick (View v) {
		int id = v.getId();
		Intent in = null;
		if (id == R.id.btnTimelines) {
			in = new Intent(c, StatsItemizedActivity.class);
		} else if (id == R.id.btnGoals) {
			in = new Intent(c, StatsGoalsActivity.class);
		} 
		
		if (in != null) {
			in.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	    	// setFlags replaces existing flags, so it precedes addFlags; REORDER_TO_FRONT reuses a
	    	// running instance of the target.
	    	in.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivityWithTransition(in, 0, 0, true);
		}
	}
	
	/**
	 * Shows a share chooser with text that includes the SessionStore hashtag; startActivity does
	 * not wait, so sharing is cleared when this call ends.
	 */
	private void shareApp (View v) {
		if (sharing)
			return;
		
		sharing = true;
		Intent shareIntent = AppUtils.createShareIntent("I'm using ServeTrack to contribute to my community! Check it out for yourself. https://www.servetrack.example " + SessionStore.instance.getTwitterHashtag(c.getApplicationContext()), "I'm using the ServeTrack App");
		shareIntent = Intent.createChooser(shareIntent, getResources().getString(R.string.share_title));
		
		startActivity(shareIntent);
		sharing = false;
	}
	
	/**
	 * Totals are divided by 60 for display. Values of 100 or more, or values that divide evenly by
	 * 60, are shown as whole numbers using integer division; all others get one decimal place.
	 * Examples: 90 gives 1.5, 120 gives "2", and 6030 gives 100.5, which is at least 100, so it is
	 * shown as 6030/60 = "100".
	 */
	private void showReport () {
		HHReportImpactItem item = report.user;
		double d = (item.timevalidated / 60.0f);
		
		String sh = ((d >= 100) || (item.timevalidated % 60 == 0)) ? String.format(Locale.US, "%d", (item.timevalidated/60)) : String.format(Locale.US, "%.1f", d) ;
		((TextView)findViewById(R.id.txtTotal)).setText(sh);
		TextView txtStart = (TextView)findViewById(R.id.txtSince2);
		TextView txtYearH = (TextView)findViewById(R.id.txtYearH);
		
		// Both season views start hidden and reappear only when report.start is present and
		// parses, so a missing or unreadable start leaves the season total hidden.
		txtStart.setVisibility(View.GONE);
		txtYearH.setVisibility(View.GONE);
		
		if (!AppUtils.isNullOrEmpty(report.start)) {
			Calendar calStart = AppUtils.parseCalendar(report.start);
			if (calStart != null) {
				// The start date uses the device's default locale in MEDIUM style.
				txtStart.setText("since " + DateFormat.getDateInstance(DateFormat.MEDIUM).format(calStart.getTime()));
				txtStart.setVisibility(View.VISIBLE);
				
				d = (item.seasonvalidated / 60.0f);
				
				sh = ((d >= 100) || (item.seasonvalidated % 60 == 0)) ? String.format(Locale.US, "%d", (item.seasonvalidated/60)) : String.format(Locale.US, "%.1f", d) ;
				txtYearH.setText(sh);
				txtYearH.setVisibility(View.VISIBLE);
			}
		}
		
		// The legend names at most the first three organizations while the pie gets a slice for
		// every entry. Legend boxes take getAlphaColor by index 0 to 2, the same colors
		// fillPieChart gives those slices.
		if(report.organizations.length > 0) {
			findViewById(R.id.llOrgs).setVisibility(View.VISIBLE);
			// The overall total is passed so any time not covered by the listed organizations
			// becomes an "Other" slice.
			fillPieChart((PieChart)findViewById(R.id.pieorg), report.organizations, item.timevalidated);
			
			((TextView)findViewById(R.id.txtNM0)).setText(report.organizations[0].n);
			findViewById(R.id.txtBX0).setBackgroundColor(SessionStore.instance.getAlphaColor(c, 0));
			
			if(report.organizations.length > 1 ){
				((TextView)findViewById(R.id.txtNM1)).setText(report.organizations[1].n);
				findViewById(R.id.txtBX1).setBackgroundColor(SessionStore.instance.getAlphaColor(c, 1));
				findViewById(R.id.llOrg2).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.llOrg2).setVisibility(View.GONE);
			}
			
			if(report.organizations.length > 2 ){
				((TextView)findViewById(R.id.txtNM2)).setText(report.organizations[2].n);
				findViewById(R.id.txtBX2).setBackgroundColor(SessionStore.instance.getAlphaColor(c, 2));
				findViewById(R.id.llOrg3).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.llOrg3).setVisibility(View.GONE);
			}
		} else {
			findViewById(R.id.llOrgs).setVisibility(View.GONE);
		}
		
		// Categories mirror the organization block: a pie with all entries plus a legend for at
		// most three.
		if(report.categories.length > 0) {
			findViewById(R.id.llTypes).setVisibility(View.VISIBLE);
			fillPieChart((PieChart)findViewById(R.id.pietype), report.categories, item.timevalidated);
			
			((TextView)findViewById(R.id.txtTNM0)).setText(report.categories[0].n);
			findViewById(R.id.txtTBX0).setBackgroundColor(SessionStore.instance.getAlphaColor(c, 0));

			if(report.categories.length > 1 ){
				((TextView)findViewById(R.id.txtTNM1)).setText(report.categories[1].n);
				findViewById(R.id.txtTBX1).setBackgroundColor(SessionStore.instance.getAlphaColor(c, 1));
				findViewById(R.id.llTyp2).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.llTyp2).setVisibility(View.GONE);
			}
			
			if(report.categories.length > 2 ){
				((TextView)findViewById(R.id.txtTNM2)).setText(report.categories[2].n);
				findViewById(R.id.txtTBX2).setBackgroundColor(SessionStore.instance.getAlphaColor(c, 2));
				findViewById(R.id.llTyp3).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.llTyp3).setVisibility(View.GONE);
			}
		} else {
			findViewById(R.id.llTypes).setVisibility(View.GONE);
		}

		// The shared container is shown only when both lists have entries.
		if (report.organizations.length > 0 && report.categories.length > 0)
			findViewById(R.id.llPies).setVisibility(View.VISIBLE);
		else 
			findViewById(R.id.llPies).setVisibility(View.GONE);
		
		
	}
	
	private void bindNavButtons() {
		// The goals button is only ever shown here, never hidden, so without goals it keeps its
		// layout visibility.
		if (SessionStore.instance.getGoals().length > 0)
			findViewById(R.id.btnGoals).setVisibility(View.VISIBLE);
		
		View.OnClickListener ocl = new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				onNavClick(arg0);
			}
		};
		
		findViewById(R.id.btnTimelines).setOnClickListener(ocl);
		findViewById(R.id.btnGoals).setOnClickListener(ocl);
	}
	
	/**
	 * Clears the chart, adds one slice per item colored by its index, and sums their d values. If
	 * that sum falls short of total, an "Other" slice with color index 3 covers the gap. Example:
	 * items with 40 and 30 and a total of 100 give an "Other" slice of 30.
	 */
	private void fillPieChart (PieChart p, HHReportTopItem[] ritems, int total) {
		p.clearSlices();
		int subtotal = 0;
		for (int i = 0; i < ritems.length; i++) {
			HHReportTopItem item = ritems[i];
			p.addSlice(item.n, item.d, SessionStore.instance.getAlphaColor(c, i));
			subtotal += ritems[i].d;
		}
		if (subtotal < total) {
			p.addSlice("Other", (total - subtotal), SessionStore.instance.getAlphaColor(c, 3));
		}
		// Visibility depends on subtotal alone, so a chart whose items sum to 0 stays hidden even
		// when an "Other" slice was added.
		p.setVisibility( subtotal <= 0 ? View.GONE : View.VISIBLE);
	}
	
	/**
	 * Wires the footer's share button to shareApp and tints its underline with the theme color.
	 */
	private void setupFooter (View v) {
		v.findViewById(R.id.btnShare).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				shareApp(arg0);
			}
		});
		v.findViewById(R.id.txtShareUnderline).setBackgroundColor(SessionStore.instance.getThemeColor(c));
		
	}

    @Override
	protected void onCreate(Bundle savedInstanceState) {
    	// screenId must be set before super.onCreate, and it supplies the layout id for
    	// setContentView.
    	screenId = ScreenId.StatsActivity;
        super.onCreate(savedInstanceState);
        setContentView(screenId.getLayoutId());

        highlightViewId = R.id.txtHeader;
    }

    @Override
	public void onPause() {
    	super.onPause();
    	
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
    	super.onResume();
    	
    	// Must come first: the calls below, and the reply handled later, use c.
    	c = this;
    	requestReport();
    	populateHeader();
    	bindNavButtons();
    }
    
  //populate text views in layout
    private void populateHeader () {
		UserProfile p = SessionStore.instance.getProfile();

		if (p != null) {
			((TextView)c.findViewById(R.id.txtHeader)).setText(p.getFirstname() + " " + p.getLastname());
		}

		// populateHeader runs on every resume; the null check keeps a single footer.
		if (footerView == null) {
			LinearLayout llv = (LinearLayout)c.findViewById(R.id.llOrMain);
			LayoutInflater vi;
			vi = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (vi != null) {
				footerView = vi.inflate(R.layout.footer_share, llv, false);
				this.setupFooter(footerView);
				FontHelper.uppercaseText(footerView.findViewById(R.id.txtShare));
				footerView.findViewById(R.id.txtDiv).setBackgroundColor(getResources().getColor(R.color.gray));
				llv.addView(footerView);
			}
		}
		
		int color = SessionStore.instance.getThemeColor(c);

		findViewById(R.id.tvDash).setBackgroundColor(color);
		findViewById(R.id.txtTimeDivide).setBackgroundColor(color);
		findViewById(R.id.txtStatsServDivide).setBackgroundColor(color);
		findViewById(R.id.txtStatsTitleDivide).setBackgroundColor(color);
		
		// The contrast color is applied to all three legend names of each list, including rows
		// that showReport may hide.
		int contrast = SessionStore.instance.getContrastColor(c);
		((TextView)findViewById(R.id.txtOrgs)).setTextColor(contrast);
		findViewById(R.id.txtOrgUnderline).setBackgroundColor(contrast);
		
		((TextView)findViewById(R.id.txtNM0)).setTextColor(contrast);
		((TextView)findViewById(R.id.txtNM1)).setTextColor(contrast);
		((TextView)findViewById(R.id.txtNM2)).setTextColor(contrast);
		
		((TextView)findViewById(R.id.txtTypes)).setTextColor(contrast);
		findViewById(R.id.txtTypeUnderline).setBackgroundColor(contrast);
		
		((TextView)findViewById(R.id.txtTNM0)).setTextColor(contrast);
		((TextView)findViewById(R.id.txtTNM1)).setTextColor(contrast);
		((TextView)findViewById(R.id.txtTNM2)).setTextColor(contrast);
		
	}
    
    @Override
	public void onApiResponse(ServiceResponse resp) {
		// Commands other than "report-user" go to the base class.
		if (resp.api.command.equals("report-user")) {
			report = resp.report;
			
			showReport();
		} else {
			super.onApiResponse(resp);
		}
	}
}
