/*
 * Formats and parses dates as minute-precision year-month-day hours:minutes text in UTC, through
 * one shared SimpleDateFormat.
 */
package app.booking;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

final class DateFormatter {
    private static final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);

    static {
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    static String format(Date date) {
        // SimpleDateFormat keeps parse state in the instance, so every use locks the shared
        // formatter.
        synchronized (formatter) {
            return formatter.format(date);
        }
    }

    static Date parse(String dateString) throws ParseException {
        synchronized (formatter) {
            return formatter.parse(dateString);
        }
    }
}
