/*
 * Turns an array of id strings into list rows that show an opportunity's title, cause, category
 * colour, date, time span, participant count and a status sash. The row type given at construction
 * decides whether each id is looked up through AuthSessionManager as an opportunity, a timeslot or
 * a commitment. getView resolves the id and hands the opportunity, its timeslots and any single
 * commitment to populateOpportunityRowUI; ongoing rows go only to the title and category helpers.
 * The filter narrows the unfiltered baseData into data, and updateResults replaces both, so
 * getCount, getItem and getView all read data.
 */
package us.cytador.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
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

import java.util.ArrayList;
import java.util.Calendar;

import us.cytador.R;
import us.cytador.authentication.AuthSessionManager;
import us.cytador.models.Commitment;
import us.cytador.models.Opportunity;
import us.cytador.models.Timeslot;
import us.cytador.utils.BaseUtils;
import us.cytador.utils.FontUtils;

/**
 * getCount and getItem are overridden to read data, so the row count follows data rather than the
 * array given to the superclass constructor, once filtering or updateResults has replaced data.
 */
public class OpportunityRowListAdapter extends ArrayAdapter<String> implements Filterable {
    private final Context context;
    private final int layoutResourceId;
    /**
     * Full, unfiltered id list. Each filter pass starts from it, and it is returned as it is when
     * the constraint is empty.
     */
    private String[] baseData;
    /**
     * One of the row-type constants and chooses how getView and the filter resolve each id. Any
     * value other than ONGOING_ROW, TIMESLOT_ROW or COMMITMENT_ROW is resolved as an opportunity
     * id.
     */
    private final int type;

    /**
     * Ids currently shown. It starts as a copy of baseData and is replaced by publishResults or
     * updateResults.
     */
    public String[] data;

    /**
     * Ids are opportunity ids for OPPORTUNITY_ROW and ONGOING_ROW, timeslot ids for TIMESLOT_ROW,
     * and numeric commitment ids held as strings for COMMITMENT_ROW.
     */
    public static final int OPPORTUNITY_ROW = 1;
    private static final int TIMESLOT_ROW = 2;
    public static final int COMMITMENT_ROW = 3;
    public static final int ONGOING_ROW = 4;

    public OpportunityRowListAdapter(Context context, int layoutResourceId, int type, String[] data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.type = type;
        // Cloned so that data and baseData start as separate arrays, while baseData keeps the
        // caller's array.
        this.data = data.clone();
        this.baseData = data;
    }

    @Override
    public int getCount() {
        if (data != null)
            return this.data.length;
        return 0;
    }

    /**
     * The marker is hidden first so a recycled row does not keep an old colour. It is then tinted
     * by multiplying its drawable with the category colour and shown only when the category has
     * one.
     */
    private static void populateCategory(View rowView, Opportunity opp) {
        ImageView categoryView = (ImageView)rowView.findViewById(R.id.categoryColor);
        categoryView.setVisibility(View.GONE);
        Integer color = opp.category.getColor();
        if (color != null) {
            categoryView.getDrawable().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
            categoryView.setVisibility(View.VISIBLE);
        }
    }

    private static void populateCauseAndTitle(View rowView, Opportunity opp) {
        String oppTitle = opp.getOpportunitytitle();
        setTextOnView(oppTitle, (TextView) rowView.findViewById(R.id.opportunityTitle));

        // The comparison ignores case, so a cause that matches the title in different capitals
        // still falls back to the category name.
        String causeName = opp.getCausename();
        // show the cause name unless it's the same as the opportunity title
        if (causeName.toLowerCase().equals(oppTitle.toLowerCase())) {
            // same: show the category name instead
            setTextOnView(opp.category.name, (TextView)rowView.findViewById(R.id.opportunityCauseName));
        } else {
            // different: show the cause name
            setTextOnView(causeName, (TextView)rowView.findViewById(R.id.opportunityCauseName));
        }
    }

    /**
     * Ongoing rows set only title, cause and category; date, time, sash and participant count are
     * not set here.
     */
    private void populateOngoingOpportunityRowUI(View rowView, Opportunity opp) {
        populateCauseAndTitle(rowView, opp);
        populateCategory(rowView, opp);
    }

    /**
     * With a non-null singleCommitment it describes that one commitment using timeslots[0].
     * Otherwise it summarises all timeslots: volunteers are summed, committed slots are counted,
     * and the shown dates run from the first committed slot's start to the last committed slot's
     * end. When nothing is committed they run from the first slot's start to the last slot's end
     * instead. The resulting commitment mode picks the sash icon, label and colour. timeslots
     * needs at least one element.
     */
    public static void populateOpportunityRowUI(View rowView, Opportunity opp, Timeslot[] timeslots, Commitment singleCommitment, Context context) {

        populateCauseAndTitle(rowView, opp);
        populateCategory(rowView, opp);

        Calendar dateStart;
        Calendar dateEnd;
        int participationCount;
        int commitmentMode;

        int numberOfCommitmentsMade = 0;
        boolean allTimeslotsAreFull = true;

        if (singleCommitment != null) {
            // we're looking at this commitment

            commitmentMode = timeslots[0].getCommitmentMode(singleCommitment);
            // A single commitment counts as one commitment and is never full, so the time text
            // shows its own span and the full sash is not chosen.
            numberOfCommitmentsMade = 1;
            allTimeslotsAreFull = false;

            dateStart = singleCommitment.getStartCal();
            dateEnd = singleCommitment.getEndCal();

            // In this path the participant count is that of the first timeslot only.
            participationCount = timeslots[0].numvolunteers;
        }
        else {
            participationCount = 0;

            Commitment commitmentToDisplayStartTimeFor = null;
            Commitment commitmentToDisplayEndTimeFor = null;
            // data about all of the timeslots

            for (Timeslot timeslot : timeslots) {
                participationCount += timeslot.numvolunteers;

                // A slot counts as committed only when it carries a positive commitment id.
                if (timeslot.commitmentid != null && timeslot.commitmentid.intValue() > 0) {
                    numberOfCommitmentsMade += 1;

                    // This is overwritten on each committed slot, so after the loop it holds the
                    // last committed slot's commitment while the start one keeps the first. With
                    // exactly one commitment both point to the same commitment.
                    commitmentToDisplayEndTimeFor = timeslot.getCommitment();

                    if (commitmentToDisplayStartTimeFor == null) {
                        commitmentToDisplayStartTimeFor = commitmentToDisplayEndTimeFor;
                    }

                    allTimeslotsAreFull = false;
                }
                // Once any slot is committed or has room, the flag stays false. A maxvolunteers of
                // zero or less counts as no limit. Example: slots at 5/5 and 3/3 volunteers with
                // no commitments stay full, while a 4/5 slot clears the flag.
                if (allTimeslotsAreFull) {
                    if (timeslot.maxvolunteers <= 0 || timeslot.maxvolunteers > timeslot.numvolunteers) {
                        allTimeslotsAreFull = false;
                    }
                }
            }

            // Without a single commitment the mode here is only 1 (signed-up sash) or 0 (no sash),
            // apart from the later full override. Modes 2 to 10 come only from getCommitmentMode.
            commitmentMode = numberOfCommitmentsMade > 0 ? 1 : 0;

            if (commitmentToDisplayStartTimeFor != null) {
                dateStart = commitmentToDisplayStartTimeFor.getStartCal();
            } else {
                dateStart = timeslots[0].getStartCal();
            }

            if (commitmentToDisplayEndTimeFor != null) {
                dateEnd = commitmentToDisplayEndTimeFor.getEndCal();
            } else {
                dateEnd = timeslots[timeslots.length - 1].getEndCal();
            }

        }

        Calendar now = Calendar.getInstance();
        // This is the day count from today to the start date. The weekday slot shows the year
        // instead when the start lies outside the window from 14 days back to 90 days ahead and
        // also falls in another calendar year. Example: a start 120 days ahead but past the new
        // year shows the year; a start 120 days ahead in the same year shows the weekday.
        long differenceFromToday = BaseUtils.countDayDifference(now.getTime(), dateStart.getTime());

        if ( (differenceFromToday < -14 || differenceFromToday > 90)
                && now.get(Calendar.YEAR) != dateStart.get(Calendar.YEAR) ) {
            // >3 months away or >2 weeks ago, and not in this year
            setTextOnView(String.format("%d", dateStart.get(Calendar.YEAR)), (TextView)rowView.findViewById(R.id.opportunityDateDay));
        } else {
            // otherwise, show the day of the week
            setTextOnView(BaseUtils.prettyDayOfWeek(dateStart.getTime()), (TextView)rowView.findViewById(R.id.opportunityDateDay));
        }

        setTextOnView(BaseUtils.prettyMonth(dateStart.getTime()), (TextView)rowView.findViewById(R.id.opportunityDateMonth));
        setTextOnView(BaseUtils.prettyDayOfMonth(dateStart.getTime()), (TextView)rowView.findViewById(R.id.opportunityDate));

        // Whole days between start and end; a positive value means the span ends on a later day.
        long numExtraDays = BaseUtils.countDayDifference(dateStart.getTime(), dateEnd.getTime());

        TextView timeTextView = (TextView)rowView.findViewById(R.id.opportunityTime);

        // One commitment or one slot gets an exact time span. Exactly one commitment among several
        // slots also qualifies, because its start and end both came from that commitment.
        if (numberOfCommitmentsMade == 1 || timeslots.length == 1) {
            String timeSpanText = BaseUtils.prettyTimeSpan(dateStart.getTime(), dateEnd.getTime());
            if (numExtraDays > 0) {
                // different dates

                String extraDaysText = "+" + (int)numExtraDays + (numExtraDays == 1 ? " DAY" : " DAYS");

                // Example: a span ending two days later gives the suffix "+2 DAYS". Both spans
                // cover exactly that suffix, from the end of timeSpanText to the end of the
                // combined text, raising it and shrinking it to 75%.
                SpannableStringBuilder str = new SpannableStringBuilder(timeSpanText + extraDaysText);
                str.setSpan(new SuperscriptSpan(), timeSpanText.length(), timeSpanText.length() + extraDaysText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                str.setSpan(new RelativeSizeSpan(0.75f), timeSpanText.length(), timeSpanText.length() + extraDaysText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                timeTextView.setText(str);
            }
            else {
                timeTextView.setText(timeSpanText);
            }
        } else {
            String multiText;
            // multiple timeslots!

            if (numExtraDays > 0) {
                // over this many days
                multiText = "Time Slots thru " + BaseUtils.prettyMonth(dateEnd.getTime()) + " " + BaseUtils.prettyDayOfMonth(dateEnd.getTime());
            }
            else {
                if (numberOfCommitmentsMade > 0) {
                    // it's not just the time; it indicates commitments too!
                    multiText = "Multiple Commitments";
                } else {
                    multiText = "Multiple Time Slots";
                }
            }

            // Several slots spread over days name the last end date. Several slots within one day
            // say commitments when any slot is committed, and time slots otherwise.
            timeTextView.setText(multiText.toUpperCase());
        }


        // The arrow, sash and check icon are reset to their defaults before the mode decides, so a
        // recycled row does not keep the previous row's state.
        ImageView detailArrow = (ImageView)rowView.findViewById(R.id.seeOppDetailIco);
        detailArrow.setVisibility(View.VISIBLE);

        LinearLayout commitmentSash = (LinearLayout)rowView.findViewById(R.id.commitmentSash);
        commitmentSash.setVisibility(View.GONE);

        ImageView commitmentCheckIcon = (ImageView)rowView.findViewById(R.id.commitmentValidatedIcon);
        commitmentCheckIcon.setVisibility(View.GONE);

        // A fully booked opportunity has no commitment, so this replaces mode 0 with the full
        // sash.
        if (allTimeslotsAreFull) {
            commitmentMode = 11;
        }

        if (commitmentMode != 0) {
            detailArrow.setVisibility(View.GONE);
            commitmentSash.setVisibility(View.VISIBLE);

            // The sash colour is the active institution's background shaded with factor -0.15 by
            // default. Several modes below use -0.30 or the calGrey colour instead.
            int bgColor = AuthSessionManager.instance.getActiveInstitutionBackgroundColor(context);
            int sashShadedBgColor = BaseUtils.shadeColor(bgColor,-0.15F);

            ImageView iconView = (ImageView)rowView.findViewById(R.id.commitmentSashIcon);
            TextView labelTextView = (TextView)rowView.findViewById(R.id.commitmentSashLabel);

            // Past modes 7, 2 and 10 become reflect mode 8 when the opportunity asks for a
            // reflection, so they then show the reflect sash instead of a past marker.
            if (commitmentMode == 7 || commitmentMode == 2 || commitmentMode == 10) {
                // past opportunity
                if (opp.promptReflect(singleCommitment, commitmentMode)) {
                    commitmentMode = 8;
                }
            }
            if (commitmentMode == 3) {
                iconView.setImageResource(R.drawable.ic_timer_white_24dp);
                labelTextView.setText(R.string.sash_checkin);
            }
            else if (commitmentMode == 4) {
                iconView.setImageResource(R.drawable.ic_timer_off_white_24dp);
                labelTextView.setText(R.string.sash_checkout);
            }
            else if (commitmentMode == 5) {
                iconView.setImageResource(R.drawable.ic_assignment_white_24dp);
                labelTextView.setText(R.string.sash_logtime);
            }
            else if (commitmentMode == 6) {
                iconView.setImageResource(R.drawable.ic_error_white_24dp);
                labelTextView.setText(R.string.sash_validate);
            }
            else if (commitmentMode == 7) {
                // Mode 7 shows no sash, only the check icon tinted with the -0.30 shade. The sash
                // background set below is then not visible.
                commitmentSash.setVisibility(View.GONE);
                commitmentCheckIcon.setVisibility(View.VISIBLE);

                sashShadedBgColor = BaseUtils.shadeColor(bgColor,-0.30F);
                commitmentCheckIcon.setColorFilter(sashShadedBgColor);
            }
            else if (commitmentMode == 2) {
                iconView.setImageResource(R.drawable.ic_check_white_24dp);
                labelTextView.setText(R.string.sash_past);
                sashShadedBgColor = BaseUtils.shadeColor(bgColor,-0.30F);
            }
            else if (commitmentMode == 10) {
                iconView.setImageResource(R.drawable.ic_check_white_24dp);
                labelTextView.setText(R.string.sash_recorded);
                sashShadedBgColor = BaseUtils.shadeColor(bgColor,-0.30F);
            }
            else if (commitmentMode == 8) {
                iconView.setImageResource(R.drawable.ic_assignment_white_24dp);
                labelTextView.setText(R.string.sash_reflect);
            }
            else if (commitmentMode == 11) {
                iconView.setImageResource(R.drawable.ic_block_white_24dp);
                labelTextView.setText(R.string.sash_full);
                sashShadedBgColor = context.getResources().getColor(R.color.calGrey);
            }
            else {
                // This branch covers mode 1 and any mode not matched above.
                iconView.setImageResource(R.drawable.ic_location_white);
                labelTextView.setText(R.string.sash_signedup);
                sashShadedBgColor = BaseUtils.shadeColor(bgColor,-0.30F);
            }

            commitmentSash.setBackgroundColor(sashShadedBgColor);
        }

        View participantCountView = rowView.findViewById(R.id.opportunityParticipantCountWrap);
        participantCountView.setVisibility(View.GONE);

        // The participant block was hidden above and is shown only for a positive count.
        if (participationCount > 0) {
            participantCountView.setVisibility(View.VISIBLE);

            // add number of participants
            TextView participantCountTextView = (TextView)rowView.findViewById(R.id.opportunityParticipantCount);
            participantCountTextView.setText(String.valueOf(participationCount));
        }

        // Caps and bold are applied on every bind. Passing the current typeface to setTypeface
        // keeps its family and adds bold.
        FontUtils.allCaps(rowView.findViewById(R.id.opportunityDateDay));
        FontUtils.allCaps(rowView.findViewById(R.id.opportunityDateMonth));
        FontUtils.allCaps(rowView.findViewById(R.id.opportunityCauseName));
        FontUtils.allCaps(rowView.findViewById(R.id.commitmentSashLabel));

        TextView dateTitle = (TextView)rowView.findViewById(R.id.opportunityDateMonth);
        dateTitle.setTypeface(dateTitle.getTypeface(), Typeface.BOLD);

        TextView dayTitle = (TextView)rowView.findViewById(R.id.opportunityDateDay);
        dayTitle.setTypeface(dayTitle.getTypeface(), Typeface.BOLD);

        TextView dateSubText = (TextView)rowView.findViewById(R.id.opportunityDate);
        dateSubText.setTypeface(dateSubText.getTypeface(), Typeface.BOLD);

        TextView causeText = (TextView)rowView.findViewById(R.id.opportunityCauseName);
        causeText.setTypeface(causeText.getTypeface(), Typeface.BOLD);

        TextView titleText = (TextView)rowView.findViewById(R.id.opportunityTitle);
        titleText.setTypeface(titleText.getTypeface(), Typeface.BOLD);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The context must be an Activity, because its inflater is reached through a cast.
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();

        //This is the view you will return - initialize it
        View rowView = convertView;
        // A new row is inflated only when no recycled row is passed in.
        if (rowView == null) {
            rowView = inflater.inflate(layoutResourceId, parent, false);
        }


        //These are the views you want to update
        if (data[position] != null) {
            // Each row type resolves the id through a different AuthSessionManager lookup before
            // populating.
            if (type == ONGOING_ROW) {
                Opportunity opp = AuthSessionManager.instance.getOpportunity(data[position]);

                populateOngoingOpportunityRowUI(rowView, opp);
            }
            else if (type == TIMESLOT_ROW) {

                // A timeslot row passes only that slot together with its commitment. When the slot
                // has no commitment, the summary path runs over the single slot.
                Timeslot timeslot = AuthSessionManager.instance.getTimeslot(data[position]);
                Opportunity opp = timeslot.getOpportunity();
                Timeslot[] timeslotArray = {timeslot};
                Commitment singleCommitment = timeslot.getCommitment();

                populateOpportunityRowUI(rowView, opp, timeslotArray, singleCommitment, context);
            }
            else if (type == COMMITMENT_ROW) {
                // Commitment ids are stored as strings and parsed here, so a non-numeric id throws
                // NumberFormatException.
                Commitment singleCommitment = AuthSessionManager.instance.getCommitment(Integer.parseInt(data[position]));
                Timeslot timeslot = singleCommitment.getTimeslot();
                Timeslot[] timeslotArray = {timeslot};
                Opportunity opp = singleCommitment.getOpportunity();

                populateOpportunityRowUI(rowView, opp, timeslotArray, singleCommitment, context);
            }
            else {
                // Opportunity rows, and any unrecognised type, pass all of the opportunity's
                // timeslots with no single commitment, so the summary path runs.
                Opportunity opp = AuthSessionManager.instance.getOpportunity(data[position]);
                Timeslot[] timeslots = opp.getTimeslots();
                Commitment singleCommitment = null;

                populateOpportunityRowUI(rowView, opp, timeslots, singleCommitment, context);
            }
        }

        return rowView;
    }

    @Override
    public String getItem(int position) {
        // Positions out of range give an empty string instead of throwing.
        if (position < 0 || position >= data.length)
            return "";
        return data[position];
    }

    @Override
    public Filter getFilter() {
        // A new Filter is built on each call. Android runs performFiltering on a worker thread and
        // publishResults on the UI thread; the filter reads baseData and type and writes data.
        Filter filter = new Filter() {
            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                Log.d("CytaDor", "**** PUBLISHING RESULTS for: " + constraint);

                // Replaces the shown ids with the filter's output. baseData is untouched, so
                // clearing the constraint restores the full list.
                data = (String[]) results.values;
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                Log.d("CytaDor", "**** PERFORM FILTERING for: " + constraint);

                FilterResults results = new FilterResults();
                results.values = getFilteredResults(constraint);
                return results;
            }

            private String[] getFilteredResults(CharSequence constraint) {
                // A null or empty constraint returns the unfiltered array itself. The constraint
                // is cast to String here.
                if (BaseUtils.isNullOrEmpty((String) constraint))
                    return baseData;

                ArrayList<String> dataDisplay = new ArrayList<String>();

                // Each id is resolved to its opportunity by the type's lookup and kept when that
                // opportunity matches the constraint. The order of baseData is preserved.
                if (type == TIMESLOT_ROW) {
                    for (String id : baseData) {
                        Opportunity p = AuthSessionManager.instance.getTimeslot(id).getOpportunity();
                        if (p.hasMatches(constraint)) {
                            dataDisplay.add(id);
                        }
                    }
                }
                else if (type == COMMITMENT_ROW) {
                    for (String id : baseData) {
                        Opportunity p = AuthSessionManager.instance.getCommitment(Integer.parseInt(id)).getOpportunity();
                        if (p.hasMatches(constraint)) {
                            dataDisplay.add(id);
                        }
                    }
                }
                else {
                    for (String id : baseData) {
                        Opportunity p = AuthSessionManager.instance.getOpportunity(id);
                        if (p.hasMatches(constraint)) {
                            dataDisplay.add(id);
                        }
                    }
                }

                Log.d("CytaDor", dataDisplay.size() + " data.size()");

                if (constraint.length() > 0) {
                    return dataDisplay.toArray(new String[dataDisplay.size()]);
                }

                return baseData;
            }
        };

        return filter;
    }

    /**
     * Views missing from the inflated layout are skipped.
     */
    private static void setTextOnView(String value, TextView view) {
        if (null != view) {
            view.setText(value);
        }
    }

    // refreshes the data for the opportunities in question
    public void updateResults(String[] results)
    {
        // New ids replace both the shown and the unfiltered lists, dropping any active filter
        // result. data gets a copy while baseData keeps the passed array.
        data = results.clone();
        baseData = results;

        notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }
}
