/*
 * Turns durations given in milliseconds or minutes into text, such as spelled-out unit lists,
 * half-hour "hours" labels, one-decimal hour figures and "2h 15m" forms. It also builds
 * zero-padded clock times, US and ISO dates and ISO timestamps from calendar fields. Every method
 * is static and keeps no state; the minute formatters reuse formatMinutes(int), and the date and
 * time builders pad through getLeadingZero.
 */
package app.util;

import android.util.Log;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class TimeUtils {
    /**
     * Walks TimeUnit downward from firstUnit to lastUnit, which must be firstUnit or a smaller
     * unit, taking as many whole units as fit and carrying the remainder to the next unit. Zero,
     * negative amounts and amounts below one lastUnit give "0 " plus the unit name, e.g. "0
     * seconds".
     */
    public static String formatMillis(long durationInMillis, TimeUnit firstUnit, TimeUnit lastUnit) {
        long millis = durationInMillis;
        StringBuilder res = new StringBuilder();
        TimeUnit biggest = firstUnit;
        while (millis > 0) {
            long factor = biggest.convert(millis, TimeUnit.MILLISECONDS);
            if (factor > 0) {
                millis -= biggest.toMillis(factor);
                res.append(factor).append(" ")
                        .append(biggest.name().toLowerCase(Locale.US));
                // factor is at least 1 here, so this fires only for exactly 1 and drops the
                // trailing "s", turning "1 hours" into "1 hour".
                if (factor < 2)
                    // XXX: correct a unit grammar
                    res.deleteCharAt(res.length() - 1);
                res.append(", ");
            }
            if (biggest == lastUnit)
                break;
            // TimeUnit ordinals run from nanoseconds upward, so subtracting one moves to the next
            // smaller unit.
            biggest = TimeUnit.values()[biggest.ordinal() - 1];
        }
        if (res.lastIndexOf(", ") < 0)
            return "0 " + lastUnit.name().toLowerCase(Locale.US);
        // put "and" for last unit
        res.deleteCharAt(res.length() - 2);
        int i = res.lastIndexOf(", ");
        if (i > 0) {
            // delete last ','
            res.deleteCharAt(i);
            // insert 'and' before last ','
            res.insert(i, " and");
        }
        return res.toString();
    }

    public static String formatMinutes(int minutes, TimeUnit firstUnit, TimeUnit lastUnit) {
        return formatMillis(minutes * 60 * 1000, firstUnit, lastUnit);
    }

    public static String formatTarget(String minStr){
        double minutes = Double.parseDouble(minStr);
        // Truncates fractional minutes.
        int wholeMinutes = (int) minutes;
        String hourString = formatMinutes(wholeMinutes);
        // "hour" is singular only for exactly "1" or "0.5"; 90 minutes give "1.5 hours" and 20
        // minutes give "0 hours".
        return hourString + ((hourString.equals("1") || hourString.equals("0.5")) ? " hour" : " hours");
    }
    public static String formatTarget(int minutes){
        String hourString = formatMinutes(minutes);
        return hourString + ((hourString.equals("1") || hourString.equals("0.5")) ? " hour" : " hours");
    }

    public static String format(String minStr){
        double minutes = Double.parseDouble(minStr);
        return format(minutes);
    }

    public static String format(Double minutes){
        double num = minutes;
        // Rounds the hours to one decimal with DecimalFormat's default half-even mode, so 100
        // minutes (1.666… hours) give "1.7".
        DecimalFormat df = new DecimalFormat("0.0");
        return df.format(num/60);
    }

    public static String formatMinutes(String minStr){
        double minutes = Double.parseDouble(minStr);
        int wholeMinutes = (int) minutes;
        return formatMinutes(wholeMinutes);
    }

    public static String formatMinutes(int minutes){
        int hours = minutes / 60; //since both are ints, you get an int
        int minutesFigure = minutes - ((hours * 60));
        // Rounds down to the half hour: 89 minutes give "1", while both 90 and 119 give "1.5".
        return (minutesFigure >= 30 ? (hours + ".5") : (hours + ""));
    }

    public static int getMinutesFromFormattedHoursOnly(CharSequence formatted){
        // Expects formatTarget output, so "1.5 hours" gives 90. formatted must be a
        // String instance or the cast throws.
        String str = ((String) formatted).split(" ")[0];
        Log.i("CytaDor", "minutes from: " + formatted + " equals: " + str);
        // The cast truncates, so "1.7 hours" gives 102 minutes rather than the 100 that produced
        // it.
        return (int)(Double.parseDouble(str) * 60);
    }

    public static String formatTime(int hours, int minutes, Integer seconds){
      return getLeadingZero(hours) + ":" + getLeadingZero(minutes) + ((seconds != null) ? ":" + getLeadingZero(seconds) : "");
    }
    public static String formatTime(int hours, int minutes, Integer seconds, int hours24){
        // hours24 acts only as a flag: 0 appends " AM" and any other value appends " PM".
        return getLeadingZero(hours) + ":" + getLeadingZero(minutes) + ((seconds != null) ? ":" + getLeadingZero(seconds) : "") + (hours24 == 0 ? " AM": " PM");
    }

    public static String getLeadingZero(int i){
        // Pads only one-character numbers: 5 gives "05", 12 stays "12", and -5 stays "-5".
        return "" + (("" + i).length() == 1 ? "0" : "") + i;
    }

    public static String formatDate(int year, int month, int day){
        return getLeadingZero(month) + "/" + getLeadingZero(day) + "/" + year;
    }
    public static String formatIsoDate(int year, int month, int day){
        return year + "-" + getLeadingZero(month) + "-" + getLeadingZero(day);
    }


    public static String getTimeZoneOffset() {
        TimeZone tz = TimeZone.getTimeZone("GMT");
        Calendar calendar = Calendar.getInstance(tz, Locale.getDefault());
        SimpleDateFormat sdfZ = new SimpleDateFormat("Z", Locale.US);
        // getTime() is an instant, so the "Z" pattern renders the offset of the formatter's
        // default zone at that instant, e.g. "-0500", which the substrings reshape into "-05:00".
        String timeZoneOffset = sdfZ.format(calendar.getTime());
        return timeZoneOffset.substring(0, 3)+":"+timeZoneOffset.substring(3, 5);
    }

    public static String formatIsoDateTime(Calendar date){
        int month = date.get(Calendar.MONTH);
        int day = date.get(Calendar.DAY_OF_MONTH);
        // Calendar.MONTH is zero-based, hence the +1. The time is fixed at midnight, and the
        // offset is the device's current one, not necessarily the one in force on that date.
        return formatIsoDate(date.get(Calendar.YEAR), (month + 1), day) + "T00:00:00" + getTimeZoneOffset();
    }

    public static String formatRequestDate(Calendar date){
        return formatIsoDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH) + 1, date.get(Calendar.DAY_OF_MONTH));
    }

    // The balance is in minutes; null counts as 0.
    public static String formatBalance(Integer minutes){
        return formatTarget(minutes == null ? 0 : minutes);
    }

    public static String formatDurationTiny(int minutes){
        int remain = minutes % 60;
        // For 135 minutes, remain is 15 and (135 - 15) / 60 is 2, giving "2h 15m".
        return String.format("%dh %02dm", (minutes - remain) / 60, remain);
    }
}
