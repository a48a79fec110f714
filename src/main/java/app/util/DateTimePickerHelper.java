/*
 * Fills date and time TextViews with readable text plus a tag in machine form: yyyy-MM-dd for
 * dates and HH:mm:ss for times. It opens picker dialog fragments seeded from those tags and reads
 * the tags back into Calendars. Each instance remembers the field it last opened a picker for, and
 * the static picking field records which instance opened a picker most recently. setDate and
 * setTime write only when called on that instance, so showDatePicker or showTimePicker must come
 * first, and a result sent to any other instance is dropped.
 */
package app.util;

import app.data.SessionStore;

import app.commitment.TimePickerFragment;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.GregorianCalendar;

import app.commitment.DatePickerDialogFragment;
import us.cytador.activities.DrawerBaseActivity;

/**
 * Date and time picking helpers for text fields
 */
public class DateTimePickerHelper {
    /**
     * Target of this instance's most recent showDatePicker; null until then. timeField plays the
     * same role for showTimePicker.
     */
    private TextView dateField = null;
    private TextView timeField = null;
    /** The helper whose picker was opened last: only it takes the picked value. */
    private static DateTimePickerHelper picking;

    /**
     * viewIDs holds boxed view ids. An id with no view is skipped, but a found view that is not a
     * TextView throws ClassCastException. The color comes from SessionStore for root's context.
     */
    public static void tintViews(ArrayList viewIDs, View root) {
        // Tint, fade and uppercase each listed view
        int color = SessionStore.instance.getDarkerColor(root.getContext());

        for (Object viewId : viewIDs) {
            View view = root.findViewById((int) viewId);
            if (view == null) { continue; }

            TextView tv = (TextView) view;
            tv.setTextColor(color);
            tv.setAlpha(0.65f);
            FontHelper.uppercaseText(tv);
        }
    }

    /**
     * The visible text must be non-empty and the tag must be set. The tag is parsed rather than
     * the text, because setDateField writes the text in the device's locale-dependent medium
     * format.
     */
    public static Calendar getDateFromView(TextView view) {
        // Parse the yyyy-MM-dd value stored in the view's tag
        String date = view.getText().toString().trim();

        if (AppUtils.isNullOrEmpty(date)) { return null; }

        if (view.getTag() == null) { return null; }

        String dateTag = view.getTag().toString().trim();
        return parseDate(dateTag);
    }

    public static Calendar parseDate(String date) {
        // Accepts a four-digit year and a one- or two-digit month and day, so month "3" becomes
        // Calendar index 2. The time of day comes from the current moment. Values such as month 13
        // are not rejected here; the lenient calendar rolls them over. A null date throws.
        if (date.matches("^\\d\\d\\d\\d-\\d\\d?-\\d\\d?$")) {
            String[] dateParts = date.split("-");
            GregorianCalendar calendar = new GregorianCalendar();
            calendar.set(Calendar.YEAR, Integer.parseInt(dateParts[0]));
            calendar.set(Calendar.MONTH, Integer.parseInt(dateParts[1]) - 1);
            calendar.set(Calendar.DATE, Integer.parseInt(dateParts[2]));
            return calendar;
        }
        else {
            return null;
        }
    }

    /** The same instant with its fields in the zone (a null zone keeps the calendar's), as time tags are written. */
    public static Calendar inZone(Calendar calendar, TimeZone zone) {
        if (zone != null) {
            calendar.setTimeZone(zone);
            // Reading a field makes the calendar recompute its fields in the new zone now. Without
            // this, a later set on one field would be combined with fields still computed in the
            // old zone.
            calendar.get(Calendar.DATE);
        }
        return calendar;
    }

    /**
     * Apply the hour and minute from a time tag to an existing Calendar
     * @param calendar Calendar to set time on
     * @param view View to check time tag for
     * @return Same calendar with time applied, or null
     */
    public static Calendar applyTimeTag(Calendar calendar, TextView view) {
        // The calendar is changed in place. It needs non-empty visible text and a tag starting
        // with H:mm:ss or HH:mm:ss; anything else gives null. Only hour and minute are copied, and
        // seconds and milliseconds are zeroed, so tag "9:05:30" gives 09:05:00.000.
        if (calendar == null) { return null; }

        String timeDisplay = view.getText().toString().trim();
        String timeTag = view.getTag() != null ? view.getTag().toString().trim() : "";

        if (AppUtils.isNullOrEmpty(timeDisplay)) { return null; }

        if (timeTag.matches("^\\d\\d?:\\d\\d:\\d\\d")) {
            String[] timeTagParts = timeTag.split(":");
            calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(timeTagParts[0]));
            calendar.set(Calendar.MINUTE, Integer.parseInt(timeTagParts[1]));
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            return calendar;
        }
        else {
            return null;
        }
    }

    /**
     * The text uses the device locale's medium date format. The tag is yyyy-MM-dd, built by
     * TimeUtils.formatIsoDate.
     */
    public void setDateField(TextView dateField, Calendar date) {
        // Return if date or control is null to avoid NPEs
        if (dateField == null || date == null) { return; }

        // Format date for display
        String dateStr = DateFormat.getDateInstance(DateFormat.MEDIUM).format(date.getTime());
        dateField.setText(dateStr);

        // Format date for underlying storage
        int month = date.get(Calendar.MONTH);
        int day = date.get(Calendar.DATE);
        // Calendar.MONTH is zero-based, so March (index 2) is stored as 3.
        dateField.setTag(TimeUtils.formatIsoDate(date.get(Calendar.YEAR), month + 1, day));
    }

    public void setDate(Calendar date) {
        if (picking == this) setDateField(dateField, date);
    }

    /**
     * The text is 12-hour and the tag is 24-hour, so 14:30:15 shows "2:30 PM" with tag "14:30:15".
     * Seconds are kept here, but applyTimeTag later drops them.
     */
    public void setTimeField(TextView timeField, Calendar date) {
        if (timeField == null || date == null) { return; }

        timeField.setText(android.text.format.DateFormat.format("h:mm a", date));
        timeField.setTag(android.text.format.DateFormat.format("HH:mm:ss", date));
    }

    public void setTime(Calendar time) {
        if (picking == this) setTimeField(timeField, time);
    }

    /**
     * The dialog starts at today, or at the date DateFormatter parses from the field's tag. If
     * parsing fails, today is kept. The bundle carries the zero-based month exactly as Calendar
     * reports it.
     */
    public void showDatePicker(DrawerBaseActivity activity, TextView textBox) {
        dateField = textBox;
        picking = this;

        // Start with today as the current date
        final Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        // Use existing value if provided
        if (textBox != null) {
            String existingValue = textBox.getTag() != null ? textBox.getTag().toString().trim() : "";
            if (!AppUtils.isNullOrEmpty(existingValue)) {
                try {
                    Calendar parsedDate = DateFormatter.parseCalendar(existingValue);
                    year = parsedDate.get(Calendar.YEAR);
                    month = parsedDate.get(Calendar.MONTH);
                    day = parsedDate.get(Calendar.DAY_OF_MONTH);
                }
                catch (ParseException ex){
                    ex.printStackTrace();
                }
            }
        }

        Bundle bundle = new Bundle();
        bundle.putInt("year", year);
        bundle.putInt("month", month);
        bundle.putInt("day", day);

        DatePickerDialogFragment fragment= new DatePickerDialogFragment();
        fragment.setArguments(bundle);
        fragment.show(activity.getSupportFragmentManager(),"datePicker");
    }

    /**
     * The dialog starts at the current hour and minute, replaced by the tag's values when the tag
     * matches H:mm:ss. A null tag throws inside the try and is caught, which keeps the current
     * time.
     */
    public void showTimePicker(DrawerBaseActivity activity, TextView textBox) {
        timeField = textBox;
        picking = this;

        final Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        // Use existing value if provided
        if (textBox != null) {
            try {
                String timeTag = textBox.getTag().toString().trim();
                if (timeTag.matches("^\\d\\d?:\\d\\d:\\d\\d")) {
                    String[] timeTagParts = timeTag.split(":");
                    hour = Integer.parseInt(timeTagParts[0]);
                    minute = Integer.parseInt(timeTagParts[1]);
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        Bundle bundle = new Bundle();
        bundle.putInt("hour", hour);
        bundle.putInt("minute", minute);

        TimePickerFragment timePickerFragment= new TimePickerFragment();
        timePickerFragment.setArguments(bundle);
        timePickerFragment.show(activity.getSupportFragmentManager(),"timePicker");
    }
}
