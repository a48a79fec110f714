/*
 * Describes one home-screen tile, read from JSON and keyed by type, and builds its Android view on
 * demand. Types listed in menuItemActivities become navigation buttons. Content types build an
 * info box, today/tomorrow/recent/upcoming opportunity lists, featured surveys, a goal chart, a
 * VTO balance or a banner image, mostly from SessionStore data. getView keeps the built view in a
 * transient field and reuses it on later calls, and returns null when the item has nothing to
 * show, including for an unrecognised type. A banner bitmap can arrive after the view exists
 * through setBannerImage, which matches it by an id derived from src.
 */
package us.cytador.models;

import adapters.OpportunityListAdapter;
import adapters.SurveyListAdapter;

import app.data.SessionStore;

import app.util.AppUtils;
import app.util.TimeUtils;
import app.util.DimenUtils;

import tasks.BannerImageLoader;

import com.google.gson.annotations.Expose;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import us.cytador.R;
import us.cytador.activities.AboutActivity;
import us.cytador.activities.AddPastCommitmentActivity;
import us.cytador.activities.CommitmentsActivity;
import us.cytador.activities.DrawerBaseActivity;
import us.cytador.activities.EditVTORequestActivity;
import us.cytador.activities.FindOpportunitiesActivity;
import us.cytador.activities.FormsAndSurveysActivity;
import us.cytador.activities.OpportunityDetailsActivity;
import us.cytador.activities.SettingsProfileActivity;
import us.cytador.activities.StatsOverviewActivity;
import us.cytador.activities.SurveyActivity;
import us.cytador.activities.TeamImpactOverviewActivity;
import us.cytador.views.GoalChartView;

public class InstitutionHomeItem {

    @Expose
    public String type;

    @Expose
    public String icon;

    @Expose
    public String title;

    @Expose
    public String bubble;

    @Expose
    public String header;

    @Expose
    public String content;

    /**
     * Banner image source handed to BannerImageLoader, and also part of the id that matches a
     * loaded bitmap back to this item.
     */
    @Expose
    String src;

    /**
     * Opened with ACTION_VIEW when an info box or banner image is tapped; a null or empty value
     * leaves the view without that listener.
     */
    @Expose
    String link;

    /**
     * When non-zero, a menuUserProfile button is hidden once the profile survey is answered or
     * when no institution is current.
     */
    @Expose
    Integer ifunanswered;

    /**
     * Banner width and height, used both as a size in dp and as an aspect ratio; see the
     * contentBannerImage branch.
     */
    @Expose
    Integer width;

    @Expose
    Integer height;

    /**
     * Built by getView and reused on later calls; being transient, Gson neither reads nor writes
     * it.
     */
    private transient LinearLayout view;

    /**
     * Holds a loaded banner until a view exists to show it in, so a banner built later can use it
     * without starting another load.
     */
    private transient Bitmap bannerBitmap = null;

    /**
     * For example, src "banner.png" gives "homeItemBanner-banner.png".
     */
    private String bannerImageId() {
        return "homeItemBanner-" + src;
    }

    /**
     * Does nothing until both the view and the bitmap exist; clearAnimation stops any running
     * animation on the image before the bitmap replaces it.
     */
    private void setBannerImage() {
        if (view != null && bannerBitmap != null) {
            ImageView iv = (ImageView) view.findViewById(R.id.contentview_imageview_banner);
            iv.clearAnimation();
            iv.setImageBitmap(bannerBitmap);
        }
    }

    /**
     * A bitmap whose id does not match this item's is ignored, so a result meant for another
     * banner cannot land here. If the view is not built yet, the bitmap is only stored and getView
     * applies it later.
     */
    public void setBannerImage(Bitmap bm, String imageId) {
        if (imageId.equals(bannerImageId())) {
            bannerBitmap = bm;
            setBannerImage();
        }
    }


    /**
     * Maps each menu type to the activity its button opens; being a key here is also what makes an
     * item a menu item. menuFindOpps and menuOngoingOpps both open FindOpportunitiesActivity and
     * differ only by an extra added on tap.
     */
    private static final HashMap<String, Class<? extends DrawerBaseActivity>> menuItemActivities = new HashMap<String, Class<? extends DrawerBaseActivity>>();
    static {
        menuItemActivities.put("menuFindOpps", FindOpportunitiesActivity.class);
        menuItemActivities.put("menuMyCommits", CommitmentsActivity.class);
        menuItemActivities.put("menuOngoingOpps", FindOpportunitiesActivity.class);
        menuItemActivities.put("menuSurveys", FormsAndSurveysActivity.class);
        menuItemActivities.put("menuPersonalStats", StatsOverviewActivity.class);
        menuItemActivities.put("menuTeamImpacts", TeamImpactOverviewActivity.class);
        menuItemActivities.put("menuAddPastCommit", AddPastCommitmentActivity.class);
        menuItemActivities.put("menuRequestVTO", EditVTORequestActivity.class);
        menuItemActivities.put("menuAbout", AboutActivity.class);
        menuItemActivities.put("menuUserProfile", SettingsProfileActivity.class);
    }

    /**
     * Maps icon names to drawables; an unknown name leaves the button's image as inflated.
     */
    private static final HashMap<String, Integer> materialIconMapping = new HashMap<String, Integer>();
    static {
        materialIconMapping.put("thumb_up", R.drawable.ic_thumb_up_black_48px);
        materialIconMapping.put("location_on", R.drawable.ic_location_on_black_48px);
        materialIconMapping.put("stars", R.drawable.ic_stars_black_48px);
        materialIconMapping.put("view_list", R.drawable.ic_view_list_black_48px);
        materialIconMapping.put("add", R.drawable.ic_add_black_48px);
        materialIconMapping.put("info", R.drawable.ic_info_outline_black_48px);
        materialIconMapping.put("assignment", R.drawable.ic_assignment_black_48px);
        materialIconMapping.put("assignment_ind", R.drawable.ic_assignment_ind_black_48px);
    }

    /**
     * Sets only the type; every other field stays null until assigned.
     */
    public InstitutionHomeItem(String t) {
        type = t;
    }

    /**
     * Fallback tiles for a user with no active institution: two menu buttons followed by one info
     * box with fixed English text.
     */
    public static InstitutionHomeItem[] homeItemsForNoInstitution() {
        InstitutionHomeItem[] homeItems = new InstitutionHomeItem[3];

        homeItems[0] = new InstitutionHomeItem("menuMyCommits");
        homeItems[0].icon = "location_on";
        homeItems[0].title = "My Commitments";

        homeItems[1] = new InstitutionHomeItem("menuPersonalStats");
        homeItems[1].icon = "stars";
        homeItems[1].title = "View Stats & Goals";

        homeItems[2] = new InstitutionHomeItem("contentInfoBox");
        homeItems[2].header = "Currently inactive in all participating organizations";
        homeItems[2].title = "Thank you for using Civic Circle";
        homeItems[2].content = "Your Civic Circle account is not actively associated with any organizations using this application. You may still view your commitment history and personal stats.\n\nIf you currently participate with an organization that could benefit from Civic Circle, please let us know by emailing info@civiccircle.example.";

        return homeItems;
    }

    /**
     * Fills one titled list section and returns 1 if it is shown or 0 if it is hidden, so callers
     * can add up how many sections are visible. Opportunity rows come first, then commitment rows.
     * Each row gets a 1dp top margin that separates it from the one above and opens
     * OpportunityDetailsActivity when tapped.
     */
    private int inflateSection(final DrawerBaseActivity activity, final View view, int headerId, int sectionId,
                                ArrayList<Opportunity> opps, ArrayList<Commitment> commits) {
        ViewGroup layout = (ViewGroup) view.findViewById(sectionId);
        TextView sectionHeader = (TextView) view.findViewById(headerId);

        boolean hasOpps = opps!=null && opps.size() > 0;
        boolean hasCommits = commits!=null && commits.size() > 0;

        // With no rows, the header and section are hidden and the old rows are left in place.
        if (hasOpps || hasCommits) {
            sectionHeader.setVisibility(View.VISIBLE);
            sectionHeader.setTextColor(SessionStore.instance.getContrastColor(activity));
            layout.setVisibility(View.VISIBLE);
        } else {
            sectionHeader.setVisibility(View.GONE);
            layout.setVisibility(View.GONE);
            return 0;
        }

        // Old rows are removed first because the same cached view is refilled on every getView
        // call.
        layout.removeAllViews();
        int borderWidth = DimenUtils.dpToPx(1, activity);
        final LayoutInflater inflater = activity.getLayoutInflater();
        if (hasOpps) {
            for(final Opportunity opp : opps) {
                View v = inflater.inflate(R.layout.list_item_opportunity, layout, false);
                layout.addView(v);
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) v.getLayoutParams();
                lp.setMargins(0, borderWidth, 0, 0);
                v.setLayoutParams(lp);

                final String oppid = opp.id;
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(activity, OpportunityDetailsActivity.class);
                        intent.putExtra("opportunityid", oppid);
                        activity.startActivityAnimated(intent, false);
                    }
                });
                // Passes a commitment to the row only when exactly one timeslot carries a
                // non-rejected commitment. For example, non-rejected commitments on slots A and B
                // reset defCommit to null, while A plus a rejected one on B keeps A's.
                Timeslot[] timeslots = opp.getTimeslots();
                Commitment defCommit = null;
                for(Timeslot ts : timeslots) {
                    Commitment c = ts.getCommitment();
                    if(c!=null && !c.attendance.equals("rejected")){
                        if(defCommit==null)
                            defCommit = c;
                        else{
                            defCommit=null;
                            break;
                        }
                    }
                }
                OpportunityListAdapter.bindOpportunityRow(v, opp, timeslots, defCommit, activity, false);
            }
        }
        if (hasCommits) {
            for(final Commitment comm : commits) {
                View v = inflater.inflate(R.layout.list_item_opportunity, layout, false);
                layout.addView(v);
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) v.getLayoutParams();
                lp.setMargins(0, borderWidth, 0, 0);
                v.setLayoutParams(lp);

                final String oppid = comm.opportunityid;
                final Integer commitid = comm.id;
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(activity, OpportunityDetailsActivity.class);
                        intent.putExtra("opportunityid", oppid);
                        intent.putExtra("commitmentid", commitid);
                        activity.startActivityAnimated(intent, false);
                    }
                });
                // A commitment row shows only its own timeslot, passes the commitment itself, and
                // sets the last flag to true, unlike opportunity rows.
                Timeslot[] timeslots = { comm.getTimeslot() };
                OpportunityListAdapter.bindOpportunityRow(v, comm.getOpportunity(), timeslots, comm, activity, true);
            }
        }
        return 1;
    }

    private boolean isMenuItem() {
        return menuItemActivities.get(type) != null;
    }

    /**
     * A null view or empty link leaves the view untouched, including any listener it already has.
     */
    private void setHomeItemViewClickable(final DrawerBaseActivity activity, View v, final String link) {
        if (v != null && !AppUtils.isNullOrEmpty(link)) {
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                    activity.startActivityAnimated(intent, false);
                }
            });
        }
    }

    /**
     * Returns this item's view, built or refreshed according to type; null means the item should
     * not be shown now.
     */
    public LinearLayout getView(final DrawerBaseActivity activity, LinearLayout listView) {
        if (isMenuItem()) {
            // Menu buttons are inflated once, but their icon, title, bubble and listener are set
            // again on every call.
            if (view == null) {
                view = (LinearLayout)LayoutInflater.from(activity).inflate(R.layout.home_nav_button, listView, false);
            }
            // visibility filters
            if (type.equals("menuUserProfile") && !AppUtils.isZero(ifunanswered)) {
                // Hidden when there is no current institution or the profile survey has already
                // been answered.
                Institution i = SessionStore.instance.getCurrentInstitution(activity);
                if ((i == null) || (i.isProfileSurveyResponded())) return null;
            }
            // fill in data
            if (icon!=null && !icon.equals("")) {
                Integer iconRes = materialIconMapping.get(icon);
                if (iconRes != null) {
                    ImageView iv = (ImageView) view.findViewById(R.id.imageview_menu_button_image);
                    iv.setImageResource(iconRes);
                }
            }
            ((TextView)view.findViewById(R.id.textview_menu_button_title)).setText(title);
            view.setBackground(SessionStore.instance.getIconDrawable(activity));

            // fill in bubble contents, and set visibility
            String bubbleVal = this.bubble;
            // For menuMyCommits, the bubble text goes through SessionStore's upcoming label. For
            // menuSurveys, it shows the survey count, and a count of 0 gives an empty string,
            // which hides the bubble.
            if (type.equals("menuMyCommits")) {
                bubbleVal = SessionStore.instance.getUpcomingLabel(this.bubble);
            } else if (type.equals("menuSurveys")) {
                int count = SessionStore.instance.getSurveyCount();
                bubbleVal = (count > 0) ? String.valueOf(count) : "";
            }
            TextView bubble = (TextView) view.findViewById(R.id.textview_menu_button_bubble);
            if (AppUtils.isNullOrEmpty(bubbleVal)) {
                bubble.setVisibility(View.GONE);
            } else {
                bubble.setText(bubbleVal);
                bubble.setVisibility(View.VISIBLE);
            }
            // set button click listener
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The activity is looked up again from type at tap time.
                    Class<? extends DrawerBaseActivity> activityClass = menuItemActivities.get(type);
                    if (activityClass != null) {
                        Intent intent = new Intent(activity, activityClass);
                        if (type.equals("menuOngoingOpps")) {
                            intent.putExtra(FindOpportunitiesActivity.SHOW_ONGOING_EXTRA, true);
                        } else if (type.equals("menuUserProfile")) {
                            Institution i = SessionStore.instance.getCurrentInstitution(activity);
                            // The profile screen needs a non-zero institution id; without one the
                            // tap does nothing.
                            if (i == null || AppUtils.isZero(i.id)) return;
                            intent.putExtra("institutionid", i.id);
                        }
                        activity.startActivityAnimated(intent, false);
                    }
                }
            });
        } else if (type.equals("contentInfoBox")) {
            // Info boxes do not change, so a built one is returned as is on later calls.
            if (view != null) {
                return view;
            }
            view = (LinearLayout)LayoutInflater.from(activity).inflate(R.layout.home_content_box, listView, false);
            boolean hasContent = false;

            // fill in data
            TextView header = (TextView) view.findViewById(R.id.contentview_textview_infobox_header);
            if (AppUtils.isNullOrEmpty(this.header)) {
                header.setVisibility(View.GONE);
            } else {
                header.setText(this.header);
                header.setVisibility(View.VISIBLE);
                hasContent = true;
            }
            TextView title = (TextView) view.findViewById(R.id.contentview_textview_infobox_title);
            if (AppUtils.isNullOrEmpty(this.title)) {
                title.setVisibility(View.GONE);
            } else {
                title.setText(this.title);
                title.setVisibility(View.VISIBLE);
                hasContent = true;
            }
            TextView content = (TextView) view.findViewById(R.id.contentview_textview_infobox_content);
            if (AppUtils.isNullOrEmpty(this.content)) {
                content.setVisibility(View.GONE);
            } else {
                content.setText(this.content);
                content.setVisibility(View.VISIBLE);
                // space the content below a visible header or title
                if (hasContent) content.setPadding(0, DimenUtils.dpToPx(8, activity), 0, 0);
                hasContent = true;
            }

            setHomeItemViewClickable(activity, view, link);
            // An info box with no header, title or content is not shown, nor cached for later calls.
            if (!hasContent) {
                view = null;
                return null;
            }

        } else if (type.equals("contentUpcomingRecent")) {
            // The list layout is cached, but all four sections are rebuilt on each call from
            // current SessionStore data.
            if (view == null) {
                view = (LinearLayout)LayoutInflater.from(activity).inflate(R.layout.home_content_opps_list, listView, false);
            }
            boolean hasContent = false;
            // A 10dp gap goes above a section header only when an earlier section is visible (sectionsShown
            // above 0).
            int padding = DimenUtils.dpToPx(10, activity);

            // Calendar.getInstance gives the current time in the default time zone; adding one
            // DAY_OF_YEAR rolls over month and year ends.
            Calendar day = Calendar.getInstance();
            ArrayList<Opportunity> todayopps = SessionStore.instance.getOpportunitiesOn(day);
            int sectionsShown = inflateSection(activity, view, R.id.textview_home_opps_today, R.id.linearlayout_home_opps_today, todayopps, null);
            hasContent = hasContent || (sectionsShown > 0);
            // From here on, day holds tomorrow's date.
            day.add(Calendar.DAY_OF_YEAR, 1);
            if (sectionsShown > 0)
                view.findViewById(R.id.textview_home_opps_tomorrow).setPadding(0, padding, 0, 0);

            ArrayList<Opportunity> tomorrowopps = SessionStore.instance.getOpportunitiesOn(day);
            sectionsShown += inflateSection(activity, view, R.id.textview_home_opps_tomorrow, R.id.linearlayout_home_opps_tomorrow, tomorrowopps, null);
            hasContent = hasContent || (sectionsShown > 0);
            // Past commitments whose opportunity is already in today's list are dropped so that it
            // is not listed twice. For example, with today's opportunity ids 5 and 7, a commitment
            // for opportunity 7 is removed.
            ArrayList<Commitment> commitments = SessionStore.instance.getPastCommitments();
            if (commitments.size() > 0 && todayopps.size() > 0) {
                HashMap<String, Boolean> todayopportunityids = new HashMap<String, Boolean>();
                for(Opportunity o : todayopps) todayopportunityids.put(o.id, true);
                ArrayList<Commitment> listedToday = new ArrayList<Commitment>();
                for (Commitment c : commitments) {
                    Boolean b = todayopportunityids.get(c.opportunityid);
                    if (b!=null && b) listedToday.add(c);
                }
                commitments.removeAll(listedToday);
            }
            if (sectionsShown > 0)
                view.findViewById(R.id.textview_home_opps_recent).setPadding(0, padding, 0, 0);

            int linkTextColor = SessionStore.instance.getContrastColor(activity);

            sectionsShown += inflateSection(activity, view, R.id.textview_home_opps_recent, R.id.linearlayout_home_opps_recent, null, commitments);
            hasContent = hasContent || (sectionsShown > 0);
            final TextView recentLink = (TextView) view.findViewById(R.id.textview_home_opps_recent_link);
            // Each see-all link is shown only when its section has rows, and uses the same
            // contrast color as the section headers.
            recentLink.setVisibility((commitments.size() > 0) ? View.VISIBLE : View.GONE);
            recentLink.setTextColor(linkTextColor);
            recentLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, CommitmentsActivity.class);
                    intent.putExtra(CommitmentsActivity.SHOW_PAST_EXTRA, true);
                    activity.startActivityAnimated(intent, false);
                }
            });
            // getUpcomingOpportunities receives today's and tomorrow's opportunities together.
            ArrayList<Opportunity> shownopps = new ArrayList<Opportunity>(todayopps);
            shownopps.addAll(tomorrowopps);
            if (sectionsShown > 0)
                view.findViewById(R.id.textview_home_opps_upcoming).setPadding(0, padding, 0,  0);
            ArrayList<Opportunity> upcomingopps = SessionStore.instance.getUpcomingOpportunities(shownopps);
            sectionsShown += inflateSection(activity, view, R.id.textview_home_opps_upcoming, R.id.linearlayout_home_opps_upcoming, upcomingopps, null);
            hasContent = hasContent || (sectionsShown > 0);
            final TextView upcomingLink = (TextView) view.findViewById(R.id.textview_home_opps_upcoming_link);
            upcomingLink.setVisibility((upcomingopps.size() > 0) ? View.VISIBLE : View.GONE);
            upcomingLink.setTextColor(linkTextColor);
            upcomingLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, FindOpportunitiesActivity.class);
                    activity.startActivityAnimated(intent, false);
                }
            });
            // If none of the four sections had rows, the whole item is hidden.
            if (!hasContent) return null;

        } else if (type.equals("contentFeaturedSurveys")) {
            // The item is skipped when there is no current institution or the institution has no
            // featured surveys.
            Institution institution = SessionStore.instance.getCurrentInstitution(activity);
            if (institution == null) return null;
            final HHSurvey[] featured = SessionStore.instance.getFeaturedSurveysForInstitution(institution.id);
            if (featured.length <= 0) return null;

            // Each featured survey becomes a fresh response item that carries only the survey id.
            HHSurveyResponseItem[] items = new HHSurveyResponseItem[featured.length];
            for(int i=0;i<featured.length;i++) {
                items[i] = new HHSurveyResponseItem();
                items[i].survey = featured[i].id;
            }

            // The adapter is created on the first build; later calls replace its items and request
            // a new layout.
            if (view == null) {
                view = (LinearLayout)LayoutInflater.from(activity).inflate(R.layout.home_content_surveys, listView, false);
                final ListView lv = (ListView) view.findViewById(R.id.contentview_listview_surveys);

                SurveyListAdapter la = new SurveyListAdapter(activity, R.layout.list_item_survey, items);
                lv.setAdapter(la);

                // set button click listener
                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                        // The item is read back from the adapter at tap time, so it reflects the
                        // latest setItems; a zero survey id opens nothing.
                        HHSurveyResponseItem item = ((SurveyListAdapter)lv.getAdapter()).getItem(position);
                        if (item != null && !AppUtils.isZero(item.survey)) {
                            Intent intent = new Intent(activity, SurveyActivity.class);
                            intent.putExtra("surveyid", item.survey);
                            activity.startActivityAnimated(intent, false);
                        }
                    }
                });
            } else {
                ListView lv = (ListView)view.findViewById(R.id.contentview_listview_surveys);
                ((SurveyListAdapter)lv.getAdapter()).setItems(items);
                lv.requestLayout();
            }

            TextView subhead = (TextView) view.findViewById(R.id.contentview_textview_surveys_header);
            // The surveys subheading shows header in the contrast color and is hidden when header
            // is empty.
            if (AppUtils.isNullOrEmpty(this.header)) {
                subhead.setVisibility(View.GONE);
            } else {
                subhead.setText(this.header);
                subhead.setVisibility(View.VISIBLE);
                subhead.setTextColor(SessionStore.instance.getContrastColor(activity));
            }

        } else if (type.equals("contentFeaturedGoals")) {
            // The chart is redrawn only when it is newly created or when SessionStore reports
            // goals loaded. The flag is then cleared, so one load causes one redraw.
            boolean updateState = SessionStore.instance.areGoalsLoaded();
            if (view == null) {
                view = new GoalChartView(activity);
                updateState = true;
            } else {
                ((GoalChartView) view).activity = activity;
            }
            if (updateState) {
                Institution i = SessionStore.instance.getCurrentInstitution(activity);
                ArrayList goals = SessionStore.instance.getGoalsForInstitution(i);
                // With no goals the chart stays in place but is hidden.
                if (goals.size() > 0) {
                    ((GoalChartView) view).renderGoals(goals, this.header);
                    view.setVisibility(View.VISIBLE);
                } else {
                    view.setVisibility(View.GONE);
                }
                SessionStore.instance.clearGoalsLoaded();
            }
        } else if (type.equals("contentVTOBalance")) {
            // Returns null when the current institution has no VTO balance. Otherwise it fills the
            // title from the "homebalance" string and the balance through TimeUtils.formatBalance,
            // both in the contrast color.
            if (view == null) {
                view = (LinearLayout)LayoutInflater.from(activity).inflate(R.layout.home_content_vto, listView, false);
            }
            Institution i = SessionStore.instance.getCurrentInstitution(activity);
            if (i == null || !i.isVTOEnabled()) return null;

            TextView title = (TextView)view.findViewById(R.id.contentview_textview_vto_title);
            TextView balance = (TextView)view.findViewById(R.id.contentview_textview_vto_balance);
            int contrastColor = SessionStore.instance.getContrastColor(activity);
            title.setTextColor(contrastColor);
            title.setText(i.getVTOString("homebalance"));
            balance.setTextColor(contrastColor);
            balance.setText(TimeUtils.formatBalance(i.vto.available));

        } else if (type.equals("contentBannerImage")) {
            // A banner is built only once; later calls return it as is.
            if (view != null) {
                return view;
            }
            view = (LinearLayout)LayoutInflater.from(activity).inflate(R.layout.home_content_banner, listView, false);

            // determine size
            DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
            float widthFloat = Math.min(displayMetrics.widthPixels / displayMetrics.density, width);
            float heightFloat = widthFloat / ((float)width) * height;

            ImageView iv = (ImageView)view.findViewById(R.id.contentview_imageview_banner);
            iv.getLayoutParams().width = DimenUtils.dpToPx((int)Math.floor(widthFloat), activity);
            iv.getLayoutParams().height = DimenUtils.dpToPx((int)Math.floor(heightFloat), activity);
            iv.requestLayout();
            // A bitmap already held is shown at once; otherwise BannerImageLoader is started with
            // this item's id and src.
            if (bannerBitmap != null) {
                setBannerImage();
            } else if (!AppUtils.isNullOrEmpty(src)) {
                BannerImageLoader bl = new BannerImageLoader(bannerImageId(), activity);
                bl.execute(src);
            }
            // Only the image, not the whole banner layout, gets the link listener.
            setHomeItemViewClickable(activity, iv, link);

        }
        return view;
    }

    /**
     * Menu buttons get a margin of 2 and content items 10, so buttons sit closer together.
     */
    public int marginTop() {
        return (isMenuItem()) ? 2 : 10;
    }

    public int marginBottom() {
        return (isMenuItem()) ? 2 : 10;
    }
}
