/*
 * Binds string IDs to list rows. Each ID is looked up in SessionStore as a timeslot (mode 2), as a
 * numeric commitment ID (mode 3), or otherwise as an opportunity, and the resolved opportunity,
 * timeslots and commitment go to the static bindOpportunityRow. That method styles the row for a
 * cover-photo or plain layout and stops early for ongoing opportunities. Otherwise it picks the
 * timeslot and commitment that set the date, time and status bar. The Filter from getFilter builds
 * a subset of allItems, using the search text and the filters map, and stores it in visibleItems,
 * which getCount, getItem and getView read. Rows are recycled, so bindOpportunityRow resets many
 * views before deciding what to show.
 */
package adapters;

import app.util.DimenUtils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import app.data.SessionStore;
import app.util.AppUtils;
import app.util.FontHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import us.cytador.R;
import us.cytador.models.Commitment;
import us.cytador.models.Opportunity;
import us.cytador.models.Timeslot;

/**
 * Bind data from an opportunity array to a {@code ListView} whenever an opportunity
 * list is required.
 *
 */
public class OpportunityListAdapter extends ArrayAdapter implements Filterable {

    /**
     * Cast to Activity in getView to get a LayoutInflater, so the adapter must be built with an
     * Activity context.
     */
    private final Context context;
    /**
     * Layout inflated by getView when no recycled row is passed in.
     */
    private final int itemLayoutRes;

    /**
     * Handed as-is to Opportunity.matchesFilters, and only in opportunity mode; when it is null or
     * empty and the search text is empty, filtering returns every item.
     */
    HashMap filters;

    // mode of 2 indicates that we are listing through timeslots
    // mode of 3 indicates that we are listing through commitments
    // any other mode indicates that we are listing through opportunities
    private final int mode;

    /**
     * IDs currently shown; the Filter's publishResults and replaceItems overwrite this array.
     */
    public String[] visibleItems;
    /**
     * Unfiltered IDs that every filter pass starts from; it is the caller's own array, while
     * visibleItems starts as a clone of it.
     */
    private String[] allItems;

    /**
     * Passed to bindOpportunityRow by getView; when true the pin icon stays hidden even for pinned
     * opportunities.
     */
    public boolean hidePinned = false;

    /**
     * The array also goes to ArrayAdapter, but getCount, getItem and getView here read
     * visibleItems instead.
     */
    public OpportunityListAdapter(final Context p_context, final int p_itemLayoutRes,
                                  final int p_mode,
                                  final String[] p_items) {
        super(p_context, p_itemLayoutRes, p_items);
        itemLayoutRes = p_itemLayoutRes;
        context = p_context;
        mode = p_mode;
        visibleItems = p_items.clone();
        allItems = p_items;
    }

    /*
     * Match the color of the category icon and apply the color filter.
     */
    private static void tintCategoryIcon(View row, final Opportunity p_opportunity) {
        // category
        final ImageView imgCategoryIcon = (ImageView) row.findViewById(R.id.categoryIcon);
        // Hidden first so that a recycled row does not keep a visible icon when this category has
        // no color.
        imgCategoryIcon.setVisibility(View.GONE);
        // A null color leaves the icon hidden.
        final Integer colorCategoryIcon = p_opportunity.category.getColor();
        if (colorCategoryIcon != null) {
            // mutate() gives this ImageView its own drawable state, so the MULTIPLY tint does not
            // spread to other views that share the same icon resource.
            imgCategoryIcon.getDrawable().mutate().setColorFilter(colorCategoryIcon, PorterDuff.Mode.MULTIPLY);
            imgCategoryIcon.setVisibility(View.VISIBLE);
        }
    }

    /*
     * Apply the cause and the title for a particular opportunity.
     */
    private static void bindTitles(View row, final Opportunity p_opportunity) {
        //TITLE
        final String title = p_opportunity.getOpportunitytitle();
        // setTextIfPresent skips the call when the layout lacks this TextView.
        setTextIfPresent(title, (TextView) row.findViewById(R.id.tvOpportunityTitle));

        // cause
        final String cause = p_opportunity.getCausename();
        // Compared ignoring case, so a cause "Food Bank" with title "food bank" shows the category
        // name in the cause line instead of repeating the title.
        if (cause.equalsIgnoreCase(title)) {
            // if the cause and the title are the same, we want to set the cause
            // to be the name of the category
            setTextIfPresent(p_opportunity.category.name, (TextView) row.findViewById(R.id.tvCause));
        } else {
            // The usual case: the cause name appears above the title.
            setTextIfPresent(cause, (TextView) row.findViewById(R.id.tvCause));
        }
    }

    /*
     * Bind the opportunity data to the row
     */
    public static void bindOpportunityRow(View row, final Opportunity p_opportunity,
                                          final Timeslot[] p_timeslots,
                                          final Commitment p_commitment,
                                          final Context p_context,
                                          final boolean p_hidePinned) {
        // Title and category icon are bound the same way for every row, ongoing or not, before any
        // layout branch.
        bindTitles(row, p_opportunity);
        tintCategoryIcon(row, p_opportunity);

        // All views are looked up once here and restyled in both photo branches, because a
        // recycled row may last have been bound the other way.
        final ImageView imgPhoto = (ImageView) row.findViewById(R.id.imgPhoto);
        final ImageView gradient = (ImageView) row.findViewById(R.id.imgPhotoGradient);
        final TextView tvDOW = (TextView) row.findViewById(R.id.calWeekday);
        final TextView tvMonth = (TextView) row.findViewById(R.id.calMonth);
        final TextView tvDay = (TextView) row.findViewById(R.id.calDay);
        final TextView tvTime = (TextView) row.findViewById(R.id.tvOpportunityDate);
        final TextView tvCause = (TextView) row.findViewById(R.id.tvCause);
        final TextView tvTitle = (TextView) row.findViewById(R.id.tvOpportunityTitle);
        final TextView tvVOLSlots = (TextView) row.findViewById(R.id.tvVolunteers);
        final ImageView imgVolunteers = (ImageView) row.findViewById(R.id.imgVolunteers);
        final ImageView imgStatus = (ImageView) row.findViewById(R.id.imgStatus);

        // hasPhoto picks the overlay style and row height; isOngoing picks the shorter heights and
        // the early return further down.
        final boolean hasPhoto = p_opportunity.hasCoverPhoto();
        final boolean isOngoing = p_opportunity.isOngoing();

        // The snippet is cleared and hidden on every bind and shown again only in the photo branch
        // below, when the listing has one.
        final TextView tvSnippet = ((TextView) row.findViewById(R.id.tvSnippet));
        tvSnippet.setText("");
        tvSnippet.setMaxLines(0);
        tvSnippet.setVisibility(View.GONE);

        final View infoBox = row.findViewById(R.id.layoutInfo);
        ViewGroup.LayoutParams infoBoxParams = infoBox.getLayoutParams();
        // The info box is 55dp for ongoing rows, which have no date or time line, and 72dp
        // otherwise. The plain-row heights below are these plus 20dp.
        infoBoxParams.height = DimenUtils.dpToPx((isOngoing ? 55 : 72), p_context);

        // With a cover photo the row is a fixed 195dp and the text sits on the photo with a dark
        // gradient behind it.
        if (hasPhoto) {
            // set the photo on top of the info box
            row.getLayoutParams().height = DimenUtils.dpToPx(195, p_context);
            // Clearing the recycled ImageView first cancels any Glide load still pending for an
            // earlier row, so that photo cannot land in this one.
            Glide.with(p_context).clear(imgPhoto);
            imgPhoto.setVisibility(View.VISIBLE);
            Glide.with(p_context).load(p_opportunity.listing.photo.url).centerCrop().into(imgPhoto);

            // set the gradient on top of the photo
            final ShapeDrawable.ShaderFactory shaderFactory = new ShapeDrawable.ShaderFactory() {
                // Called when the drawable is sized. The gradient ignores width and height and
                // uses the row's layout height instead.
                @Override
                public Shader resize(int width, int height) {
                    // From fully transparent at the top to mostly opaque black at the bottom, so
                    // the text at the bottom stays readable over the photo.
                    int[] colors = new int[]{
                            0x00000000,
                            Color.parseColor("#33000000"),
                            Color.parseColor("#99000000"),
                            Color.parseColor("#BF000000")
                    };

                    // Color stops at 0%, 40%, 65% and 100% of the gradient's length, matching the
                    // four colors in order.
                    float[] positions = new float[]{
                            0f,
                            0.4f,
                            0.65f,
                            1f
                    };

                    // Runs from y=0 to the row height with x fixed at 0, so the gradient is
                    // vertical. For a 195dp row at 2x density it spans 390px, and CLAMP holds the
                    // end color beyond that.
                    return new LinearGradient(0, 0, 0, row.getLayoutParams().height, colors, positions, Shader.TileMode.CLAMP);
                }
            };

            // A PaintDrawable with a RectShape fills the whole gradient view and calls the shader
            // factory whenever its size changes.
            final PaintDrawable p = new PaintDrawable();
            p.setShape(new RectShape());
            p.setShaderFactory(shaderFactory);
            gradient.setBackground(p);
            gradient.setVisibility(View.VISIBLE);

            //update styling of text fields
            int primary = p_context.getResources().getColor(R.color.timeslot_scheduled);
            // Text over the photo gets shadows and light colors; the plain branch clears these
            // shadows again.
            tvDOW.setShadowLayer(2.0f, 0.0f, 0.0f, Color.BLACK);
            tvDOW.setTextColor(primary);
            tvMonth.setBackgroundColor(primary);
            tvMonth.setTextColor(p_context.getResources().getColor(R.color.dark_gray));
            tvDay.setBackground(p_context.getResources().getDrawable(R.drawable.calendar_bubble_alt));
            tvDay.setTextColor(primary);

            // White icons and counts stand out against the darkened bottom of the photo.
            tvVOLSlots.setTextColor(Color.WHITE);
            imgVolunteers.setColorFilter(Color.WHITE);
            imgStatus.setColorFilter(Color.WHITE);

            // Shadow radii grow from 2 for the time to 3 for the cause and 4 for the title, so
            // larger text gets a wider shadow.
            tvTime.setTextColor(Color.WHITE);
            tvTime.setShadowLayer(2.0f, 0.0f, 0.0f, Color.BLACK);
            tvCause.setTextColor(p_context.getResources().getColor(R.color.light_category));
            tvCause.setShadowLayer(3.0f, 0.0f, 0.0f, Color.BLACK);
            tvTitle.setTextColor(Color.WHITE);
            tvTitle.setShadowLayer(4.0f, 0.0f, 0.0f, Color.BLACK);


            //set opportunity listing snippet
            if (!AppUtils.isNullOrEmpty(p_opportunity.listing.snippet)) {
                // Up to two lines of snippet; the row stays 195dp, so the snippet shares that
                // space with the info box.
                tvSnippet.setText(p_opportunity.listing.snippet);
                tvSnippet.setMaxLines(2);
                tvSnippet.setVisibility(View.VISIBLE);
            }
        } else {
            // Plain rows are 75dp when ongoing and 92dp otherwise, 20dp taller than the 55dp or
            // 72dp info box.
            if (isOngoing) {
                row.getLayoutParams().height = DimenUtils.dpToPx(75, p_context);
            } else {
                row.getLayoutParams().height = DimenUtils.dpToPx(92, p_context);
            }

            // Both photo layers are hidden so that the photo and gradient of an earlier binding do
            // not show through.
            imgPhoto.setVisibility(View.GONE);
            gradient.setVisibility(View.GONE);

            // Uses the not-scheduled color, where the photo branch uses the scheduled color, along
            // with the plain calendar bubble.
            int primary = p_context.getResources().getColor(R.color.timeslot_not_scheduled);

            tvDOW.setTextColor(primary);
            // Removes the shadow that a photo binding may have set on this recycled view.
            tvDOW.getPaint().clearShadowLayer();
            tvMonth.setBackgroundColor(primary);
            tvMonth.setTextColor(Color.WHITE);
            tvDay.setBackground(p_context.getResources().getDrawable(R.drawable.calendar_bubble));
            tvDay.setTextColor(primary);

            // All secondary text and icons use dark gray on the plain background.
            int darkGray = p_context.getResources().getColor(R.color.dark_gray);
            tvVOLSlots.setTextColor(darkGray);
            imgVolunteers.setColorFilter(darkGray);
            imgStatus.setColorFilter(darkGray);

            tvTime.setTextColor(darkGray);
            // Each shadow set in the photo branch is cleared here, one per TextView.
            tvTime.getPaint().clearShadowLayer();
            tvCause.setTextColor(p_context.getResources().getColor(R.color.dark_category));
            tvCause.getPaint().clearShadowLayer();
            tvTitle.setTextColor(darkGray);
            tvTitle.getPaint().clearShadowLayer();
        }

        // Handle Pinned Icon state (visible or not) & margin, etc
        ImageView imgPinned = (ImageView) row.findViewById(R.id.imgPinned);
        // The pin shows only when the adapter does not hide pins and the opportunity is pinned to
        // the top.
        if (!p_hidePinned && p_opportunity.isPinnedToTop()) {
            imgPinned.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams imgPinnedParams = imgPinned.getLayoutParams();
            // 24dp square over a photo, 16dp on a plain row. The margins are 14dp top and 3dp left
            // only for a plain ongoing row, and 4dp each otherwise. The casts below require the
            // parent layout to give MarginLayoutParams.
            imgPinnedParams.width = imgPinnedParams.height = DimenUtils.dpToPx((hasPhoto ? 24 : 16), p_context);
            ((ViewGroup.MarginLayoutParams) imgPinnedParams).topMargin = DimenUtils.dpToPx((!hasPhoto && isOngoing ? 14 : 4), p_context);
            ((ViewGroup.MarginLayoutParams) imgPinnedParams).leftMargin = DimenUtils.dpToPx((!hasPhoto && isOngoing ? 3 : 4), p_context);
            // Setting the params again makes the view pick up the changed size and margins.
            imgPinned.setLayoutParams(imgPinnedParams);
        } else {
            // Hidden so that a recycled row does not keep a pin from an earlier binding.
            imgPinned.setVisibility(View.GONE);
        }

        // Cause and title are uppercased and bolded for every row; the calendar and status text
        // get the same treatment at the end.
        FontHelper.uppercaseText(row.findViewById(R.id.tvCause));
        tvCause.setTypeface(tvCause.getTypeface(), Typeface.BOLD);
        tvTitle.setTypeface(tvTitle.getTypeface(), Typeface.BOLD);

        // layout to hold all of the dates
        final LinearLayout datesLayout = (LinearLayout) row.findViewById(R.id.layoutDates);

        // The volunteer count, status bar and check icon all start hidden, and the generic status
        // icon starts visible. The code below shows only what the chosen mode needs.
        final View volunteersLayout = row.findViewById(R.id.layoutVolunteersAndWaitlist);
        volunteersLayout.setVisibility(View.GONE);
        imgStatus.setVisibility(View.VISIBLE);

        final LinearLayout statusLayout = (LinearLayout) row.findViewById(R.id.opportunityStatusLayout);
        statusLayout.setVisibility(View.GONE);

        final ImageView imgStatusCheck = (ImageView) row.findViewById(R.id.imgStatusCheck);
        imgStatusCheck.setVisibility(View.GONE);

        // if the experience is ongoing, we want to hide the day fields
        if (isOngoing) {
            // An ongoing row shows no dates, time, status or volunteer count. Returning here also
            // keeps p_timeslots from being read, which getView passes as null for ongoing
            // opportunities.
            datesLayout.setVisibility(View.GONE);
            tvTime.setVisibility(View.GONE);
            return;
        } else {
            datesLayout.setVisibility(View.VISIBLE);
            tvTime.setVisibility(View.VISIBLE);
        }

        // First let's identify the timeslot and commitment that we want to use for
        // determining the date and time we want to display.
        Calendar timeslotStartCal;
        // Start and end come from a commitment when one is chosen, and from the timeslots
        // otherwise.
        Calendar timeslotEndCal;
        Timeslot chosenTimeslot = null;
        Commitment chosenCommitment = null;
        // Sums numvolunteers over the timeslots looked at: only the first one in the commitment
        // branch, all of them otherwise.
        int volunteerCount = 0;
        int user_commitment_count = 0; // how many commitments we have by the user
        // Set to true only in the no-commitment branch, then cleared by any slot that is not full
        // or any commitment that is not rejected.
        boolean all_timeslots_full = false;

        // A given commitment makes p_timeslots[0] its timeslot, so the array must have at least
        // one element. The commitment's calculated start and end are used rather than the
        // timeslot's.
        if (p_commitment != null) {
            // we have one commitment, set user_commitment_count to 1
            chosenTimeslot = p_timeslots[0];
            chosenCommitment = p_commitment;
            timeslotStartCal = chosenCommitment.getCalculatedStartCal();
            timeslotEndCal = chosenCommitment.getCalculatedEndCal();
            volunteerCount += p_timeslots[0].numvolunteers;
            user_commitment_count = 1;
        } else {
            // Without a given commitment the loop scans every timeslot for a commitment that is
            // not rejected. It also needs a non-empty array, because the fallback below reads the
            // first and last elements.
            all_timeslots_full = true;
            Commitment firstCommitment = null;
            Commitment lastCommitment = null;
            for (Timeslot timeslot : p_timeslots) {
                volunteerCount += timeslot.numvolunteers;
                if (all_timeslots_full && !timeslot.isFull()) {
                    all_timeslots_full = false;
                }

                // we have found a commitment!
                if (timeslot.commitmentid != null && timeslot.commitmentid > 0) {
                    Commitment timeslotCommitment = timeslot.getCommitment();
                    // Rejected commitments count neither toward the user's commitments nor toward
                    // clearing the full flag.
                    if (timeslotCommitment != null && !timeslotCommitment.attendance.equals("rejected")) {
                        user_commitment_count += 1;
                        all_timeslots_full = false;
                        // if we don't have a first commitment yet, set the commitment to
                        // the first item
                        if (firstCommitment == null) {
                            // The first non-rejected commitment in array order picks the timeslot
                            // and commitment for the status mode; later ones only move
                            // lastCommitment.
                            firstCommitment = timeslotCommitment;
                            chosenTimeslot = timeslot;
                            chosenCommitment = firstCommitment;
                        }

                        // Updated on each match, so it ends as the last non-rejected commitment in
                        // array order.
                        lastCommitment = timeslotCommitment;
                    }
                }

            }
            // With commitments on slots 2 and 3 of three, the range runs from slot 2's commitment
            // start to slot 3's commitment end. With none, it runs from the start of the first
            // slot to the end of the last.
            timeslotStartCal = (firstCommitment != null) ? firstCommitment.getStartCal() : p_timeslots[0].getStartCal();
            timeslotEndCal = (lastCommitment != null) ? lastCommitment.getEndCal() : p_timeslots[p_timeslots.length - 1].getEndCal();
        }
        //
        // Now that we have the commitment, determine the icon mode and layout colors
        //

        int mode = Timeslot.COMMITMENTMODE_NONE;
        if (chosenTimeslot != null) {
            // With a chosen timeslot the timeslot decides the mode, and chosenCommitment may be
            // null when the caller passed a single timeslot without one.
            mode = chosenTimeslot.getCommitmentMode(chosenCommitment);
            // THIS MEANS YOU HAVE A COMMITMENT BUT YOU STILL NEED TO FILL OUT THE REFLECTION SURVEY!
            if ((mode == Timeslot.COMMITMENTMODE_VALIDATED || mode == Timeslot.COMMITMENTMODE_RECORDED || mode == Timeslot.COMMITMENTMODE_PAST) && chosenCommitment.hasUnansweredReflectionSurveys(p_opportunity)) {
                // Validated, recorded and past commitments turn into RESPOND when the opportunity
                // still has reflection surveys the commitment has not answered.
                mode = Timeslot.COMMITMENTMODE_RESPOND;
            }
        } else {
            if (all_timeslots_full) {
                // All slots are full and the user has no commitment, so the row shows the full
                // status.
                mode = Timeslot.COMMITMENTMODE_FULL;
            } else {
                boolean foundWaitlist = false;
                boolean found = false;

                // Scanning stops at the first slot that is neither waitlisted nor full, which
                // leaves the mode at NONE. For example, [waitlisted, full] gives WAITLIST, while
                // [waitlisted, open] stays NONE.
                for (Timeslot timeslot : p_timeslots) {
                    if (timeslot.isWaitlisted()) {
                        foundWaitlist = true;
                    } else {
                        if (!timeslot.isFull()) {
                            // at least one timeslot has available slots, so stay in mode 0
                            found = true;
                            break;
                        }
                    }
                }

                if (!found && foundWaitlist) {
                    mode = Timeslot.COMMITMENTMODE_WAITLIST;
                }
            }
        }

        // first, condense the start time based on current date
        final Calendar today = Calendar.getInstance();
        // Dates are read as instants and formatted in the opportunity's time zone, not the
        // device's.
        Date s = timeslotStartCal.getTime();
        Date e = timeslotEndCal.getTime();
        TimeZone tz = p_opportunity.getTimeZone();
        // Days from today to the start, negative when the start is in the past.
        long nDays = AppUtils.daysBetween(today.getTime(), s, tz);

        // The year replaces the weekday only when the start is more than 14 days ago or more than
        // 90 days ahead and falls in a different calendar year. A start 100 days ahead in the next
        // year shows the year; one 10 days ahead across a new year still shows the weekday.
        final String longDayOfWeek = ((nDays < -14L || nDays > 90L) && today.get(Calendar.YEAR) != timeslotStartCal.get(Calendar.YEAR)) ?
                AppUtils.formatYear(s, tz) : AppUtils.formatWeekday(s, tz);

        setTextIfPresent(longDayOfWeek, (TextView) row.findViewById(R.id.calWeekday));
        setTextIfPresent(AppUtils.formatMonthShort(s, tz), (TextView) row.findViewById(R.id.calMonth));
        setTextIfPresent(AppUtils.formatDayOfMonth(s, tz), (TextView) row.findViewById(R.id.calDay));

        // If there's only one commitment or only one slot, show that time.
        // Otherwise, account for multiple slots or commitments in some way

        long continuousDays = AppUtils.daysBetween(s, e, tz);
        // A summary line is used unless the user has exactly one commitment or there is exactly
        // one timeslot. Five slots on one day with no commitments give "MULTIPLE TIME SLOTS", and
        // two commitments give "MULTIPLE COMMITMENTS". Slots spread over several days give "TIME
        // SLOTS THRU" plus the end month and day.
        if (user_commitment_count != 1 && p_timeslots.length != 1) {
            String timeslotsString = (continuousDays > 0 ? ("Time Slots thru " + AppUtils.formatMonthShort(e, tz) + " " + AppUtils.formatDayOfMonth(e, tz)) : (user_commitment_count > 0 ? "Multiple Commitments" : "Multiple Time Slots")).toUpperCase();
            tvTime.setText(timeslotsString);
        } else {

            // If there's one timeslot for the experience, use that start and end time;
            // if there's one commitment, use that start and end time.
            String timeShort = AppUtils.formatTimeRange(s, e, tz);
            // The zone label is empty when the opportunity has no time zone.
            String timeZoneLabel = (tz == null ? "" : (" " + AppUtils.formatTimeZone(s, tz)));
            // A range that crosses days gets a "+N DAY"/"+N DAYS" suffix. The spans cover exactly
            // that suffix (superscript at 75% size), and the zone label is appended afterwards.
            // With EXCLUSIVE_EXCLUSIVE the label falls outside the spans.
            if (continuousDays > 0) {
                String continuousIndicator = "+" + (int) continuousDays + (continuousDays == 1 ? " DAY" : " DAYS");
                String str = timeShort + continuousIndicator;
                SpannableStringBuilder ssb = new SpannableStringBuilder(str);
                ssb.setSpan(new SuperscriptSpan(), str.length() - continuousIndicator.length(), str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ssb.setSpan(new RelativeSizeSpan(0.75f), str.length() - continuousIndicator.length(), str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ssb.append(timeZoneLabel);

                tvTime.setText(ssb);
            } else {
                timeShort = timeShort + timeZoneLabel;
                tvTime.setText(timeShort);
            }
        }


        // NONE keeps the plain status icon. Any other mode swaps it for the colored status bar
        // with an icon and text.
        if (mode != Timeslot.COMMITMENTMODE_NONE) {
            // update the status icon and provide the appropriate text status
            imgStatus.setVisibility(View.GONE);
            statusLayout.setVisibility(View.VISIBLE);

            // The bar color comes from the session's primary color, shaded by -0.15 via
            // AppUtils.shadeColor; slotsColor is the same color shaded by 0.1.
            int primary = SessionStore.instance.getPrimaryColor(p_context);
            int primaryDark = AppUtils.shadeColor(primary, -0.15f);

            int slotsColor = AppUtils.shadeColor(primary, 0.1f);
            if (mode == Timeslot.COMMITMENTMODE_FULL) {
                // color = empty gray
                ((ImageView) row.findViewById(R.id.opportunityStatusIcon)).setImageResource(R.drawable.ic_empty_slots_30);
                ((TextView) row.findViewById(R.id.opportunityStatusTV)).setText(R.string.status_experience_full);
                // Full, waitlist and rejected bars use the not-scheduled gray instead of a shade
                // of the primary color.
                primaryDark = p_context.getResources().getColor(R.color.timeslot_not_scheduled);
            } else if (mode == Timeslot.COMMITMENTMODE_WAITLIST) {
                ((ImageView) row.findViewById(R.id.opportunityStatusIcon)).setImageResource(R.drawable.ic_open_slots);
                ((TextView) row.findViewById(R.id.opportunityStatusTV)).setText(R.string.status_experience_waitlisted);
                primaryDark = p_context.getResources().getColor(R.color.timeslot_not_scheduled);
            } else if (mode == Timeslot.COMMITMENTMODE_REJECTED) {
                ((ImageView) row.findViewById(R.id.opportunityStatusIcon)).setImageResource(R.drawable.ic_empty_slots_30);
                ((TextView) row.findViewById(R.id.opportunityStatusTV)).setText(R.string.sash_slots_empty);
                primaryDark = p_context.getResources().getColor(R.color.timeslot_not_scheduled);
            } else {
                if (mode == Timeslot.COMMITMENTMODE_CHECKIN) {
                    ((ImageView) row.findViewById(R.id.opportunityStatusIcon)).setImageResource(R.drawable.ic_timer_white_24dp);
                    ((TextView) row.findViewById(R.id.opportunityStatusTV)).setText(R.string.sash_checkin);

                } else if (mode == Timeslot.COMMITMENTMODE_CHECKOUT) {
                    ((ImageView) row.findViewById(R.id.opportunityStatusIcon)).setImageResource(R.drawable.ic_timer_off_white_24dp);
                    ((TextView) row.findViewById(R.id.opportunityStatusTV)).setText(R.string.sash_checkout);

                } else if (mode == Timeslot.COMMITMENTMODE_LOGTIME) {
                    ((ImageView) row.findViewById(R.id.opportunityStatusIcon)).setImageResource(R.drawable.ic_assignment_white_24dp);
                    ((TextView) row.findViewById(R.id.opportunityStatusTV)).setText(R.string.sash_logtime);

                } else if (mode == Timeslot.COMMITMENTMODE_VALIDATE) {
                    ((ImageView) row.findViewById(R.id.opportunityStatusIcon)).setImageResource(R.drawable.ic_error_white_24dp);
                    ((TextView) row.findViewById(R.id.opportunityStatusTV)).setText(R.string.sash_validate);

                } else if (mode == Timeslot.COMMITMENTMODE_RESPOND) {
                    ((ImageView) row.findViewById(R.id.opportunityStatusIcon)).setImageResource(R.drawable.ic_assignment_white_24dp);
                    ((TextView) row.findViewById(R.id.opportunityStatusTV)).setText(R.string.title_status_unanswered_reflection_survey);
                } else if (mode == Timeslot.COMMITMENTMODE_VALIDATED) {
                    // CHECK CIRCLE
                    statusLayout.setVisibility(View.GONE);
                    // The validated mode shows only a check icon tinted with slotsColor, instead of the status
                    // bar.
                    imgStatusCheck.setVisibility(View.VISIBLE);
                    // The validated mode hides the bar again; its background is still set below,
                    // but it is not shown.
                    imgStatusCheck.setColorFilter(slotsColor);
                } else if (mode == Timeslot.COMMITMENTMODE_PAST) {
                    ((ImageView) row.findViewById(R.id.opportunityStatusIcon)).setImageResource(R.drawable.ic_check_white_24dp);
                    ((TextView) row.findViewById(R.id.opportunityStatusTV)).setText(R.string.sash_past);

                } else if (mode == Timeslot.COMMITMENTMODE_RECORDED) {
                    ((ImageView) row.findViewById(R.id.opportunityStatusIcon)).setImageResource(R.drawable.ic_check_white_24dp);
                    ((TextView) row.findViewById(R.id.opportunityStatusTV)).setText(R.string.sash_recorded);

                } else if (mode == Timeslot.COMMITMENTMODE_WAITLISTED) {
                    ((ImageView) row.findViewById(R.id.opportunityStatusIcon)).setImageResource(R.drawable.ic_open_slots);
                    ((TextView) row.findViewById(R.id.opportunityStatusTV)).setText(R.string.sash_slots_open);

                } else {
                    ((ImageView) row.findViewById(R.id.opportunityStatusIcon)).setImageResource(R.drawable.ic_location_white);
                    ((TextView) row.findViewById(R.id.opportunityStatusTV)).setText(R.string.title_opportunity_status_not_enrolled);
                }

                // Every mode in this branch, including the fallback "not enrolled" text, colors
                // the bar with slotsColor.
                primaryDark = slotsColor;
            }

            // Applied last so that each branch above only has to pick primaryDark.
            statusLayout.setBackgroundColor(primaryDark);
        }

        // show the volunteer count when there is at least one
        if (volunteerCount > 0) {
            // A zero count leaves the volunteer layout hidden, as it was reset above.
            volunteersLayout.setVisibility(View.VISIBLE);
            tvVOLSlots.setText(String.valueOf(volunteerCount));
        }
        // Uppercasing and bold run after the texts are set, so they apply to the final date and
        // status strings.
        FontHelper.uppercaseText(row.findViewById(R.id.calWeekday));
        FontHelper.uppercaseText(row.findViewById(R.id.calMonth));
        FontHelper.uppercaseText(row.findViewById(R.id.opportunityStatusTV));
        tvMonth.setTypeface(tvMonth.getTypeface(), Typeface.BOLD);
        tvDOW.setTypeface(tvDOW.getTypeface(), Typeface.BOLD);
        tvDay.setTypeface(tvDay.getTypeface(), Typeface.BOLD);



    }

    /**
     * Null views are skipped, so item layouts without some of these fields can still be bound.
     */
    private static void setTextIfPresent(final String p_text, final TextView p_textView) {
        if (p_textView != null) p_textView.setText(p_text);
    }

    /**
     * Reads visibleItems, so positions refer to the filtered list; an index out of range returns
     * an empty string instead of throwing.
     */
    @Override
    public String getItem(final int p_position) {
        if (p_position >= 0 && p_position < visibleItems.length) {
            return visibleItems[p_position];
        } else {
            return "";
        }
    }

    /**
     * Does not filter again by itself; the new map is used on the next filter pass.
     */
    public void setFilters(HashMap filters) {
        this.filters = filters;
    }

    @Override
    public int getCount() {
        // A null visibleItems counts as an empty list.
        return visibleItems != null ? visibleItems.length : 0;
    }

    @Override
    public Filter getFilter() {
        // A new Filter is built on each call; it reads allItems, mode and filters from the adapter
        // and writes only visibleItems.
        return new Filter() {
            // With an empty constraint in modes 2 and 3, the allItems array itself is returned;
            // otherwise each ID is resolved and matched against the search text. Opportunity mode
            // also checks the filters map.
            private String[] filterItems(final CharSequence p_constraint) {
                final List<String> filteredData = new ArrayList<>();
                // The cast requires the constraint to be a String or null.
                final String constraint = (String) p_constraint;

                if (mode == 2) {
                    if (AppUtils.isNullOrEmpty(constraint)) {
                        // Returns allItems itself, so visibleItems then refers to the same array
                        // as allItems.
                        return allItems;
                    }

                    for (final String str : allItems) {
                        // The ID is resolved through SessionStore on every pass, and the match is
                        // made on the timeslot's opportunity.
                        Timeslot timeslot = SessionStore.instance.getTimeslot(str);
                        if (timeslot.getOpportunity().hasMatches(p_constraint)) {
                            filteredData.add(str);
                        }
                    }

                } else if (mode == 3) {
                    if (AppUtils.isNullOrEmpty(constraint)) {
                        return allItems;
                    }

                    for (final String str : allItems) {
                        // In commitment mode IDs must parse as integers; a non-numeric ID throws
                        // NumberFormatException.
                        Commitment commitment = SessionStore.instance.getCommitment(Integer.parseInt(str));
                        if (commitment.getOpportunity().hasMatches(p_constraint)) {
                            filteredData.add(str);
                        }
                    }
                } else {
                    // If there are no filters yet, return the current items
                    if (AppUtils.isNullOrEmpty(constraint) && (filters == null || filters.isEmpty())) {
                        return allItems;
                    }

                    // otherwise we need to filter
                    for (final String str : allItems) {
                        Opportunity opportunity = SessionStore.instance.getOpportunity(str);
                        // An opportunity must match both the search text and the filters map to
                        // stay in the list.
                        if (opportunity.hasMatches(p_constraint) && opportunity.matchesFilters(filters)) {
                            filteredData.add(str);
                        }
                    }
                }

                Log.d("VolunteerApp", filteredData.size() + " data.size()");

                // Keeps the order of allItems.
                return filteredData.toArray(new String[filteredData.size()]);
            }

            @Override
            protected FilterResults performFiltering(final CharSequence p_constraint) {
                Log.d("VolunteerApp", "**** PERFORM FILTERING for: " + p_constraint);
                final FilterResults filterResults = new FilterResults();
                filterResults.values = filterItems(p_constraint);
                return filterResults;
            }

            @Override
            protected void publishResults(final CharSequence p_constraint, final FilterResults p_filterResults) {
                Log.d("VolunteerApp", "**** PUBLISHING RESULTS for: " + p_constraint);
                // Runs on the UI thread after performFiltering, replacing visibleItems and leaving
                // allItems unchanged.
                visibleItems = (String[]) p_filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    @Override
    public View getView(final int p_position, View p_convertView, final ViewGroup p_parent) {
        // Throws ClassCastException unless the context given to the constructor is an Activity.
        final LayoutInflater inflater = ((Activity) context).getLayoutInflater();


        // A recycled row is reused as is; bindOpportunityRow resets the views that an earlier
        // binding may have changed.
        if (p_convertView == null) {
            p_convertView = inflater.inflate(itemLayoutRes, p_parent, false);
        }

        // Populate content based on the engagement type
        final String id = visibleItems[p_position];

        // A null ID returns the row without binding it.
        if (id == null) {
            return p_convertView;
        }

        final View rowView = p_convertView;
        // Timeslot mode binds one timeslot and its commitment; when that commitment is null,
        // bindOpportunityRow scans the single slot for one.
        if (mode == 2) {
            final Timeslot timeslot = SessionStore.instance.getTimeslot(id);
            Timeslot[] timeslots = new Timeslot[1];
            timeslots[0] = timeslot;
            final Opportunity opportunity = timeslot.getOpportunity();
            final Commitment commitment = timeslot.getCommitment();

            bindOpportunityRow(rowView, opportunity, timeslots, commitment, context, hidePinned);
        } else if (mode == 3) {
            // Commitment mode parses the ID as an int and uses the commitment's own timeslot as
            // the only element.
            final Commitment commitment = SessionStore.instance.getCommitment(Integer.parseInt(id));
            final Timeslot[] timeslots = new Timeslot[1];
            timeslots[0] = commitment.getTimeslot();
            final Opportunity opportunity = commitment.getOpportunity();

            bindOpportunityRow(rowView, opportunity, timeslots, commitment, context, hidePinned);
        } else {
            final Opportunity opportunity = SessionStore.instance.getOpportunity(id);
            // Ongoing opportunities pass null timeslots; bindOpportunityRow returns before it
            // reads them.
            if (opportunity.isOngoing()) {
                bindOpportunityRow(rowView, opportunity, null, null, context, hidePinned);
            } else {
                // Dated opportunities pass all their timeslots, so the row can summarize several
                // slots.
                bindOpportunityRow(rowView, opportunity, opportunity.getTimeslots(), null, context, hidePinned);
            }
        }

        return rowView;
    }

    /**
     * Replace all items; the visible items are reset to the full list provided.
     *
     * @param p_allItems new set of IDs
     */
    public void replaceItems(final String[] p_allItems) {
        // Any current filter result is dropped and the whole new list is shown until the next
        // filter pass.
        visibleItems = p_allItems.clone();
        allItems = p_allItems;
        notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        // Only delegates to ArrayAdapter; it is the single refresh point that both publishResults
        // and replaceItems go through.
        super.notifyDataSetChanged();
    }
}
