/*
 * Lists the user's past service commitments and offers a downloadable portfolio and a share
 * footer. onStart sends a "commitment-list" request. onApiResponse stores the returned
 * commitments, opportunities and timeslots in SessionStore, then filterAndSort keeps the ended,
 * countable ones with the newest first, and populateList binds them to the list. onResume
 * refreshes the header and navigation buttons; the portfolio button sends "user-portfolio", and
 * its reply opens a dialog. If the user leaves through that dialog's link, awaitingView carries
 * the state to the next onResume, which then requests a review.
 */
package us.cytador.activities;

import app.data.SessionStore;
import app.screen.ScreenRegistry.ScreenId;
import app.util.AppUtils;
import app.util.FontHelper;
import adapters.CommitmentAdapter;
import app.api.ApiRequestTask;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

import us.cytador.R;
import us.cytador.models.Commitment;
import us.cytador.models.Opportunity;
import us.cytador.models.ServiceRequest;
import us.cytador.models.ServiceResponse;
import us.cytador.models.Timeslot;
import us.cytador.models.UserProfile;

public class StatsItemizedActivity extends DrawerBaseActivity {

	/**
	 * Assigned only in onApiResponse from filterAndSort's output and read by populateList, so it
	 * stays null until the first "commitment-list" reply arrives.
	 */
	Commitment[] commitments;
	/**
	 * Re-entry guard for shareApp; it is set and cleared within the same call.
	 */
	boolean sharing = false;
	/**
	 * Set by openPortfolioUrl and consumed once by onResume, which clears it before requesting the
	 * review.
	 */
	boolean awaitingView = false;
	
	/**
	 * Always this activity, assigned in onCreate and again in onResume; used as the Context for
	 * requests, dialogs and the adapter.
	 */
	private DrawerBaseActivity activity;
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
    	// screenId must be set before super.onCreate, and it supplies the layout id for
    	// setContentView.
    	screenId = ScreenId.StatsItemizedActivity;
        super.onCreate(savedInstanceState);
        setContentView(screenId.getLayoutId());
        
        activity = this;
        highlightViewId = R.id.txtHeader;

    }

    @Override
	public void onPause() {
    	super.onPause();
    	
    }
    
    /**
     * Opens the portfolio link from the response outside the app. awaitingView makes onResume
     * ask for a review once the user comes back.
     */
    private void openPortfolioUrl(ServiceResponse resp, DialogInterface di, int which) {
		Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(resp.redirect));
		// NEW_TASK lets the viewer for the link start in its own task.
		in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(in);
		awaitingView = true;
	}
    
    /**
     * No outside viewer was opened here, so the review is asked for straight away.
     */
    private void dismissPortfolioDialog(DialogInterface di, int which) {
		SessionStore.instance.requestReview(activity);
	}
	
    
    /**
     * Shared by both tab buttons: the target activity is chosen by view id, and any other id
     * starts nothing.
     */
    private void onNavClick (View v) {
		int id = v.getId();
		Intent in = null;
		if (id == R.id.btnOverview) {
			in = new Intent(activity, StatsOverviewActivity.class);
		} else if (id == R.id.btnGoals) {
			in = new Intent(activity, StatsGoalsActivity.class);
		} 
		
		if (in != null) {
			// setFlags replaces whatever flags the intent had, so it must come before addFlags;
			// REORDER_TO_FRONT brings an already running instance of the target forward instead of
			// creating another.
			in.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	    	in.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivityWithTransition(in, 0, 0, true);
		}
	}
    
    /**
     * Sends an empty "user-portfolio" request; the reply comes back through onApiResponse, which
     * shows the portfolio dialog.
     */
    private void generatePortfolio (View v) {
		ServiceRequest request = new ServiceRequest();
		
		ApiRequestTask task = new ApiRequestTask("user-portfolio", request, activity);
		task.progressMessage = "Generating portfolio...";
		task.execute();
	}
	
    /**
     * Builds share text that includes the hashtag from SessionStore and wraps it in a system
     * chooser. startActivity returns without waiting for the chooser, so sharing is false again as
     * soon as this call ends.
     */
    private void shareApp (View v) {
		if (sharing)
			return;
		
		sharing = true;
		Intent shareIntent = AppUtils.createShareIntent("I'm using ServeTrack to contribute to my community! Check it out for yourself. https://www.servetrack.example " + SessionStore.instance.getTwitterHashtag(activity.getApplicationContext()) , "I'm using the ServeTrack App");
		shareIntent = Intent.createChooser(shareIntent, getResources().getString(R.string.share_title));
		
		startActivity(shareIntent);
		sharing = false;
	}
    
    /**
     * Compares b against a, which reverses the natural order so later starts sort first; for
     * example, starts on the 5th and the 9th end up ordered 9th, then 5th.
     */
    private static int compareStartDescending(Commitment a, Commitment b) {
		return b.getStartCal().compareTo(a.getStartCal());
	}
    
    private void bindNavButtons() {
		// The goals button is only ever shown here, never hidden, so with no goals it keeps the
		// visibility it has in the layout.
		if (SessionStore.instance.getGoals().length > 0)
			findViewById(R.id.btnGoals).setVisibility(View.VISIBLE);
		View.OnClickListener ocl = new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				onNavClick(arg0);
			}
		};
		
		findViewById(R.id.btnOverview).setOnClickListener(ocl);
		findViewById(R.id.btnGoals).setOnClickListener(ocl);
		
		findViewById(R.id.btnPortfolio).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				generatePortfolio(v);				
			}
		});
	}
    
    /**
     * The portfolio row is shown only when at least one listed commitment has validated time and
     * the profile allows portfolio downloads; a null profile hides it.
     */
    private void populateList () {
		
		boolean hasVal = false;
		// Relies on commitments being set, which holds because this method is called only from
		// onApiResponse, right after filterAndSort.
		for (Commitment c : commitments) {
			if (c.timevalidated > 0) { 
				hasVal = true;
				break;
			}
		}
		
		UserProfile user = SessionStore.instance.getProfile();
		
		// Example: one commitment with timevalidated 30 but a profile whose
		// canDownloadServicePortfolio is false gives false here, so llPortfolio is GONE.
		hasVal = hasVal && (user != null && user.canDownloadServicePortfolio());
		
		findViewById(R.id.llPortfolio).setVisibility(hasVal ? View.VISIBLE : View.GONE);
		
		ListView lstCommitments = (ListView)findViewById(R.id.lstServices);
		CommitmentAdapter ca = new CommitmentAdapter(activity, R.layout.commithhrow, commitments);
		
		// populateList runs on every "commitment-list" reply; this check stops a second share
		// footer from being stacked under the list.
		if (lstCommitments.getFooterViewsCount() < 1) {
			LayoutInflater vi;
			vi = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (vi != null) {
				// The list is passed as parent with attachToRoot false, so layout params come from
				// the list while addFooterView does the attaching.
				View   v = vi.inflate(R.layout.footer_share, lstCommitments, false);
				this.setupFooter(v);
				FontHelper.uppercaseText(v.findViewById(R.id.txtShare));
				v.findViewById(R.id.txtDiv).setBackgroundColor(getResources().getColor(R.color.gray));
				lstCommitments.addFooterView(v);
			}
		}
		
		// A fresh adapter is set on each reply and replaces the previous one.
		lstCommitments.setAdapter(ca);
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
		v.findViewById(R.id.txtShareUnderline).setBackgroundColor(SessionStore.instance.getThemeColor(activity));
		
	}
    
    //populate text views in layout
    private void populateHeader () {
		// The name is only written when a profile exists; otherwise the header keeps its layout
		// text.
		if (SessionStore.instance.getProfile() != null) {
			UserProfile p = SessionStore.instance.getProfile();
			((TextView)activity.findViewById(R.id.txtHeader)).setText(p.getFirstname() + " " + p.getLastname());
		}
		
		int color = SessionStore.instance.getThemeColor(activity);

		findViewById(R.id.txtServDivide).setBackgroundColor(color);
		findViewById(R.id.txtTitleDivide).setBackgroundColor(color);

		FontHelper.uppercaseText(findViewById(R.id.txtTitle));
		FontHelper.uppercaseText(findViewById(R.id.txtTitleSetting));

		FontHelper.uppercaseText(findViewById(R.id.btnTitle));
		FontHelper.uppercaseText(findViewById(R.id.txtServiceAt));
		FontHelper.uppercaseText(findViewById(R.id.txtDateC));
	
	}
    
    /**
     * Returns a new array of the commitments whose end is not after now, sorted newest start
     * first. A commitment with no validated time is dropped if its attendance is "validated" or
     * "waitlisted", or if its timeslot is unknown or has a tracktime of 0 or less. Example:
     * timevalidated 0, any other attendance, timeslot tracktime 60, ended yesterday: kept.
     */
    private Commitment[] filterAndSort (Commitment[] allCommitments) {
		ArrayList<Commitment> ended = new ArrayList<Commitment> ();
		java.util.Calendar now = java.util.Calendar.getInstance(java.util.Locale.US);
		for (Commitment cm : allCommitments) {
			// attendance must be non-null whenever timevalidated is 0 or less, because equals is
			// called on it.
			if (cm.timevalidated <= 0 && (cm.attendance.equals("validated") || cm.attendance.equals("waitlisted"))) {
				//if attendance was validated or was on a waitlist, do not show
				//if was a validation itself, will not hit since time > 0
				continue; 
			}
			
			if (cm.timevalidated <= 0) {
				Timeslot ts = SessionStore.instance.getTimeslot(cm.timeslotid);
				if (ts == null || ts.tracktime <= 0)
					continue;
				//otherwise, retain. 
			}
			
			//now should be after end time if in past.
			if (!now.before(cm.getEndCal())) {
				ended.add(cm);
			}
		}
		Collections.sort(ended, (c1, c2) -> compareStartDescending(c1, c2));
		// Copies the sorted list into an array of exactly the retained size; an empty input gives
		// an empty array.
		Commitment[] out = new Commitment[ended.size()];
		for (int i = 0; i < ended.size(); i++) {
			out[i] = ended.get(i);
		}
		return out;
		
	}
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
    	super.onStart();
    	// Runs each time the activity becomes visible, so the list is reloaded on every return.
    	ApiRequestTask task = new ApiRequestTask("commitment-list", new ServiceRequest(), activity);
		task.progressMessage = "Loading commitments...";
		task.execute();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();

    	activity = this;
    	populateHeader();
    	bindNavButtons();
    	
    	// Cleared before the review request so it fires only once per visit to the link.
    	if(awaitingView){
    		awaitingView = false;
			SessionStore.instance.requestReview(activity);
        }
    }

	@Override
	public void onApiResponse(ServiceResponse resp) {
		// Dispatches on the command name; commands not handled here go to the base class.
		if (resp.api.command.equals("commitment-list")) {
			// Every returned commitment is stored, even ones filterAndSort drops. Timeslots are
			// stored before filtering, which matters because filterAndSort looks them up in
			// SessionStore.
			for (Commitment c : resp.commitments) {
				SessionStore.instance.addCommitment(c);
			}
			for (Opportunity o : resp.opportunities) {
				SessionStore.instance.addOpportunity(o);
			}
			for (Timeslot t : resp.timeslots) {
				SessionStore.instance.addTimeslot(t);
			}
			
			commitments = filterAndSort(resp.commitments);
			populateList ();
			
		} else if (resp.api.command.equals("user-portfolio")) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage(R.string.portfolio_that).setTitle(R.string.performance_report);
			// View Now opens the link and defers the review until the user returns; OK requests it
			// at once. Both lambdas keep resp for the redirect.
			builder.setPositiveButton("View Now",   (dialog, id) -> this.openPortfolioUrl(resp, dialog, id));
			builder.setNeutralButton("OK", (dialog, id) -> this.dismissPortfolioDialog(dialog, id));
			AlertDialog dialog = builder.create();
			dialog.show();
			
		} else {
			super.onApiResponse(resp);
		}
	}

}
