/*
 * Reformats date strings and turns them into relative-time phrases, parsing with US-locale
 * patterns so month and day names must be in English; both helpers print a parse failure's stack
 * trace and return an empty string instead of throwing.
 */
package Timeline;

import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Utility class for parsing date/time.
 */
public class DateTimeUtils {

    /**
     * Parses datetime with inputPattern and writes it out again with outputPattern; for example
     * "14:30" with "HH:mm" and "hh:mm a" gives "02:30 PM".
     */
    public static String parseDateTime(String datetime, String inputPattern, String outputPattern) {

        SimpleDateFormat inputFormat = new SimpleDateFormat(inputPattern, Locale.US);
        Date date = null;
        String str = "";

        try {
            date = inputFormat.parse(datetime);
            SimpleDateFormat outputFormat = new SimpleDateFormat(outputPattern,Locale.US);
            str = outputFormat.format(date);

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return str;
    }

    public static String getRelativeTimeSpan(String dateTime, String pattern) {
        SimpleDateFormat simpledateformat = new SimpleDateFormat(pattern,Locale.US);
        try {
            // DateUtils measures the parsed instant against the current time and returns text such
            // as "5 minutes ago".
            return DateUtils.getRelativeTimeSpanString(simpledateformat.parse(dateTime).getTime()).toString();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return "";
    }

}
