/*
 * Shows a time picker preset from the "hour" and "minute" arguments, falling back to the current
 * time for either, and reports the choice to the host activity. The activity must implement
 * TimeSetCallback, which is checked when the fragment attaches. onTimeSet then builds a Calendar
 * with the picked hour and minute and passes it to that callback.
 */
package app.commitment;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

    public interface TimeSetCallback {
        void onTimeChosen(Calendar c);
    }
    private TimeSetCallback listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the current time as the default values for the picker
        Bundle args = getArguments();
        Calendar c = Calendar.getInstance();

        int hour = args.getInt("hour", c.get(Calendar.HOUR_OF_DAY));
        int minute = args.getInt("minute", c.get(Calendar.MINUTE));

        // Create a new instance of TimePickerDialog and return it
        return new TimePickerDialog(getActivity(), this, hour, minute,
                DateFormat.is24HourFormat(getActivity()));
    }

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        try {
            // The cast fails at attach time, and the error is rethrown with a message naming the
            // required interface.
            listener = (TimeSetCallback) activity;
        } catch(ClassCastException e){
            throw new ClassCastException(activity.toString()
                    + " must implement " + TimeSetCallback.class.getName());
        }
    }

    @Override
    public void onTimeSet(TimePicker view, int h, int m) {
        // Starts from the current moment, so the date, seconds and milliseconds keep today's
        // current values and only the hour and minute change.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, h);
        c.set(Calendar.MINUTE, m);

        listener.onTimeChosen(c);
    }
}
