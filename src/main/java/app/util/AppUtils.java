/*
 * Static helpers shared by the screens. They cover date and time text, color math on packed ARGB
 * ints, alert and confirm dialogs, toasts, hiding the soft keyboard, searching a view tree by tag,
 * parsing query strings, and small null or empty checks. Most date methods only pick a pattern and
 * pass it to formatDate, so a null date gives an empty string instead of an exception. Every
 * dialog helper ends in showAlertDialog or showDialogWithButtons, which fill in a missing button
 * label from string resources before building and showing the dialog.
 */
package app.util;

import app.screen.ScreenRegistry;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import us.cytador.R;

public abstract class AppUtils {

    /**
     * Default positive-button action that showAlertDialog installs when the caller passes no
     * listener. The which argument is ignored.
     */
    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Negative-button action used by both confirm helpers. It only dismisses, so pressing the
     * negative button never runs caller code.
     */
    private static void dismissNegativeDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Gives a calendar-day stamp in yyyy-MM-dd form. That is the same shape
     * DateTimePickerHelper.parseDate accepts.
     */
    public static String formatIsoDate(Date date, TimeZone timeZone) { return formatDate(date, "yyyy-MM-dd", timeZone); }

    /**
     * The calendar is reduced to its instant and a null zone is passed. The text therefore follows
     * the device default zone, not the zone stored in the calendar.
     */
    public static String formatMediumDate(Calendar calendar) { return formatMediumDate(calendar.getTime(), null); }

    public static String formatMediumDate(Date date, TimeZone timeZone) { return formatDate(date, "MMM d, yyyy", timeZone); }

    /**
     * Like the medium form, this uses the device default zone rather than the calendar's own zone.
     */
    public static String formatLongDate(Calendar calendar) { return formatLongDate(calendar.getTime(), null); }

    public static String formatLongDate(Date date, TimeZone timeZone) { return formatDate(date, "MMMM dd, yyyy", timeZone); }

    public static String formatWeekdayDate(Date date, TimeZone timeZone) { return formatDate(date, "EEE, MMM dd", timeZone); }

    public static String formatDayOfMonth(Date date, TimeZone timeZone) { return formatDate(date, "d", timeZone); }

    public static String formatWeekday(Date date,TimeZone timeZone) { return formatDate(date, "EEE", timeZone); }

    public static String formatMonthShort(Date date, TimeZone timeZone) { return formatDate(date, "MMM", timeZone); }

    /**
     * Parses input with DateFormatter, which defines the accepted formats, then writes it as
     * MM/dd/yy. On a ParseException the stack trace is printed and an empty string is returned.
     * The formatter is built on each call, so no SimpleDateFormat instance is shared between
     * threads.
     */
    public static String reformatShortDate(String input) {
        DateFormat outputFormat = new SimpleDateFormat("MM/dd/yy", Locale.US);

        String output = "";
        try {
            Date inputDate = DateFormatter.parse(input);
            output = outputFormat.format(inputDate);
        }
        catch (ParseException ex) {
            ex.printStackTrace();
        }

        return output;
    }

    /**
     * A null zone means the device default zone is used.
     */
    public static String formatTime(Date date) { return formatTime12Hour(date, null); }

    public static String formatTime12Hour(Date date, TimeZone timeZone) { return formatDate(date, "h:mm a", timeZone); }

    public static String formatTimeSeconds(Date date, TimeZone timeZone) { return formatDate(date, "HH:mm:ss", timeZone); }

    /**
     * startDate must be non-null. Date.equals compares exact milliseconds, so two instants in the
     * same minute but different seconds still print as a range, such as "9:00 AM - 9:00 AM".
     */
    public static String formatTimeRange(Date startDate, Date endDate, TimeZone timeZone) {
        if (startDate.equals(endDate)) {
            return AppUtils.formatTime12Hour(startDate, timeZone);
        }

        // If start and end are different, show both
        else {
            return AppUtils.formatTime12Hour(startDate, timeZone) + " - " + AppUtils.formatTime12Hour(endDate, timeZone);
        }
    }

    /**
     * A null zone gives an empty string instead of the device zone's name, so no zone label
     * appears when none was given.
     */
    public static String formatTimeZone(Date date, TimeZone timeZone) {
        if (timeZone == null) { return ""; }
        return formatDate(date, "zz", timeZone);
    }

    public static String formatYear(Date date, TimeZone timeZone) { return formatDate(date, "yyyy", timeZone); }

    /**
     * Moves each RGB channel toward white for a positive fraction, or toward black for a negative
     * one, and keeps alpha. The size of the fraction is the share of the distance covered: 0
     * changes nothing and 1 or -1 reaches the extreme. Example: a red channel of 100 with fraction
     * 0.5 is 0.392 as a float; 0.392 + (1 - 0.392) * 0.5 = 0.696, and 0.696 * 255 = 177.5, which
     * truncates to 177.
     */
    public static int shadeColor(int color, float fraction) {
        int alpha = Color.alpha(color);
        float redFloat = Color.red(color) / 255.f;
        float greenFloat = Color.green(color) / 255.f;
        float blueFloat = Color.blue(color) / 255.f;

        // A fraction of 0 picks white as the target but changes nothing, because each step is
        // multiplied by 0.
        float target = (fraction < 0) ? 0 : 1;
        fraction = (fraction < 0) ? -fraction : fraction;

        redFloat = redFloat + (target - redFloat) * fraction;
        greenFloat = greenFloat + (target - greenFloat) * fraction;
        blueFloat = blueFloat + (target - blueFloat) * fraction;

        // The casts truncate instead of rounding, so a channel can come out one below the exact
        // result.
        return Color.argb(
                alpha,
                (int) (redFloat * 255),
                (int) (greenFloat * 255),
                (int) (blueFloat * 255)
        );
    }

    /**
     * The dialog is not cancelable, so back presses and outside taps do not close it; only its
     * single button does. A null or empty label becomes ok_lbl, a null listener becomes one that
     * dismisses, and a null title leaves the dialog untitled.
     */
    public static void showAlertDialog(String title, String message, String button, Context context, DialogInterface.OnClickListener listener) {
        if (button == null || button.length() == 0) {
            button = context.getResources().getString(R.string.ok_lbl);
        }

        // Create default click listener
        if (listener == null) {
            listener = (dialog, which) -> dismissDialog(dialog, which);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(button, listener);

        // The title is set only when given. In contrast, showDialogWithButtons passes the title to
        // setTitle even when it is null.
        if (title != null) {
            builder.setTitle(title);
        }

        AlertDialog alert = builder.create();
        alert.show();
    }

    public static void showAlert(String message, String button, Context context) { showAlertDialog(null, message, button, context, null); }

    public static void showAlertWithTitle(String title, String message, String button, Context context) { showAlertDialog(title, message, button, context, null); }

    public static void showAlertWithListener(String message, String button, Context context, DialogInterface.OnClickListener listener) { showAlertDialog(null, message, button, context, listener); }

    /**
     * The yes button runs yesListener, which is passed to the builder unchanged even if null. The
     * no button only dismisses. Empty labels are defaulted in showDialogWithButtons.
     */
    public static void showConfirmDialog(String message, String yesButton, String noButton, Context context, DialogInterface.OnClickListener yesListener) {
        AppUtils.showDialogWithButtons(null, message, yesButton, noButton, context, yesListener, (dialog, which) -> AppUtils.dismissNegativeDialog(dialog, which));
    }

    /**
     * The no label is always null, so the negative button always reads cancel_lbl.
     */
    public static void showConfirmWithTitle(String title, String message, String yesButton, Context context, DialogInterface.OnClickListener yesListener) { showDialogWithButtons(title, message, yesButton, null, context, yesListener, (dialog, which) -> AppUtils.dismissNegativeDialog(dialog, which)); }

    /**
     * Shared builder for the two-button dialogs. Null or empty labels become ok_lbl and
     * cancel_lbl. The dialog is not cancelable, so it closes only through one of its buttons.
     */
    private static void showDialogWithButtons(String title, String message, String yesButton, String noButton, Context context, DialogInterface.OnClickListener yesListener, DialogInterface.OnClickListener noListener) {
        if (yesButton == null || yesButton.length() == 0) {
            yesButton = context.getResources().getString(R.string.ok_lbl);
        }

        if (noButton == null || noButton.length() == 0) {
            noButton = context.getResources().getString(R.string.cancel_lbl);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title).setMessage(message)
                .setCancelable(false)
                .setPositiveButton(yesButton, yesListener)
                .setNegativeButton(noButton, noListener);

        AlertDialog alert = builder.create();
        alert.show();
    }

    public static void showToast(String message, Context context) {
        // The message is logged only when ScreenRegistry.debug is set.
        if (ScreenRegistry.debug) { Log.i("SampleApp", "showMsg Toast - " + message); }

        Toast t = Toast.makeText(context, message, Toast.LENGTH_LONG);

        // Before Android R the default toast view can be fetched, and its message TextView is
        // centred. From R on, text toasts return no view, so this step is skipped. A failed cast
        // is ignored so that the toast still shows.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            try {
                // Center text in message if possible
                View view = t.getView();
                if (view != null) {
                    TextView messageTextView = (TextView) view.findViewById(android.R.id.message);
                    if (messageTextView != null) { messageTextView.setGravity(Gravity.CENTER); }
                }
            }
            catch (ClassCastException ignored) { }
        }

        t.show();
    }

    /**
     * Counts calendar days, ignoring time of day. Each date becomes a day in timeZone (device
     * default if null) and is re-parsed at 00:00 UTC, so a daylight-saving change does not shorten a day. The same day gives 0, and
     * consecutive days give 1 even a minute apart across midnight. An earlier secondDate gives a
     * negative count.
     */
    public static long daysBetween(Date firstDate, Date secondDate, TimeZone timeZone) {
        // Compare both dates at midnight
        DateFormat fd = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        if (timeZone != null) { fd.setTimeZone(timeZone); }
        String firstDateString = fd.format(firstDate) + " 00:00";
        String secondDateString = fd.format(secondDate) + " 00:00";

        DateFormat f = new SimpleDateFormat("yyyy-MM-dd kk:mm", Locale.US);
        // Parsing in UTC, which has no daylight saving, makes every day exactly 86,400,000 ms
        // long, so the day division below is exact. In a zone with a 23-hour day, that day would
        // truncate to 0.
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            Date d1 = f.parse(firstDateString);
            Date d2 = f.parse(secondDateString);

            if (d1 != null && d2 != null) {
                long diff = d2.getTime() - d1.getTime();
                // convert truncates toward zero. Because both values are UTC midnights, diff is a
                // whole number of days: 172,800,000 ms gives 2, and -86,400,000 ms gives -1.
                return TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Reached when parsing fails or yields null, so a failure reads as the same day.
        return 0;
    }

    /**
     * Returns null for null input. Each "\n" becomes "<br />"; a preceding "\r" is kept, so "\r\n"
     * turns into "\r<br />".
     */
    public static String nl2br(String text) {
        if (text == null) return null;
        return text.replaceAll("\n", "<br />");
    }

    /**
     * Shared formatter behind the date helpers. A null date gives "". Locale.US keeps month and
     * weekday names in English whatever the device language. A null zone leaves the device default
     * zone. A new SimpleDateFormat is made per call because that class is not thread-safe.
     */
    public static String formatDate(Date date, String format, TimeZone timeZone) {
        if (date == null) { return ""; }

        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
        if (timeZone != null) { sdf.setTimeZone(timeZone); }
        return sdf.format(date);
    }

    /**
     * Returns null for null or empty input, and for text DateFormatter cannot parse. Otherwise it
     * returns a US-locale Calendar in the device default zone, set to the parsed instant.
     */
    public static Calendar parseCalendar(String input) {
        if (isNullOrEmpty(input)) { return null; }

        Calendar calendar = Calendar.getInstance(Locale.US);
        Date date = null;
        try {
            date = DateFormatter.parse(input);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        if (date != null) {
            calendar.setTime(date);
            return calendar;
        }
        else {
            return null;
        }
    }

    /**
     * Weighted brightness from 0 to 255, using 299, 587 and 114 per thousand for red, green and
     * blue. Example: pure red (255, 0, 0) gives 255 * 299 / 1000 = 76.245, which integer division
     * truncates to 76.
     */
    public static int brightness(int color) {
        return (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
    }

    /**
     * Create a new intent to share something
     * @param message The message to share
     * @param subject The subject to include (e.g. an email subject)
     * @return A new intent for sharing
     */
    public static Intent createShareIntent(String message, String subject) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, message);
        // A null or empty subject adds no EXTRA_SUBJECT at all, so receivers never see a blank
        // subject.
        if (!AppUtils.isNullOrEmpty(subject)) {
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }

        return shareIntent;
    }

    /**
     * Depth-first search of root's descendants for tags equal to tag; root itself is never tested.
     * Each child group is searched before the group itself is checked, so matches inside a group
     * come before the group in the list. A null root gives an empty list.
     */
    public static ArrayList findViewsByTag(ViewGroup root, String tag) {
        ArrayList foundViews = new ArrayList();
        int count = (root != null) ? root.getChildCount() : 0;

        for (int i = 0; i < count; i++) {
            View view = root.getChildAt(i);

            if (view instanceof ViewGroup) {
                foundViews.addAll(findViewsByTag((ViewGroup) view, tag));
            }

            final Object viewTag = view.getTag();
            // The view's tag must be non-null and equal to tag. A null tag argument therefore
            // matches nothing.
            if (viewTag != null && viewTag.equals(tag)) {
                foundViews.add(view);
            }
        }

        return foundViews;
    }

    /**
     * Parse a query string
     * @param query The query string to parse
     * @return Map of query string's key-value pairs. (Note that a value can be String or ArrayList.)
     */
    public static HashMap parseQueryString(String query) {
        HashMap output = new HashMap();

        if (isNullOrEmpty(query)) { return output; }

        // Example: "a=1&b=x%20y&a=2&c" gives a -> [1, 2], b -> "x y" and c -> "".
        String[] pairs = query.split("&");

        for (String pair : pairs) {
            // split drops trailing empty parts. So "k=" gives one part and an empty value, "a=b=c"
            // gives three parts and is skipped, and the empty pair from "&&" stores key "" with
            // value "".
            String[] kv = pair.split("=");

            // Only a pair that is just "=" splits into zero parts.
            if (kv.length < 1 || kv.length > 2) { continue; }

            // Store key and value, trying decode if possible; a pair with a malformed escape is skipped
            String key, value;
            try {
                key = URLDecoder.decode(kv[0], "UTF-8");
                // URLDecoder also turns "+" into a space, so "a+b" is stored as "a b".
                value = (kv.length == 2) ? URLDecoder.decode(kv[1], "UTF-8") : "";
            }
            catch (UnsupportedEncodingException | IllegalArgumentException ignored) { continue; }

            // Add to output
            if (output.containsKey(key)) {
                // If key already exists, collect its values in a list

                Object outVal = output.get(key);
                ArrayList list;

                // Initialize a new list based on object class
                if (outVal instanceof String) {
                    // The second value for a key turns the stored String into a list holding the
                    // first value; later values are appended.
                    list = new ArrayList();
                    list.add(outVal);
                }
                else if (outVal instanceof ArrayList) {
                    list = (ArrayList) outVal;
                }
                else { continue; }

                list.add(value);
                output.put(key, list);
            }
            else {
                // If key doesn't exist, just add it
                output.put(key, value);
            }
        }

        return output;
    }

    /**
     * Improve keyboard experience on a view if it is or contains an EditText
     * Specifically, keyboard will disappear when the user touches outside an
     * EditText. If the view contains multiple Views (e.g. a Layout), it will
     * recurse through them and look for EditTexts that it needs to fix.
     * @param root The view to fix
     */
    public static void hideKeyboardOnTouch(View root, Activity activity) {
        // Set up touch listener for non-text box views to hide keyboard.
        if (!(root instanceof EditText)) {
            // Each non-EditText view gets this listener, which replaces any touch listener it
            // already had. Returning false leaves the touch unconsumed, so the view's own click
            // handling still runs after the keyboard is hidden.
            root.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    AppUtils.hideSoftKeyboard(activity, v);
                    return false;
                }
            });
        }

        // If a layout container, iterate over children and seed recursion.
        if (root instanceof ViewGroup) {
            // Children are visited whatever their own type, so every view under root is handled.
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View innerView = ((ViewGroup) root).getChildAt(i);
                hideKeyboardOnTouch(innerView, activity);
            }
        }
    }

    /**
     * Returns true only when the connectivity service exists, there is an active network, and that
     * network reports it is connected. Otherwise it returns false.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo != null) { return networkInfo.isConnected(); }
        }

        return false;
    }

    public static void hideKeyboard(Activity activity) { hideSoftKeyboard(activity, null); }

    public static void hideSoftKeyboard(Activity activity, View editText) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Any view in the same window works, because only its window token is used. That is why
        // the touch handler passes the touched view. A null view falls back to the activity's
        // focused view, and nothing happens if neither exists.
        View focusedEditText = (editText != null) ? editText : activity.getCurrentFocus();

        if (focusedEditText != null && inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(focusedEditText.getWindowToken(), 0);
        }
    }

    /**
     * Empty text gives 0, while text that is not an int gives null. There is no trim, so "12 " and
     * "1.5" both give null, and callers can tell blank input from invalid input.
     */
    public static Integer parseIntText(TextView text) {
        String str = text.getText().toString();
        if (isNullOrEmpty(str)) return 0;

        try {
            return Integer.parseInt(str);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * A color counts as grey when every pair of channels differs by less than 13. Example: (120,
     * 128, 131) has differences 8, 11 and 3, so it is grey; (120, 135, 120) has a difference of
     * 15, so it is not.
     */
    public static boolean isGrayscale(int color) {
        int r = Color.red(color), g = Color.green(color), b = Color.blue(color);
        int delta = 13, deltaRG = Math.abs(r-g), deltaRB = Math.abs(r-b), deltaGB = Math.abs(g-b);
        return (deltaRG < delta && deltaRB < delta && deltaGB < delta);
    }

    public static boolean isNullOrEmpty(String input) {
        return (input == null || input.length() == 0);
    }

    public static boolean isZero(Integer input) {
        // A null value counts as zero.
        return (input == null || input.equals(0));
    }

    public static Boolean isValidPhoneNumber(String input) {
        // Every non-digit is stripped, and exactly ten digits are required. "(123) 456-7890"
        // passes, but "+1 123 456 7890" leaves eleven digits and fails. A null input throws.
        input = input.replaceAll("[^0-9]+", "");

        return (input.length() == 10);
    }
}
