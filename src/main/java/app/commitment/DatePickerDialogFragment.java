package app.commitment;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

/**
 * Date picker dialog that reports the chosen date to its host activity. The host must implement
 * CommitmentListener.
 */
public class DatePickerDialogFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener
{
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the current date as the default date in the picker
        int year, month, day;
        // Arguments must be set before showing. Each missing key falls back to today's value, and
        // month is zero-based as Calendar uses it.
        Bundle bundle = this.getArguments();
        Calendar cal = Calendar.getInstance();
        year = bundle.getInt("year", cal.get(Calendar.YEAR));
        month = bundle.getInt("month", cal.get(Calendar.MONTH));
        day = bundle.getInt("day", cal.get(Calendar.DAY_OF_MONTH));

        // Create a new instance of DatePickerDialog and return it
        return new DatePickerDialog(getActivity(), this, year, month, day);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // make sure activity can receive date picked events
        try {
            mListener = (CommitmentListener) activity;
        } catch (ClassCastException e) {
            // Rethrown with the activity name so a host without the interface fails at attach
            // time, not when a date is picked.
            throw new ClassCastException(activity.toString() + " must implement " + CommitmentListener.class.getName());
        }
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // Do something with the date chosen by the user
        Calendar cal = Calendar.getInstance();
        // Starts from the current instant, so the time-of-day fields keep the current time. Only
        // year, month and day are replaced.
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, day);

        mListener.onDatePicked(cal);
    }

    // Interface to receive date picked event when user selects and closes dialog.
    public interface CommitmentListener {
        void onDatePicked(Calendar date);
    }

    private CommitmentListener mListener;
}
