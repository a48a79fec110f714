/*
 * Drives date and time inputs that are TextViews showing a localized value while their tag holds a
 * machine-readable form. showDatePicker and showTimePicker remember the target input in an
 * instance field and seed a picker dialog from that input's tag or from the current moment. Later,
 * setDatePicker or setTimePicker writes the chosen Calendar back into the remembered input, so a
 * show call must come first on the same instance. The static readers rebuild Calendars from the
 * tags, and adjustFormLabels restyles form labels from the active institution's background color.
 */
package us.cytador.utils;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import us.cytador.activities.BaseActivity;
import us.cytador.authentication.AuthSessionManager;
import us.cytador.fragments.DatePickerFragment;
import us.cytador.fragments.TimePickerFragment;

public class FormUtils {
    /**
     * Input the open date picker belongs to; it stays null until showDatePicker runs, and while it
     * is null setDatePicker does nothing.
     */
    private TextView currentDateInput = null;
    private TextView currentTimeInput = null;

    public void showDatePicker(BaseActivity activity, TextView input){
        this.currentDateInput = input;
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);

        if(input != null){
            String text = "";
            // A tag that is missing, blank or fails to parse leaves today's date as the starting
            // value.
            if(input.getTag() != null){
                text = input.getTag().toString().trim();
            }
            if(!BaseUtils.isNullOrEmpty(text)){
                try {
                    Calendar existingDate = ISO8601DateParser.parseCal(text);
                    year = existingDate.get(Calendar.YEAR);
                    month = existingDate.get(Calendar.MONTH);
                    day = existingDate.get(Calendar.DAY_OF_MONTH);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }

        Bundle args = new Bundle();
        // month is passed zero-based, exactly as Calendar.MONTH returns it.
        args.putInt("year", year);
        args.putInt("month", month);
        args.putInt("day", day);
        DialogFragment newFragment = new DatePickerFragment();
        newFragment.setArguments(args);
        newFragment.show(activity.getSupportFragmentManager(), "datePicker");
    }
    public void setDatePicker(Calendar cal){
        setDateInput(this.currentDateInput, cal);
    }
    public void setDateInput(TextView input, Calendar cal){
        if(input != null && cal != null) {
            // The text is the medium-length localized date for display; the tag stores the year,
            // one-based month and day for later parsing.
            input.setText(DateFormat.getDateInstance(DateFormat.MEDIUM).format(cal.getTime()));
            int month = cal.get(Calendar.MONTH);
            int day = cal.get(Calendar.DAY_OF_MONTH);
            input.setTag(TimeUtils.formatParseableDate(cal.get(Calendar.YEAR), (month + 1), day));
        }
    }

    public void showTimePicker(BaseActivity activity, TextView input){
        this.currentTimeInput = input;
        Calendar cal = Calendar.getInstance();
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        if(input != null) {
            try {
                // A null tag throws here and is caught below, so the picker opens on the current
                // hour and minute; only tags shaped like "9:05:00" or "21:05:00" override them.
                String tag = input.getTag().toString().trim();
                if (tag.matches("^\\d\\d?:\\d\\d:\\d\\d")) {
                    String[] timeparts = tag.split(":");
                    hour = Integer.parseInt(timeparts[0]);
                    minute = Integer.parseInt(timeparts[1]);
                }
            } catch(Exception e){
                e.printStackTrace();
            }
        }
        Bundle args = new Bundle();
        args.putInt("hour", hour);
        args.putInt("minute", minute);
        DialogFragment newFragment = new TimePickerFragment();
        newFragment.setArguments(args);
        newFragment.show(activity.getSupportFragmentManager(), "timePicker");
    }
    public void setTimePicker(Calendar cal){
        setTimeInput(this.currentTimeInput, cal);
    }
    public void setTimeInput(TextView input, Calendar cal){
        if(input != null && cal != null) {
            // The text is 12-hour with AM/PM; the tag is a colon-separated hour, minute and second
            // form that both showTimePicker and setTimeFromInput accept.
            input.setText(android.text.format.DateFormat.format("h:mm a", cal));
            input.setTag(android.text.format.DateFormat.format("kk:mm:ss", cal));
        }
    }

    public static Calendar calendarDateFromInput(TextView input){
        // input must be non-null. Returns null when the text is blank, the tag is missing, or the
        // tag is not a four-digit year, dash, one- or two-digit month, dash, one- or two-digit
        // day.
        if(BaseUtils.isNullOrEmpty(input.getText().toString().trim())){
            return null;
        } else if (input.getTag() == null) {
            return null;
        } else{
            String tag = input.getTag().toString().trim();
            if(tag.matches("^\\d\\d\\d\\d-\\d\\d?-\\d\\d?$")) {
                String[] dateparts = tag.split("-");
                // A new GregorianCalendar starts at the current moment, so the result keeps the
                // current time of day. The tag's month is one-based, so 3 becomes Calendar.MONTH
                // 2.
                GregorianCalendar gCal = new GregorianCalendar();
                gCal.set(Calendar.YEAR, Integer.parseInt(dateparts[0]));
                gCal.set(Calendar.MONTH, (Integer.parseInt(dateparts[1]) -1));
                gCal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dateparts[2]));
                return gCal;
            }
            return null;
        }
    }

    /**
     * Writes the tag's hour and minute into cal itself and returns that same object, zeroing
     * seconds and milliseconds and ignoring the tag's seconds. Returns null without changes when
     * cal is null, the text is blank or the tag does not match.
     */
    public static Calendar setTimeFromInput(Calendar cal, TextView timeInput) {
        if(cal == null)
            return null;

        String value = timeInput.getText().toString().trim();
        String tag = "";
        if(timeInput.getTag() != null)
            tag = timeInput.getTag().toString().trim();

        if(BaseUtils.isNullOrEmpty(value)){
            return null;
        } else {
            if(tag.matches("^\\d\\d?:\\d\\d:\\d\\d")) {
                String[] timeparts = tag.split(":");
                cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(timeparts[0]));
                cal.set(Calendar.MINUTE, Integer.parseInt(timeparts[1]));
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
                return cal;
            }
        }
        return null;
    }

    public static void adjustFormLabels(ArrayList<Integer> labelIds, View newView){
        // Each id must refer to a TextView; ids not found in newView are skipped. Label color
        // comes from the active institution background through shadeColor with -0.3, and the
        // labels are drawn at 65% opacity.
        int bgc = AuthSessionManager.instance.getActiveInstitutionBackgroundColor(newView.getContext());

        for(Integer labelId : labelIds){
            TextView label = ((TextView) newView.findViewById(labelId));
            if(label != null) {
                label.setTextColor(BaseUtils.shadeColor(bgc, -0.3f));
                label.setAlpha(0.65f);
                FontUtils.allCaps(label);
            }
        }
    }

}
