package app.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * The API's ISO-8601 date-times, "yyyy-MM-dd'T'HH:mm:ss+hh:mm". Parsing also takes a plain
 * yyyy-MM-dd date, a space for the T, a "Z" or "+hhmm" offset, or no offset (device zone).
 */
public class DateFormatter {

    public static Date parse(String input) throws ParseException {
        String s = input.trim().replace(' ', 'T').replaceFirst("Z$", "+0000").replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
        String pattern = s.length() <= 10 ? "yyyy-MM-dd" : s.length() <= 19 ? "yyyy-MM-dd'T'HH:mm:ss" : "yyyy-MM-dd'T'HH:mm:ssZ";
        return new SimpleDateFormat(pattern, Locale.US).parse(s);
    }

    public static Calendar parseCalendar(String input) throws ParseException {
        Calendar calendar = Calendar.getInstance(Locale.US);
        calendar.setTime(parse(input));
        return calendar;
    }

    public static Date parseDateTime(String input) throws ParseException { return parse(input); }

    public static String format(Date date) {
        String s = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(date);
        return s.substring(0, s.length() - 2) + ":" + s.substring(s.length() - 2);
    }

    public static String formatApiDateTime(Date date) { return format(date); }
}
