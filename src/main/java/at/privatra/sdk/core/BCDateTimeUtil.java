package at.privatra.sdk.core;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Formats and parses the dates of the services' JSON, in UTC.
 */
public class BCDateTimeUtil {

    /** A UTC timestamp to the second, e.g. 2026-12-15T20:55:00Z */
    public static final String DATE_FORMAT_SHORT_UTC = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    /** An ISO-8601 timestamp with milliseconds and offset, e.g. 2026-12-15T20:55:00.000+01:00 */
    public static final String DATE_FORMAT_LONG = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";

    private static SimpleDateFormat formatter(String format) {
        SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter;
    }

    /**
     * @return the date, or null where the text is missing or does not match the format
     */
    public static Date dateFromString(String text, String format) {
        if (text == null) {
            return null;
        }
        try {
            return formatter(format).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * @return the date in the format, or null for no date
     */
    public static String dateToString(Date date, String format) {
        return date == null ? null : formatter(format).format(date);
    }
}
