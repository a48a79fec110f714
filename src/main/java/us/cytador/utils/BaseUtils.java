/*
 * Static helpers with no shared state, grouped by the banner comments: resource and network
 * checks, image sizing, package lookups, toasts and dialogs, null and empty checks, view-tree
 * searches, soft-keyboard hiding, date formatting, validation, share intents, color shading and
 * TextView parsing. The dialog overloads all funnel into one full-argument method that fills in
 * default labels and handlers. The cancellable dialog does the same through a private overload.
 * Date helpers build a fresh US-locale SimpleDateFormat on every call, and ISO strings are read
 * through ISO8601DateParser.parse. Parse failures are printed and turned into an empty string,
 * null or zero rather than thrown.
 */
package us.cytador.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import us.cytador.Constants;
import us.cytador.R;
import us.cytador.activities.BaseActivity;

/**
 * BaseUtils class:
 *
 * This class provides some basic functionality for Android Views. These
 * helper methods can be safely used in any Activity.
 */
public class BaseUtils {

    /****************************
     ******** UI Methods ********
     ****************************/

    /**
     * parseCSV returns only the indexed element of a CSV string
     * @param base
     * @param sourceArrayResId
     * @param urlIndex
     * @return
     */
    public static String[] parseCSVArray(BaseActivity base, int sourceArrayResId, int urlIndex) {
        String[] tempArray = base.getResources().getStringArray(sourceArrayResId);
        String[] result = new String[tempArray.length];
        List<String> linksList = new ArrayList<String>();
        for (String elem : tempArray) {
            String[] fields = elem.split(",", 2);
            linksList.add(fields[urlIndex]);
        }
        // result was sized to the input length, so toArray fills it in place and the returned
        // array keeps one entry per resource element.
        result = linksList.toArray(result);
        return result;
    }

    /**
     * Checks for Internet Connectivity
     * @param ctx
     * @return
     */
    public static boolean isNetworkAvailable(Context ctx) {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The method is false when the service is unavailable or there is no active network.
        // Otherwise it reports whether the active network is connected.
        if (connectivityManager != null) {
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetworkInfo != null)
                return activeNetworkInfo.isConnected();
        }
        return false;
    }

    /**
     * Full screen image set.
     * Scales the image height-wise to fill up the screen real-estate available.
     * Useful for wide images.
     * @param currentActivity the current activity.
     * @param image the Drawable containing the image.
     * @param view it will be casted into Linear or Relative Layout ParamInstance.
     * @param baseLayoutType either Relative or Linear
     * @param scaleWidthWise to always scale to the screen width. (use for landscape masthead/background images)
     */
    public static void scaleMasthead(Context currentActivity, BitmapDrawable image, ImageView view,
                                      Constants.BaseLayoutType baseLayoutType, Boolean scaleWidthWise) {

        //Get the dimensions of the device
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) currentActivity).getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The context must really be an Activity, or the cast above throws ClassCastException.
        int height = dm.heightPixels;
        int width = dm.widthPixels;

        //Analyze how the width and  height of the device relate to the image
        //dimensions. Then choose which direction to scale based on that.
        float imageScaleWidth = (float) width / image.getBitmap().getWidth();
        float imageScaleHeight = (float) height / image.getBitmap().getHeight();
        float scaleFactor = imageScaleWidth;
        // The smaller ratio keeps both sides within the screen. For a 1080x1920 screen and a
        // 540x1280 image, the ratios are 2.0 and 1.5, so the image becomes 810x1920. With
        // scaleWidthWise set, the width ratio 2.0 always wins, giving 1080x2560.
        if (!scaleWidthWise && imageScaleHeight < imageScaleWidth) {
            scaleFactor = imageScaleHeight;
        }

        int widthInPixels , heightInPixels;
        // Casting to int truncates any fractional pixel.
        widthInPixels = (int) (image.getBitmap().getWidth() * scaleFactor);
        heightInPixels = (int) (image.getBitmap().getHeight() * scaleFactor);

        //Finally set the params.
        switch(baseLayoutType) {
            // A layout type with no case here leaves the view's params unchanged. A null type
            // throws NullPointerException at the switch.
            case Linear:
                view.setLayoutParams(new LinearLayout.LayoutParams(widthInPixels, heightInPixels));
                break;
            case Relative:
                view.setLayoutParams(new RelativeLayout.LayoutParams(widthInPixels, heightInPixels));
                break;
        }

    }

    /**
     * The store package counts as installed only when its label is neither "Market" nor "My Apps".
     * An absent package gives false.
     */
    public static boolean isGooglePlayInstalled(Context context) {
        PackageManager packageManager = context.getPackageManager();
        boolean isInstalled;
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(
                    "com.android.vending", PackageManager.GET_ACTIVITIES);
            String label = (String) packageInfo.applicationInfo.loadLabel(packageManager);
            isInstalled =  (label != null && !label.equals("Market") && !label.equals("My Apps"));
        } catch (PackageManager.NameNotFoundException e) {
            isInstalled = false;
        }
        return isInstalled;
    }

    /**
     * Installation means only that the package manager knows the name. The activity list requested
     * is not inspected.
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        try {
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Displays a pop-up overlay with given text.
     * @param message the message to display.
     * @param ctx the current Context.
     */
    public static void showMsg(String message, Context ctx) {
        if (Constants.IS_DEBUG) Log.i("CytaDor", "showMsg Toast - " + message);
        Toast toast = Toast.makeText(ctx, message, Toast.LENGTH_LONG);
        // Centring is applied only when the toast has a view whose message view is a TextView.
        // Any other view type, or no view (text toasts on newer platforms), is ignored.
        try {
            View view = toast.getView();
            TextView v = view == null ? null : (TextView) view.findViewById(android.R.id.message);
            if (v != null) v.setGravity(Gravity.CENTER);
        } catch (ClassCastException e) {
            // Do nothing.
        }
        toast.show();
    }

    public static void showAlertDialog(String errorMsg, String okButton, Context currentContext) {
        showAlertDialog(null, errorMsg, okButton, currentContext, null);
    }

    public static void showAlertDialog(String errorMsg, String okButton, Context currentContext, DialogInterface.OnClickListener listener) {
        showAlertDialog(null, errorMsg, okButton, currentContext, listener);
    }

    public static void showAlertDialog(String errorTitle, String errorMsg, String okButton, Context currentContext) {
        showAlertDialog(errorTitle, errorMsg, okButton, currentContext, null);
    }

    /**
     * A null or empty okButton falls back to R.string.ok_lbl, and a null listener becomes one that
     * just dismisses. The title is set only when non-null. setCancelable(false) stops back presses
     * and outside touches from closing the dialog, so the positive button is the only way out.
     */
    public static void showAlertDialog(String errorTitle, String errorMsg, String okButton, Context currentContext, DialogInterface.OnClickListener listener) {
        String buttonText = okButton;
        if (okButton == null || okButton.length() == 0) {
            //Extract okButton from strings.xml
            buttonText = currentContext.getResources().getString(R.string.ok_lbl);
        }

        DialogInterface.OnClickListener handler = listener;
        if (handler == null) {
            //Expected behavior is dismiss the dialog and move on.
            handler = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {dialog.dismiss();}
            };
        }
        
        AlertDialog.Builder builder = new AlertDialog.Builder(currentContext);
        builder.setMessage(errorMsg)
                .setCancelable(false)
                .setPositiveButton(buttonText, handler);
        if (errorTitle != null) builder.setTitle(errorTitle);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Only the cancel button gets a default handler, which just dismisses. okButtonHandler is
     * passed through as given.
     */
    public static void showCancellableAlertDialog(String errorMsg, String okButton, String cancelButton,
                                                   Context ctx, DialogInterface.OnClickListener okButtonHandler) {
        showCancellableAlertDialog(errorMsg, okButton, cancelButton, ctx, okButtonHandler, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Cancel is simply clicked.
                dialog.dismiss();
            }
        });
    }

    private static void showCancellableAlertDialog(String errorMsg, String okButton, String cancelButton,
                                                   Context ctx, DialogInterface.OnClickListener okButtonHandler,
                                                   DialogInterface.OnClickListener cancelButtonHandler) {
        String okButtonText = okButton;
        String cancelButtonText = cancelButton;
        // Empty labels fall back to R.string.ok_lbl and R.string.cancel_lbl, the same way as in
        // showAlertDialog.
        if (okButton == null || okButton.length() == 0) {
            okButtonText = ctx.getResources().getString(R.string.ok_lbl);
        }
        if (cancelButtonText == null || cancelButtonText.length() == 0) {
            cancelButtonText = ctx.getResources().getString(R.string.cancel_lbl);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setMessage(errorMsg)
                .setCancelable(false)
                .setPositiveButton(okButtonText, okButtonHandler)
                .setNegativeButton(cancelButtonText, cancelButtonHandler);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /***************************
     ******** Validators *******
     ***************************/

    public static boolean isNullOrEmpty(String somestring) {
        // Whitespace-only strings count as non-empty.
        return somestring == null || somestring.length() == 0;
    }

    public static boolean isNullOrZero(Integer some) {
        // equals(0) boxes the literal to Integer, so this compares values, not references.
        return some == null || some.equals(0);
    }

    public static String fixLineBreaks(String str) {
        if (str == null) return null;
        // Only line feeds are replaced, so "a\r\nb" becomes "a\r<br />b".
        return str.replaceAll("\n", "<br />");
    }

    /**
     * A depth-first search that returns an empty list for a null root. A child's matching
     * descendants are added before the child itself: root > A(tag "x") > B(tag "x") yields [B, A].
     * Matching uses equals, so the tag must be an equal String.
     */
    public static ArrayList<View> getViewsByTag(ViewGroup root, String tag) {
        ArrayList<View> allViews = new ArrayList<View>();
        int childCount = 0;
        if (root != null) {
            childCount = root.getChildCount();
        }
        for (int i = 0; i < childCount; i++) {
            View child = root.getChildAt(i);

            if (child instanceof ViewGroup)
                allViews.addAll(getViewsByTag((ViewGroup) child, tag));

            final Object tagObj = child.getTag();
            if (tagObj != null && tagObj.equals(tag)) {
                allViews.add(child);
            }
        }
        return allViews;
    }

    /***************************
     ***** Keyboard Methods ****
     ***************************/
    public static void hideSoftKeyboard(Activity activity) {
        hideSoftKeyboard(activity, null);
    }

    /**
     * The view's window token is used when a view is given, otherwise the currently focused view's
     * token. With neither, nothing happens.
     */
    public static void hideSoftKeyboard(Activity activity, View view) {
        final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View windowToken = view;
        if (view == null) windowToken = activity.getCurrentFocus();
        if (windowToken != null && imm != null) {
            imm.hideSoftInputFromWindow(windowToken.getWindowToken(), 0);
        }
    }

    /**
     * Set up touch listener for non-EditText views to hide keyboard.
     * @param view
     * @param context
     */
    public static void hideSoftKBOnTouch(View view, final Activity context) {
        //Set up touch listener for non-EditText views to hide keyboard.
        if (!(view instanceof EditText)) {
            // setOnTouchListener replaces any listener the view already had. Returning false
            // leaves the touch unconsumed, so normal click and focus handling still runs.
            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    BaseUtils.hideSoftKeyboard(context, v);
                    return false;
                }

            });
        }
        //If a layout container, iterate over children view items recursively to check for touch listener
        if (view instanceof ViewGroup) {
            // Recursion gives every non-EditText descendant the listener, so a touch anywhere
            // outside a text field hides the keyboard.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                hideSoftKBOnTouch(innerView, context);

            }
        }
    }



    /****************************
     **** Date/Times Methods ****
     ****************************/

    public static String prettyDate(Calendar mday) {
        // The US locale fixes English month names. The date is rendered in the default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("MMMM dd, yyyy", Locale.US);
        Date date = mday.getTime();
        return sdf.format(date);
    }

    public static String prettyDateAbbrevMonth(Calendar mday) {
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy", Locale.US);
        Date date = mday.getTime();
        return sdf.format(date);
    }

    public static String prettyDateNoYearNoTime(String isodate) {
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, MMM dd", Locale.US);

        try {
            // An unparsable string is printed and returns "" instead of throwing.
            Date date = ISO8601DateParser.parse(isodate);
            return sdf.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String prettyShortDateNoTime(String isodate) {
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy", Locale.US);

        try {
            // Same failure handling as prettyDateNoYearNoTime: the stack trace is printed and ""
            // is returned.
            Date date = ISO8601DateParser.parse(isodate);
            return sdf.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String prettyDayOfWeek(Date date) {
        // A null date yields "", like the other Date formatters below.
        if (date == null) return "";
        SimpleDateFormat sdf = new SimpleDateFormat("EEE", Locale.US);
        return sdf.format(date);
    }

    public static String prettyMonth(Date date){
        if (date == null) return "";
        SimpleDateFormat sdf = new SimpleDateFormat("MMM", Locale.US);
        return sdf.format(date);
    }

    public static String prettyDayOfMonth(Date date){
        if (date == null) return "";
        SimpleDateFormat sdf = new SimpleDateFormat("d", Locale.US);
        return sdf.format(date);
    }

    /**
     * returns a pretty time in the format '9:00 AM' or '9:00 PM'.
     * @param date
     * @return
     */
    public static String getPrettyTime(Date date) {
        if (date == null) return "";
        SimpleDateFormat sdf = new SimpleDateFormat("h:mm a", Locale.US);
        return sdf.format(date);
    }

    public static String prettyTimeSpan(Date date1, Date date2) {
        String start = getPrettyTime(date1);
        String end = getPrettyTime(date2);
        // Null ends come back as empty strings, so a null start gives " - 9:00 PM".
        return start + " - " + end;
    }

    /**
     * Both dates are reduced to calendar days in the default zone, then re-read as midnight UTC.
     * Their difference is therefore a whole number of days. 23:00 on one day to 01:00 the next
     * gives 1. A d2 before d1 gives a negative count. A parse failure leaves 0.
     */
    public static long countDayDifference(Date d1, Date d2) {
        long dayCount = 0;
        //set times to 00:00
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String firstdate = dateFormat.format(d1);
        String firstdate_interval = firstdate+" 00:00";
        String lastdate = dateFormat.format(d2);
        String lastdate_interval = lastdate+" 00:00";
        //now consider time intervals for all dates, at 00:00 UTC so a daylight-saving change does not shorten a day
        SimpleDateFormat dateFormat_interval = new SimpleDateFormat("yyyy-MM-dd kk:mm", Locale.US);
        dateFormat_interval.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            d1 = dateFormat_interval.parse(firstdate_interval);
            d2 = dateFormat_interval.parse(lastdate_interval);
            long diff = d2.getTime() - d1.getTime();
            // TimeUnit.convert truncates toward zero. Because both values are exact UTC midnights,
            // nothing is lost here.
            dayCount = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return dayCount;
    }

    public static Calendar getCalInstance(String dateString) {
        // Returns null for a null, empty or unparsable string. Otherwise it returns a US-locale
        // Calendar in the default zone set to the parsed instant.
        if (isNullOrEmpty(dateString)) return null;

        Calendar calInstance = Calendar.getInstance(Locale.US);
        Date startingDate = null;
        try {
            startingDate = ISO8601DateParser.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (startingDate != null) {
            calInstance.setTime(startingDate);
            return calInstance;
        }
        return null;
    }

    public static boolean isNumeric(String str)
    {
        // A null argument throws NullPointerException. "-3.5" and "42" match. "+3", "3." and ".5"
        // do not, because digits are required on both sides of the point.
        return str.matches("-?\\d+(\\.\\d+)?");  //match a number with optional '-' and decimal.
    }


    public static Boolean isValidPhoneNum(String cell) {
        String nonDigits = "[^0-9]+";
        // Every non-digit run is stripped before counting, so "(555) 555-0100" has 10 digits and
        // passes, while a leading country code such as "+1 555 555 0100" makes 11 and fails. A
        // null argument throws.
        String num = cell.replaceAll(nonDigits, "");
        return (num.length() == 10);

    }

    /***************************
     ****** Sharing Methods ****
     ***************************/

    public static Intent getShareIntentForUrl(String shareUrl, String shareSubject) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareUrl);
        // The subject extra is added only when non-empty. The URL is always sent as the plain-text
        // body.
        if (!isNullOrEmpty(shareSubject))
            intent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
        return intent;
    }

    /*****************************
     ****** Color Manipulation *****
     *****************************/
    public static int shadeColor(int color, float shade) {
        // A positive shade moves each channel toward 255 and a negative one toward 0, by that
        // fraction of the remaining distance; alpha is kept. A red of 100 is 0.392. With 0.5, (1 -
        // 0.392) * 0.5 + 0.392 = 0.696, giving 177. With -0.5, the result is 0.196, giving 50. The
        // int cast truncates.
        int alpha = Color.alpha(color);
        float red = Color.red(color) / 255f;
        float green = Color.green(color) / 255f;
        float blue = Color.blue(color) / 255f;
        float limit = shade<0.0f ? 0.0f:1.0f;
        if(shade<0.0f) shade = -shade;
        return Color.argb(alpha, (int)(255f*((limit-red)*shade + red)),
                (int)(255f*((limit-green)*shade + green)), (int)(255f*((limit-blue)*shade + blue)));
    }

    /*****************************
     ****** TextView Methods *****
     *****************************/
    public static Integer integerFromTextView(TextView view) {
        String val = view.getText().toString();
        // Empty text gives 0, while text that is not a plain integer gives null, so callers can
        // tell blank from invalid. Surrounding spaces, as in " 12", count as invalid.
        if (BaseUtils.isNullOrEmpty(val)) return 0;
        Integer resultInt;
        try {
            resultInt = Integer.parseInt(val);
        }
        catch (NumberFormatException e) {
            resultInt = null;
        }
        return resultInt;
    }
}
