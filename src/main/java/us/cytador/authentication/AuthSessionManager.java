/*
 * Holds the signed-in user's session and caches server data in one shared instance, so screens can
 * read and update it in memory. populateSession is the entry point after a server reply: it stores
 * the profile and session, persists the email and auth token in shared preferences, refreshes the
 * push token, and fills the opportunity, commitment and timeslot caches. Query methods such as
 * opportunitiesMatchingDate, recentCommitments and opportunitiesUpcoming build short lists from
 * those caches. The countries phone lookup is made once and handed to every waiting input.
 * resetUserSession clears this state on sign-out.
 */
package us.cytador.authentication;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.Display;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import us.cytador.activities.BaseActivity;
import us.cytador.communications.HHAPITask;
import us.cytador.models.Commitment;
import us.cytador.models.HHCountriesInfo;
import us.cytador.models.HHGoal;
import us.cytador.models.HHReport;
import us.cytador.models.HHRequestUser;
import us.cytador.models.HHSession;
import us.cytador.models.HHSurvey;
import us.cytador.models.HHSurveyResponse;
import us.cytador.models.HHUserDevice;
import us.cytador.models.Institution;
import us.cytador.models.InstitutionVTOBalance;
import us.cytador.models.Opportunity;
import us.cytador.models.ServiceRequest;
import us.cytador.models.ServiceResponse;
import us.cytador.models.Timeslot;
import us.cytador.models.UserProfile;
import us.cytador.utils.BaseUtils;
import us.cytador.views.HHPhoneNumberInput;

/**
 * Callers reach state through the static instance, and several methods read and write fields
 * through instance rather than this, so the shared object is the one that holds the data.
 */
public final class AuthSessionManager {

	// Shared instance
	public static AuthSessionManager instance = new AuthSessionManager();
	public AuthSessionManager() {
	}
	private UserProfile userProfile;
	private HHSession userSession;
	private HHReport teamReport;
	/**
	 * Opportunity IDs that had at least one timeslot in the last setFindOpportunitiesList call, in
	 * the order their first timeslot appeared; null before that call and after a reset or clear.
	 */
	private String[] findOpportunitiesList;
	/**
	 * Opportunity IDs from the last setOngoingOpportunitiesList call, in input order; null until
	 * set and after a reset or clear.
	 */
	private String[] ongoingOpportunitiesList;
	public String nextToast;
	/**
	 * Null until setMyCommitmentsListNeedRefresh is first called, and
	 * doesMyCommitmentsListNeedRefresh returns it unchanged.
	 */
	private Boolean myCommitmentsListNeedsRefresh;

	// Process data holders
	private Boolean hasNetwork = false;
	/**
	 * Keyed by opportunity id; a later put with the same id replaces the earlier object.
	 */
	private final HashMap<String, Opportunity> opportunities = new HashMap<>();
	private final HashMap<String, Timeslot> timeslots = new HashMap<>();
	/**
	 * Keyed by the commitment's integer id.
	 */
	private final SparseArray<Commitment> commitments = new SparseArray<>();
	/**
	 * Keyed by survey id; each entry's responses are the merge built by cacheSurveyDetails.
	 */
	private final SparseArray<HHSurvey> cachedSurveys = new SparseArray<>();
	/**
	 * Maps an opportunity id to its timeslot ids without duplicates; the whole map is replaced on
	 * each setFindOpportunitiesList call.
	 */
	private HashMap<String, ArrayList<String>> opportunityTimeslots = new HashMap<>();
	private HHCountriesInfo cachedCountriesPhoneInfo = null;
	/**
	 * Set when the countries request starts, so later callers queue instead of starting another
	 * request; resetUserSession clears it.
	 */
	public boolean isLoadingCountryInfo = false;
	/**
	 * Phone inputs waiting for the countries data; filled by loadCountryPhoneInfo and emptied by
	 * loadedCountryPhoneInfo.
	 */
	private ArrayList<HHPhoneNumberInput> loadingPhoneInputs;
	private HHAPITask countryPhoneInfoTask;
	/**
	 * Holds "screenname" and, when given, "commitmentID"; null when no launch notification is
	 * pending.
	 */
	private HashMap<String, Object> launchNotification = null;
	private int ongoingOpportunityCount = 0;
	public String fcmDeviceToken = null;
	public Boolean fcmDeviceTokenNeedsRefresh = false;
	/**
	 * Computed on the first getLogoWidth call and reused afterwards.
	 */
	private Integer pxLogoWidth = null; // Logo width in pixels

	// Active institution statistics
	public Integer upcomingCommitmentsBubbleCount = -1;

	/**
	 * Set by updateUserGoals and updateUserSurveys; callers read them with the were...Updated
	 * methods and reset them with the clear... methods.
	 */
	private boolean userGoalsUpdated = false;
	private boolean userSurveysUpdated = false;

	/**
	 * True once populateSession has stored a non-null session, false again after resetUserSession.
	 */
	public Boolean isSessionPopulated() {
		return userSession == null ? false : true;
	}

	public UserProfile getUserProfile() {
		return userProfile;
	}

	public void setUserProfile(UserProfile userProfile) {
		this.userProfile = userProfile;
	}

	public HHSession getUserSession() {
		return userSession;
	}

	public Boolean getHasNetwork() {return hasNetwork;}

	public void setHasNetwork(Boolean hasNetwork) {this.hasNetwork = hasNetwork;}

	/**
	 * The token is stored under the key of the currently saved email, so the email must be saved
	 * before the token; populateSession and resetUserSession both follow that order.
	 */
	public void saveAuthToken(Context context, String token) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("cytador_prefs", BaseActivity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(getUserEmail(context), token);
		editor.apply();
	}

	/**
	 * Reads the token under the currently saved email; returns "" when nothing is stored for that
	 * key.
	 */
	public String getAuthToken(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("cytador_prefs", BaseActivity.MODE_PRIVATE);
		return sharedPreferences.getString(getUserEmail(context), "");
	}

	private void saveUserEmail(Context context, String email) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("cytador_prefs", BaseActivity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("Email", email);
		editor.apply();
	}

	public String getUserEmail(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("cytador_prefs", BaseActivity.MODE_PRIVATE);
		return sharedPreferences.getString("Email", "");
	}

	/**
	 * Refresh the FCM token if valid
	 */
	public void refreshFCMToken(final BaseActivity context) {
		// Needs both the profile, for the saved push token, and a session with an auth code;
		// otherwise it returns without clearing the needs-refresh flag.
		if (userProfile == null || userSession == null
			|| BaseUtils.isNullOrEmpty(userSession.authcode)) {
			return;
		}
		instance.fcmDeviceTokenNeedsRefresh = false;

		// Captured on the calling thread so the background comparison uses the profile value as it
		// was at call time.
		final String dbToken = userProfile.pushtoken;
		AsyncTask.execute(new Runnable() {
			@Override
			public void run() {
				// Load the token (be sure not to block the main thread)
				String token = FirebaseInstanceId.getInstance().getToken();

				// Stored even when it matches the saved value, so fcmDeviceToken always reflects
				// the last fetch, including a null one.
				AuthSessionManager.instance.fcmDeviceToken = token;

				// Disregard if nothing loaded
				if (BaseUtils.isNullOrEmpty(token)) {
					return;
				}

				// Only send to server if not already saved
				if (token.equals(dbToken)) {
					return;
				}

				ServiceRequest serviceRequest = new ServiceRequest();
				serviceRequest.user = new HHRequestUser();
				serviceRequest.user.device = new HHUserDevice();
				serviceRequest.user.device.token = token;
				serviceRequest.user.device.type = "firebase";
				new HHAPITask("notification-updatedevice", serviceRequest, context).execute();
			}
		});
	}

	/**
	 * Order matters: the email is saved before the token because saveAuthToken keys by the saved
	 * email, and refreshFCMToken runs after the profile and session are set because it returns
	 * early without them.
	 */
	public void populateSession(ServiceResponse sr, BaseActivity context) {
		if (sr == null) {
			return;
		}

		instance.setUserProfile(sr.user);
		if (sr.user != null) {
			instance.saveUserEmail(context, sr.user.getEmailAddress());
		}
		userSession = sr.session;
		if (sr.session != null && sr.session.authcode != null) {
			instance.saveAuthToken(context, sr.session.authcode);
			instance.refreshFCMToken(context);
		}

		// Register data used in app
		setFindOpportunitiesList(sr.opportunities, sr.commitments, sr.timeslots);
	}

	/**
	 * The token is blanked first, while the email is still saved, so the entry under that email's
	 * key is the one cleared. The profile becomes an empty UserProfile rather than null, so
	 * methods that guard on a null profile still proceed. Any countries request in flight is
	 * cancelled. ongoingOpportunityCount, launchNotification, fcmDeviceToken, hasNetwork and the
	 * logo width are left as they were.
	 */
	public void resetUserSession(Context context) {
		saveAuthToken(context, "");
		saveUserEmail(context, "");
		setUserProfile(new UserProfile());
		userSession = null;
		teamReport = null;
		findOpportunitiesList = null;
		ongoingOpportunitiesList = null;
		opportunities.clear();
		commitments.clear();
		timeslots.clear();
		cachedSurveys.clear();
		opportunityTimeslots.clear();
		cachedCountriesPhoneInfo = null;
		isLoadingCountryInfo = false;
		loadingPhoneInputs = null;
		if (countryPhoneInfoTask != null) {
			countryPhoneInfoTask.cancel(true);
			countryPhoneInfoTask = null;
		}
		upcomingCommitmentsBubbleCount = -1;
		userGoalsUpdated = false;
		userSurveysUpdated = false;
	}

	/**
	 * Adds the objects to the caches without clearing them first, then rebuilds the timeslot
	 * grouping. Example: timeslots (A,t1), (B,t2), (A,t3), (A,t1) give A:[t1,t3] and B:[t2], and
	 * the find list becomes [A,B]. Opportunities with no timeslot are cached but left out of the
	 * list.
	 */
	public void setFindOpportunitiesList(Opportunity[] opportunities, Commitment[] commitments, Timeslot[] timeslots) {
		for (Opportunity opportunity : opportunities) {
			instance.setOpportunity(opportunity);
		}
		for (Commitment commitment : commitments) {
			instance.setCommitment(commitment);
		}
		// A fresh map drops groupings from earlier calls, while the timeslot objects themselves
		// stay cached.
		opportunityTimeslots = new HashMap<>();
		ArrayList<String> newOppIDs = new ArrayList<>();
		for (Timeslot timeslot : timeslots) {
			instance.setTimeslot(timeslot);

			// Create grouping of opportunity timeslots
			ArrayList<String> tslist = opportunityTimeslots.get(timeslot.opportunityid);
			if (tslist == null) {
				ArrayList<String> oppslots = new ArrayList<>();
				oppslots.add(timeslot.id);
				opportunityTimeslots.put(timeslot.opportunityid, oppslots);
				newOppIDs.add(timeslot.opportunityid);
			} else if (!tslist.contains(timeslot.id)) {
				tslist.add(timeslot.id);
			}
		}
		findOpportunitiesList = newOppIDs.toArray(new String[newOppIDs.size()]);
	}

	public String[] getFindOpportunitiesList() {
		return findOpportunitiesList;
	}

	public void clearFindOpportunitiesList() {
		findOpportunitiesList = null;
	}

	public int getOngoingOpportunityCount() {
		return ongoingOpportunityCount;
	}

	public void setOngoingOpportunityCount(Integer opportunityCount) {
		// Both null and zero store 0, so the getter can return a plain int.
		if (BaseUtils.isNullOrZero(opportunityCount)) {
			ongoingOpportunityCount = 0;
		} else {
			ongoingOpportunityCount = opportunityCount;
		}
	}

	/**
	 * Replaces the ongoing list on each call; every opportunity is also cached, so getOpportunity
	 * finds it.
	 */
	public void setOngoingOpportunitiesList(Opportunity[] opportunities) {
		ArrayList<String> ongoingOppIDs = new ArrayList<>();
		for (Opportunity opportunity : opportunities) {
			instance.setOpportunity(opportunity);
			ongoingOppIDs.add(opportunity.id);
		}
		ongoingOpportunitiesList = ongoingOppIDs.toArray(new String[ongoingOppIDs.size()]);
	}

	public String[] getOngoingOpportunitiesList() {
		return ongoingOpportunitiesList;
	}

	public void clearOngoingOpportunitiesList() {
		ongoingOpportunitiesList = null;
	}

	/**
	 * Returns the slots in grouping order, which is the order they first arrived, not sorted by
	 * time; an unknown id gives an empty array.
	 */
	public Timeslot[] getTimeslotsForOpportunity(String opportunityId) {
		ArrayList<String> slotids = opportunityTimeslots.get(opportunityId);
		if (slotids == null) {
			return new Timeslot[0];
		}

		Timeslot[] tslots = new Timeslot[slotids.size()];
		for (int i = 0; i < slotids.size(); i++) {
			tslots[i] = instance.getTimeslot(slotids.get(i));
		}

		return tslots;
	}

	public HHReport getTeamReport() {
		return instance.teamReport;
	}

	public void setTeamReport(HHReport teamReport) {
		instance.teamReport = teamReport;
	}

	/**
	 * Team ids are stored as comma-separated integers under a key that includes the active
	 * institution id. Example: "3,7" gives {3:true, 7:true}. With no active institution or nothing
	 * stored, the result is empty. A part that is not a number makes Integer.parseInt throw.
	 */
	public SparseBooleanArray getReportTeams(Context context) {
		SparseBooleanArray reportTeams = new SparseBooleanArray();
		Institution institution = getActiveInstitution(context);
		if (institution == null) {
			return reportTeams;
		}

		SharedPreferences sharedPreferences = context.getSharedPreferences("cytador_prefs", BaseActivity.MODE_PRIVATE);
		String stTeamIds = sharedPreferences.getString("ReportTeams-" + institution.id, "");
		if (BaseUtils.isNullOrEmpty(stTeamIds)) {
			return reportTeams;
		}
		String[] teamIdArray = stTeamIds.split(",");
		for (String teamId : teamIdArray) {
			reportTeams.put(Integer.parseInt(teamId), true);
		}

		return reportTeams;
	}

	/**
	 * Works like getReportTeams, with the branch key for the active institution.
	 */
	public SparseBooleanArray getReportBranches(Context context) {
		SparseBooleanArray reportBranches = new SparseBooleanArray();
		Institution institution = getActiveInstitution(context);
		if (institution == null) {
			return reportBranches;
		}

		SharedPreferences sharedPreferences = context.getSharedPreferences("cytador_prefs", BaseActivity.MODE_PRIVATE);
		String stBranchIds = sharedPreferences.getString("ReportBranches-" + institution.id, "");
		if (BaseUtils.isNullOrEmpty(stBranchIds)) {
			return reportBranches;
		}
		String[] branchIdArray = stBranchIds.split(",");
		for (String branchId : branchIdArray) {
			reportBranches.put(Integer.parseInt(branchId), true);
		}

		return reportBranches;
	}

	public void setOpportunity(Opportunity opportunity) {
		opportunities.put(opportunity.id, opportunity);
	}

	public Opportunity getOpportunity(String opportunityId) {
		return opportunities.get(opportunityId);
	}
	public void setTimeslot(Timeslot timeslot) {
		timeslots.put(timeslot.id, timeslot);
	}

	public Timeslot getTimeslot(String timeslotId) {
		return timeslots.get(timeslotId);
	}

	public void setCommitment(Commitment commitment) {
		commitments.put(commitment.id, commitment);
	}

	/**
	 * Counts only once the badge is seeded (not -1), so an unseeded count is still set from the
	 * next label.
	 */
	public void upcomingCommitmentAdded() {
		if (upcomingCommitmentsBubbleCount >= 0) {
			upcomingCommitmentsBubbleCount++;
		}
	}

	public Commitment getCommitment(Integer commitmentId) {
		return commitments.get(commitmentId);
	}

	/**
	 * An unknown id changes nothing. An upcoming commitment lowers the badge only while it is
	 * above 0, so a seeded count never drops below 0.
	 */
	public void deleteCommitment(Integer commitmentId) {
		Commitment commitment = commitments.get(commitmentId);
		if (commitment == null) {
			return;
		}

		if (commitment.isUpcoming() && upcomingCommitmentsBubbleCount > 0) {
			upcomingCommitmentsBubbleCount--;
		}
		commitments.remove(commitmentId);
	}

	public void setMyCommitmentsListNeedRefresh(Boolean needsRefresh) {
		myCommitmentsListNeedsRefresh = needsRefresh;
	}

	public Boolean doesMyCommitmentsListNeedRefresh() {
		return myCommitmentsListNeedsRefresh;
	}
	/**
	 * The first call with the count at -1 seeds it from labelText: null or empty gives 0,
	 * non-numeric text gives 0, and "4" gives 4. Later calls ignore labelText and use the tracked
	 * count. Example: seeded with "4", the call returns "4 upcoming"; after one upcoming
	 * commitment is deleted, it returns "3 upcoming". A count of 0 returns "".
	 */
	public String myCommitmentsBubbleLabelText(String labelText) {
		if (upcomingCommitmentsBubbleCount < 0) {
			if (BaseUtils.isNullOrEmpty(labelText)) {
				upcomingCommitmentsBubbleCount = 0;
			} else {
				try {
					upcomingCommitmentsBubbleCount = Integer.valueOf(labelText);
				} catch(NumberFormatException nfe) {
					upcomingCommitmentsBubbleCount = 0;
				}
			}
		}
		if (upcomingCommitmentsBubbleCount <= 0) {
			return "";
		}

		return upcomingCommitmentsBubbleCount.toString() +" upcoming";
	}

	/**
	 * Merges responses by id: cached ones go in first, and the updated survey's responses replace
	 * any with the same id. Example: cached {1,2} plus update {2',3} gives {1,2',3}. The merged
	 * array follows HashMap order, not input order. The updated survey object then replaces the
	 * cached one.
	 */
	public void cacheSurveyDetails(HHSurvey[] surveys) {
		for (HHSurvey updatedSurvey : surveys) {
			// Merge response sets from cache and response updates
			int surveyId = updatedSurvey.id;
			HashMap<Integer, HHSurveyResponse> responseMap = new HashMap<>();
			HHSurvey cachedSurvey = cachedSurveys.get(surveyId);
			if (cachedSurvey != null && cachedSurvey.responses != null) {
				for (HHSurveyResponse response : cachedSurvey.responses) {
					responseMap.put(response.id, response);
				}
			}

			if (updatedSurvey.responses != null) {
				for (HHSurveyResponse response : updatedSurvey.responses) {
					responseMap.put(response.id, response);
				}
			}
			updatedSurvey.responses = responseMap.values().toArray(new HHSurveyResponse[responseMap.size()]);
			cachedSurveys.put(surveyId, updatedSurvey);
		}
	}

	public HHSurvey getSurvey(int surveyId) {
		return cachedSurveys.get(surveyId, null);
	}

	/**
	 * Linear search by response id; returns null for a null or non-positive answer id, a null
	 * survey, or no responses.
	 */
	public HHSurveyResponse getSurveyResponse(HHSurvey survey, Integer answerId) {
		if (answerId == null || answerId <= 0 || survey == null || survey.responses == null) {
			return null;
		}

		for (HHSurveyResponse response : survey.responses) {
			if (response.id.equals(answerId)) {
				return response;
			}
		}
		return null;
	}

	/**
	 * For each find-list opportunity, takes the first timeslot in grouping order that has not
	 * ended and whose start falls on the same yyyy-MM-dd day as date, using the formatter's
	 * default time zone. Opportunities with no such slot are skipped. Matches are ordered by
	 * opportunityCommitmentSort, and at most 3 are returned.
	 */
	public ArrayList<Opportunity> opportunitiesMatchingDate(Calendar date) {
		long nowMillis = Calendar.getInstance().getTimeInMillis();
		SimpleDateFormat sdf  = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		String tsmatch = sdf.format(date.getTime());
		ArrayList<Opportunity> foundopps = new ArrayList<>();

		if (findOpportunitiesList != null) {
			for (String opportunityId : findOpportunitiesList) {
				Opportunity targetOpportunity = null;
				for (Timeslot slot : AuthSessionManager.instance.getTimeslotsForOpportunity(opportunityId)) {
					if (slot.getEndCal().getTimeInMillis() < nowMillis) {
						continue;
					}
					if (sdf.format(slot.getStartCal().getTime()).equals(tsmatch)) {
						targetOpportunity = slot.getOpportunity();
						break;
					}
				}
				if (targetOpportunity != null) {
					foundopps.add(targetOpportunity);
				}
			}
		}
		Collections.sort(foundopps, opportunityCommitmentSort);
		// subList is copied into a new list, and Math.min keeps the end index valid when fewer
		// than 3 match.
		ArrayList<Opportunity> slice = new ArrayList<>(
			foundopps.subList(0, Math.min(foundopps.size(), 3)));
		return slice;
	}

	/**
	 * For each side, records the start of its first timeslot in grouping order and the start of
	 * the commitment on the first slot with a positive commitment id that resolves. Opportunities
	 * with a commitment sort first, by commitment start; then by first timeslot start; then by
	 * name. Example: if only lhs has a commitment, the result is -1.
	 */
	private final Comparator<Opportunity> opportunityCommitmentSort = new Comparator<Opportunity>() {
		@Override
		public int compare(Opportunity lhs, Opportunity rhs) {
			Date lstart = null;
			Date rstart = null;

			// While here, we should find both the first timeslot event and first commitment date
			Date ltimestart = null;
			for (Timeslot ts : AuthSessionManager.instance.getTimeslotsForOpportunity(lhs.id)) {
				if (ltimestart == null) {
					ltimestart = ts.getStartCal().getTime();
				}
				if (ts.commitmentid != null && ts.commitmentid > 0) {
					Commitment commitment = ts.getCommitment();
					if (commitment != null) {
						lstart = commitment.getStartCal().getTime();
						break;
					}
				}
			}

			Date rtimestart = null;
			for (Timeslot ts : AuthSessionManager.instance.getTimeslotsForOpportunity(rhs.id)) {
				if (rtimestart == null) {
					rtimestart = ts.getStartCal().getTime();
				}
				if (ts.commitmentid != null && ts.commitmentid > 0) {
					Commitment commitment = ts.getCommitment();
					if (commitment != null) {
						rstart = commitment.getStartCal().getTime();
						break;
					}
				}
			}

			// Order based on commitment date (date of commitment)
			if (lstart != null) {
				return rstart == null ? -1 : lstart.compareTo(rstart);
			} else if (rstart != null) {
				return 1;
			}

			// Backup plan: Order based on timeslot event start time
			if (ltimestart != null && rtimestart != null) {
				int dateSorted = ltimestart.compareTo(rtimestart);
				if (dateSorted != 0) {
					return dateSorted;
				}
			}

			// Fall back: Order by name
			return lhs.name.compareTo(rhs.name);
		}
	};

	/**
	 * Keeps commitments not flagged past whose start lies between 14 days ago and now, and which
	 * have a timeslot. In mode 7, a commitment is kept only when its opportunity asks for a
	 * reflection. Results are sorted by start, then reversed so the newest come first, and at most
	 * 3 are returned. Example: starts 1, 2, 5 and 9 days ago return the 1, 2 and 5 day ones.
	 */
	public ArrayList<Commitment> recentCommitments() {

		// Set past two week barriers
		Calendar cal = Calendar.getInstance();
		long nowMillis = cal.getTimeInMillis();
		// Calendar.add carries into the year, so the 14-day window is right across a year
		// boundary.
		cal.add(Calendar.DAY_OF_YEAR, -14);
		long pastMillis = cal.getTimeInMillis();

		// Gather commitments under past two weeks
		ArrayList<Commitment> foundcommits = new ArrayList<>();
		for (int i = 0; i < commitments.size(); i++) {
			Commitment c = commitments.valueAt(i);

			// Skip past commitments
			if (c.ispast > 0) {
				continue;
			}

			long commitStartMillis = c.getStartCal().getTimeInMillis();
			if (commitStartMillis < pastMillis || commitStartMillis > nowMillis) {
				continue;
			}

			// Skip commitments without a timeslot, or in mode 7 when no reflection prompt is due
			Timeslot tslot = c.getTimeslot();
			if (tslot == null) {
				continue;
			}
			int commitmentMode = tslot.getCommitmentMode(c);
			if (commitmentMode == 7) {
				Opportunity opportunity = c.getOpportunity();
				// Without a cached opportunity, no reflection is asked for, so the commitment is
				// skipped.
				boolean reflectNecessary = opportunity != null
					? opportunity.promptReflect(c, commitmentMode)
					: false;
				if (!reflectNecessary) {
					continue;
				}
			}
			foundcommits.add(c);
		}
		Collections.sort(foundcommits, commitmentSort);
		Collections.reverse(foundcommits);
		ArrayList<Commitment> slice = new ArrayList<>(
			foundcommits.subList(0, Math.min(foundcommits.size(), 3)));
		return slice;
	}

	private final Comparator<Commitment> commitmentSort = new Comparator<Commitment>() {
		@Override
		public int compare(Commitment lhs, Commitment rhs) {
			return lhs.getStartCal().compareTo(rhs.getStartCal());
		}
	};

	/**
	 * Uses only the first timeslot in grouping order of each find-list opportunity; its start must
	 * lie between now and 14 days ahead. Opportunities already in existingMatches, compared by
	 * equals, are left out, so the result shares no entries with that list. Results are sorted by
	 * opportunitySort, and at most 3 are returned.
	 */
	public ArrayList<Opportunity> opportunitiesUpcoming(ArrayList<Opportunity> existingMatches) {

		// Set upcoming two week barriers
		Calendar cal = Calendar.getInstance();
		long nowMillis = cal.getTimeInMillis();
		cal.add(Calendar.DAY_OF_YEAR, 14);
		long futureMillis = cal.getTimeInMillis();

		// Find cached user opportunities occurring within coming two weeks
		ArrayList<Opportunity> foundopps = new ArrayList<>();
		if (findOpportunitiesList != null) {
			for (String opportunityId : findOpportunitiesList) {
				Timeslot [] slots = AuthSessionManager.instance
						.getTimeslotsForOpportunity(opportunityId);
				if (slots.length < 1) {
					continue;
				}
				long startMillis = slots[0].getStartCal().getTimeInMillis();
				if (startMillis < nowMillis || startMillis > futureMillis) {
					continue;
				}
				Opportunity opportunity = slots[0].getOpportunity();
				if (existingMatches.contains(opportunity)) {
					continue;
				}
				foundopps.add(opportunity);
			}
		}
		// Sort the results
		Collections.sort(foundopps, opportunitySort);
		ArrayList<Opportunity> slice = new ArrayList<>(
			foundopps.subList(0, Math.min(foundopps.size(), 3)));
		return slice;
	}

	/**
	 * Compares the start of index 0 of each opportunity's own getTimeslots(), so both must have at
	 * least one timeslot.
	 */
	private final Comparator<Opportunity> opportunitySort = new Comparator<Opportunity>() {
		@Override
		public int compare(Opportunity lhs, Opportunity rhs) {
			Timeslot [] lhsts = lhs.getTimeslots();
			Timeslot [] rhsts = rhs.getTimeslots();
			return lhsts[0].getStartCal().compareTo(rhsts[0].getStartCal());
		}
	};

	public Institution getActiveInstitution(Context context) {
		return userProfile == null ? null : userProfile.getInstitution(context);
	}

	public HHGoal [] getUserGoals() {
		if (userProfile == null) {
			return new HHGoal[0];
		}
		return userProfile.goals;
	}

	public void updateUserGoals(HHGoal [] goals) {
		if (userProfile == null) {
			return;
		}
		userProfile.goals = goals;
		userGoalsUpdated = true;
	}

	public boolean wereUserGoalsUpdated() {
		return userGoalsUpdated;
	}

	public void clearUserGoalsUpdated() {
		userGoalsUpdated = false;
	}

	/**
	 * Keeps goals whose featured and institution values are non-null and non-zero and whose
	 * institution equals institution.id; institution must be non-null.
	 */
	public ArrayList<HHGoal> getUserFeaturedGoalsForInstitution(Institution institution) {
		ArrayList<HHGoal> foundGoals = new ArrayList<>();
		for (HHGoal goal : getUserGoals()) {
			if (BaseUtils.isNullOrZero(goal.featured)
				|| BaseUtils.isNullOrZero(goal.institution)) {
				continue;
			}
			if (goal.institution.equals(institution.id)) {
				foundGoals.add(goal);
			}
		}
		return foundGoals;
	}

	public void setActiveInstitution(Context context, Institution institution) {
		if (userProfile == null) {
			return;
		}
		userProfile.setInstitution(context, institution);
	}

	public String getActiveInstitutionBackgroundHexColor(Context context) {
		String defaultHexBanner = "30aee0";
		Institution institution = getActiveInstitution(context);
		if (institution == null || BaseUtils.isNullOrEmpty(institution.bgcolor)) {
			return defaultHexBanner;
		}
		return institution.bgcolor;
	}

	/**
	 * Prefixes full alpha to the six-digit hex, so "30aee0" becomes "#ff30aee0". If the
	 * institution's value fails to parse, the error is printed and the default color is returned.
	 */
	public int getActiveInstitutionBackgroundColor(Context context) {
		try {
			String hex = "#ff"+ getActiveInstitutionBackgroundHexColor(context);
			return Color.parseColor(hex);
		} catch (Exception ex) {
			ex.printStackTrace();
			return Color.parseColor("#ff30aee0");
		}
	}

	public String getActiveInstitutionTwitterHashtag(Context context) {
		String defaultHashtag = "";
		Institution institution = getActiveInstitution(context);
		if (institution == null || BaseUtils.isNullOrEmpty(institution.twitterhashtag)) {
			return defaultHashtag;
		}
		return institution.twitterhashtag;
	}

	/**
	 * The institution's own label comes first, then the profile default; "" only when there is
	 * neither an institution label nor a profile.
	 */
	public String getOngoingOpportunityLabel(Context context) {
		Institution institution = getActiveInstitution(context);
		if (institution != null && !BaseUtils.isNullOrEmpty(institution.ongoinglabel)) {
			return institution.ongoinglabel;
		} else if (userProfile != null) {
			return userProfile.getOngoingOpportunityDefaultLabel();
		}

		return "";
	}

	public void clearLaunchNotification() {
		launchNotification = null;
	}

	/**
	 * Each call builds a new map, replacing any earlier launch notification.
	 */
	public void setLaunchNotification(String screenName, Integer commitmentId) {
		launchNotification = new HashMap<String, Object>();
		launchNotification.put("screenname", screenName);
		if (commitmentId != null) {
			launchNotification.put("commitmentID", commitmentId);
		} else {
			launchNotification.remove("commitmentID");
		}
	}

	public String getLaunchNotificationScreen() {
		if (launchNotification == null) {
			return null;
		}

		String screenName = (String) launchNotification.get("screenname");
		if (screenName == null) {
			return null;
		}

		return screenName;
	}

	public Integer getLaunchNotificationCommitmentId() {
		if (launchNotification == null){
			return null;
		}

		// Null when no notification is pending or it was set without a commitment id.
		return (Integer) launchNotification.get("commitmentID");
	}

	/**
	 * Computed once and then cached. The screen width in dp, minus 170 dp, is converted back to
	 * pixels. Example: 1080 px at density 3 gives 360 dp, minus 170 is 190 dp, which is 570 px.
	 */
	public Integer getLogoWidth(Activity activity) {
		if (pxLogoWidth == null) {
			Display display = activity.getWindowManager().getDefaultDisplay();
			DisplayMetrics dm = new DisplayMetrics();
			display.getMetrics(dm);
			float scale = activity.getResources().getDisplayMetrics().density;
			double dpLogoWidth = dm.widthPixels / scale;
			dpLogoWidth -= 170;
			pxLogoWidth = (int) (dpLogoWidth * scale);
		}
		return pxLogoWidth;
	}

	/**
	 * Changes only the available balance on the matching profile institution; an unknown id or an
	 * institution without VTO data is ignored.
	 */
	public void updateInstitutionVTOAvailable(InstitutionVTOBalance vtoUpdate) {
		Institution institution = getUserInstitution(vtoUpdate.id);
		if (institution == null || institution.vto == null) {
			return;
		}
		institution.vto.available = vtoUpdate.available;
	}

	public Institution [] getUserInstitutions() {
		return userProfile == null ? new Institution[0] : userProfile.getInstitutions();
	}

	public int getValidUserInstitutionCount() {
		return userProfile == null ? 0 : userProfile.getValidInstitutionCount();
	}

	public int getUserInstitutionCount() {
		return userProfile == null ? 0 : userProfile.getInstitutions().length;
	}

	/**
	 * Compares ids with Integer.equals; returns null when no institution matches or there is no
	 * profile.
	 */
	public Institution getUserInstitution(Integer institutionId) {
		for (Institution usrinst : getUserInstitutions()) {
			if (usrinst.id.equals(institutionId)) {
				return usrinst;
			}
		}
		return null;
	}

	/**
	 * Obtain a user institution of required profile status, else null
	 */
	public Institution getRequiredProfileInstitution() {
		// Only institutions with valid above 0 and a non-null profile status are considered; the
		// first with status "required", in profile order, wins.
		for (Institution usrinst : getUserInstitutions()) {
			if (usrinst.valid <= 0 || usrinst.profile == null ||
				usrinst.profile.status == null) {
				continue;
			}
			if (usrinst.profile.status.equals("required")) {
				return usrinst;
			}
		}
		return null;
	}

	public boolean areUserSurveysEnabled() {
		if (userProfile == null) {
			return false;
		} else if (userProfile.options == null) {
			return false;
		}
		// Surveys are enabled only when options.surveys is non-null and non-zero.
		return !BaseUtils.isNullOrZero(userProfile.options.surveys);
	}

	public int getUserSurveyAvailableCount() {
		if (userProfile == null || userProfile.surveys == null) {
			return 0;
		}
		return userProfile.surveys.length;
	}

	public void updateUserSurveys(HHSurvey [] userSurveys) {
		if (userProfile == null) {
			return;
		}
		userProfile.surveys = userSurveys;
		userSurveysUpdated = true;
	}

	public boolean wereUserSurveysUpdated() {
		return userSurveysUpdated;
	}

	public void clearUserSurveysUpdated() {
		userSurveysUpdated = false;
	}

	public HHSurvey [] getUserSurveysForInstitution(int institutionId) {
		return getUserSurveysForInstitution(institutionId, false);
	}

	public HHSurvey [] getUserSurveysFeaturedForInstitution(int institutionId) {
		return getUserSurveysForInstitution(institutionId, true);
	}

	/**
	 * Filters the profile's surveys by institution id, and by featured when asked, then returns
	 * the cached copy of each. A survey not yet stored through cacheSurveyDetails is left out,
	 * even if it matches the filters.
	 */
	private HHSurvey [] getUserSurveysForInstitution(int institutionId, boolean featuredOnly) {
		if (userProfile == null || userProfile.surveys == null) {
			return new HHSurvey[0];
		}
		ArrayList<HHSurvey> foundSurveys = new ArrayList<>();
		for (HHSurvey usersurvey : userProfile.surveys) {
			if (featuredOnly && BaseUtils.isNullOrZero(usersurvey.featured)) {
				continue;
			} else if (usersurvey.institution == null) {
				continue;
			} else if (usersurvey.institution.id.intValue() != institutionId) {
				continue;
			}
			// Obtain updated survey data from cache
			HHSurvey cachedsurvey = getSurvey(usersurvey.id);
			if (cachedsurvey != null) {
				foundSurveys.add(cachedsurvey);
			}
		}
		return foundSurveys.toArray(new HHSurvey[0]);
	}

	/**
	 * Open review dialog allowing submitting rating from within app
	 */
	public void promptForGooglePlayReview(final BaseActivity context) {
		// The review request runs asynchronously; the flow is launched only on success, and a
		// failed request is dropped without notice.
		final ReviewManager manager = ReviewManagerFactory.create(context);
		Task<ReviewInfo> request = manager.requestReviewFlow();
		request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
			@Override
			public void onComplete(Task<ReviewInfo> task) {
				if (task.isSuccessful()) {
					ReviewInfo reviewInfo = task.getResult();
					manager.launchReviewFlow(context, reviewInfo);
				}
			}
		});
	}

	/**
	 * Returns the cached data at once when present. Otherwise it queues phoneInput and returns
	 * null, and only a caller that finds no request in flight starts one. Every queued input,
	 * including ones queued while the request was running, gets the data through
	 * loadedCountryPhoneInfo.
	 */
	public HHCountriesInfo loadCountryPhoneInfo(HHPhoneNumberInput phoneInput, BaseActivity activity) {
		if (cachedCountriesPhoneInfo != null) {
			return cachedCountriesPhoneInfo;
		}
		if (loadingPhoneInputs == null) {
			loadingPhoneInputs = new ArrayList<>();
		}

		// Attach request to queue of pending events
		loadingPhoneInputs.add(phoneInput);

		// Do not load if already loading
		if (isLoadingCountryInfo) {
			return null;
		}

		// Set flag up, and proceed to load
		isLoadingCountryInfo = true;
		ServiceRequest sr = new ServiceRequest();
		countryPhoneInfoTask = new HHAPITask("countries-phone", sr, activity);
		countryPhoneInfoTask.execute();
		return null;
	}

	/**
	 * Caches the countries data, hands it to each queued input, then empties the queue. Requires
	 * loadingPhoneInputs to be non-null, which holds once loadCountryPhoneInfo has queued an input
	 * since the last reset.
	 */
	public void loadedCountryPhoneInfo(ServiceResponse serviceResponse) {
		cachedCountriesPhoneInfo = serviceResponse.countries;
		for (HHPhoneNumberInput pendingPhoneInput : loadingPhoneInputs) {
			pendingPhoneInput.setCountryInfo(cachedCountriesPhoneInfo);
		}
		loadingPhoneInputs.clear();
	}
}
