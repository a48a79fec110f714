/*
 * Lets the user record a commitment for a past date. Picking a date stores its ISO form in the
 * date view's tag, shows the date in long format, and requests the opportunities, timeslots and
 * commitments for that date. The response is added to the session store, and the timeslots that
 * have no commitment are listed. Tapping a listed timeslot opens the past-commitment editor with
 * its id. Submit instead checks that a date was chosen and is not in the future, then opens the
 * editor with that start date.
 */
package us.cytador.activities;

import app.commitment.DatePickerDialogFragment;

import app.data.SessionStore;

import app.screen.ScreenRegistry;

import app.api.ApiRequestTask;

import app.util.AppUtils;
import app.util.TimeUtils;
import app.util.DateTimePickerHelper;
import app.util.DimenUtils;
import app.util.FontHelper;

import adapters.OpportunityListAdapter;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import us.cytador.R;
import us.cytador.models.Commitment;
import us.cytador.models.HHRequestCommitment;
import us.cytador.models.Opportunity;
import us.cytador.models.ServiceRequest;
import us.cytador.models.ServiceResponse;
import us.cytador.models.Timeslot;

/**
 * Implements the 'add past commitment' screen
 */

public class AddPastCommitmentActivity extends DrawerBaseActivity implements DatePickerDialogFragment.CommitmentListener {
    //region Member variables
    ApiRequestTask opportunitiesTask;
    /**
     * Timeslots from the last opportunities response. Null until a date has been picked and its
     * response has arrived.
     */
    Timeslot[] timeslots;
    DateTimePickerHelper datePicker;
    //endregion

    //region State methods
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.screenId = ScreenRegistry.ScreenId.CommitmentAddPastActivity;
        super.onCreate(savedInstanceState);
        setContentView(this.screenId.getLayoutId());
        this.tintViewIds = new ArrayList<>();
        tintViewIds.add(R.id.iconDate);
        this.highlightViewId = R.id.addPastHeading;
        // One picker helper is created per activity and reused for every date tap.
        datePicker = new DateTimePickerHelper();
    }

    @Override
    protected void onStop() {
        if(opportunitiesTask != null)
            opportunitiesTask.cancel(true);

        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Colors and listeners are set on each resume. setOnClickListener replaces the previous
        // listener rather than adding another one.
        findViewById(R.id.btnSubmit).setBackgroundColor(SessionStore.instance.getBrandColor(context));
        ((TextView)findViewById(R.id.timeslotLabel)).setTextColor(SessionStore.instance.getContrastColor(context));

        setupClickListeners();
    }
    //endregion

    //region Event handlers
    /**
     * Called when a response is received from API
     * @param response The api response
     */
    @Override
    public void onApiResponse(ServiceResponse response)
    {
        if(response.api.command.equals("pastcommitment-opportunities"))
        {
            // Store any returned objects
            Opportunity[] opportunities = response.opportunities;
            // The three loops assume each array is present in this response. A null one would
            // throw before the list is shown.
            for(Opportunity opportunity : opportunities)
            {
                SessionStore.instance.addOpportunity(opportunity);
            }

            Timeslot[] timeslots = response.timeslots;
            for(Timeslot timeslot : timeslots)
            {
                SessionStore.instance.addTimeslot(timeslot);
            }

            Commitment[] commitments = response.commitments;
            for(Commitment commitment : commitments)
            {
                SessionStore.instance.addCommitment(commitment);
            }

            // Only the timeslots are kept by the screen. Opportunities and commitments go just to
            // the session store.
            this.timeslots = response.timeslots;
            showTimeslots();
        }
        else
        {
            // Pass other responses through to the base class
            super.onApiResponse(response);
        }
    }

    /**
     * Called when a date is selected from a calendar
     * @param pickedDate The picked date
     */
    @Override
    public void onDatePicked(Calendar pickedDate){

        //store date
        int lmonth = pickedDate.get(Calendar.MONTH);
        // Calendar.MONTH is zero-based, hence the +1. Picking 5 March gives month 2 and date 5,
        // which are formatted as year, 3, 5.
        int ldate = pickedDate.get(Calendar.DATE);
        String val = TimeUtils.formatIsoDate(pickedDate.get(Calendar.YEAR), lmonth+1, ldate);
        ServiceRequest request = new ServiceRequest();
        request.commitment = new HHRequestCommitment();
        // The request carries the full picked date-time, while the view tag keeps only the date
        // part for openEditCommitment.
        request.commitment.start = TimeUtils.formatIsoDateTime(pickedDate);
        opportunitiesTask = new ApiRequestTask("pastcommitment-opportunities", request, context);
        opportunitiesTask.progressMessage = "Loading Opportunities...";
        opportunitiesTask.execute();

        TextView txtStartDate = (TextView) findViewById(R.id.txtDate);
        txtStartDate.setTag(val);
        String datetext = DateFormat.getDateInstance(DateFormat.LONG).format(pickedDate.getTime());
        txtStartDate.setText(datetext);
    }
    //endregion

    //region Private methods
    private void openEditCommitment()
    {
        // Relies on the tag set in onDatePicked. Midnight and the device time zone offset are
        // appended to that ISO date.
        String startDateString = findViewById(R.id.txtDate).getTag().toString();
        String newval = startDateString+"T00:00:00"+ TimeUtils.getTimeZoneOffset();
        Calendar startDate = AppUtils.parseCalendar(newval);
        Calendar today = Calendar.getInstance(Locale.US);

        // A date that fails to parse or lies after now is rejected. Midnight of today is not after
        // now, so today is allowed.
        if(startDate == null || startDate.after(today))
        {
            String emsg = getResources().getString(R.string.msg_fix_inputs);
            String title = getResources().getString(R.string.error);
            AppUtils.showAlertWithTitle(title, emsg, null, AddPastCommitmentActivity.this.context);
        }
        else
        {
            // The editor receives the same string that was parsed above.
            pendingIntent = new Intent(context, EditPastCommitmentActivity.class);
            pendingIntent.putExtra("startDate", newval);
            startActivityAnimated(pendingIntent, false);
        }
    }

    /**
     * Attempts to display the list of available timeslots
     */
    private void showTimeslots()
    {
        ViewGroup timeslotList = (ViewGroup) findViewById(R.id.timeslotList);
        View timeslotListLabel = findViewById(R.id.timeslotLabel);

        // With no timeslots, both the label and the list are hidden.
        if (timeslots == null || timeslots.length < 1)
        {
            timeslotListLabel.setVisibility(View.GONE);
            timeslotList.setVisibility(View.GONE);
            return;
        }

        timeslotListLabel.setVisibility(View.VISIBLE);
        timeslotList.setVisibility(View.VISIBLE);

        // Old rows are cleared so a newly picked date replaces the list.
        timeslotList.removeAllViews();
        //setup margin
        int dpMargin = 1;
        // 1 dp of top margin per row, converted to pixels for this screen's density.
        int pxMargin = DimenUtils.dpToPx(dpMargin, this);

        LayoutInflater inflater = getLayoutInflater();
        // Timeslots that already have a commitment are skipped, so the list can end up empty while
        // its label is shown.
        for(Timeslot timeslot : timeslots)
        {
            //add opportunity/timeslot
            View convertView = inflater.inflate(R.layout.list_item_slot, null);
            //set up only timeslots that have no commitment yet
            if (timeslot.commitmentid == null)
            {
                timeslotList.addView(convertView);

                // The row was inflated without a parent, so its layout params exist only after
                // addView. The cast relies on the list being a LinearLayout.
                ViewGroup.MarginLayoutParams layoutParams = (LinearLayout.LayoutParams)convertView.getLayoutParams();
                layoutParams.setMargins(0, pxMargin, 0, 0);
                convertView.setLayoutParams(layoutParams);

                // Captured as final for the click listener, which opens the editor for this
                // timeslot id.
                final String timeslotId = timeslot.id;
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, EditPastCommitmentActivity.class);
                        intent.putExtra("timeslotid", timeslotId);
                        startActivityAnimated(intent, false);
                    }
                });

                Opportunity opportunity = timeslot.getOpportunity();

                // The row binder takes an array of timeslots, so this one is wrapped on its own.
                Timeslot[] timeslotsContext = new Timeslot[1];
                timeslotsContext[0] = timeslot;
                OpportunityListAdapter.bindOpportunityRow(convertView, opportunity, timeslotsContext, null, this,false);
            }
        }
    }

    /**
     * Sets up click listeners
     */
    private void setupClickListeners(){
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // One listener serves all three views. Both the date text and its icon open the
                // picker, which is given the date text view.
                switch(view.getId()) {
                    case R.id.btnSubmit:
                        // Submit first checks that the date text is not empty, then
                        // openEditCommitment checks the date itself.
                        String error = getDateError();
                        if (AppUtils.isNullOrEmpty(error))
                            openEditCommitment();
                        else
                        {
                            String title = getResources().getString(R.string.error);
                            AppUtils.showAlertWithTitle(title, error, null, context);
                        }

                        break;
                    case R.id.txtDate:
                    case R.id.iconDate:
                        datePicker.showDatePicker(context, (TextView) findViewById(R.id.txtDate));
                        break;
                }
            }
        };

        FontHelper.uppercaseText(findViewById(R.id.btnSubmit));
        findViewById(R.id.btnSubmit).setOnClickListener(listener);
        findViewById(R.id.iconDate).setOnClickListener(listener);
        findViewById(R.id.txtDate).setOnClickListener(listener);

        View formLayout = findViewById(R.id.addPastScrollView);
        AppUtils.hideKeyboardOnTouch(formLayout, context);
    }

    /**
     * Returns an error message if date input is empty
     * @return Error message
     */
    private String getDateError(){
        // Checks only the displayed text, not the tag that openEditCommitment reads.
        String errMsg = "";
        TextView txtStartDate = (TextView) findViewById(R.id.txtDate);
        String val = txtStartDate.getText().toString();
        if(AppUtils.isNullOrEmpty(val)) {
            errMsg = getResources().getString(R.string.msg_missing_date);
        }

        return errMsg;
    }
    //endregion
}
