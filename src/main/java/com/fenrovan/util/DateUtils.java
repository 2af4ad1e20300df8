/*
 * Converts between Date and second-precision ISO 8601 strings with a numeric zone offset. A fresh
 * SimpleDateFormat is created on each call, so no formatter instance is shared between threads.
 */
package com.fenrovan.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    public static DateFormat ISO8601DateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
    }

    public static Date ISO8601toDate(String dateString) throws ParseException {
        // The 'Z' pattern does not accept a literal Zulu "Z", so replace it with "+0000".
        if (dateString.endsWith("Z")) {
            dateString = dateString.substring(0, dateString.length() - 1) + "+0000";
        }
        final DateFormat iso = ISO8601DateFormat();
        return iso.parse(dateString);
    }

    public static String dateToISO8601(Date date) {
        final DateFormat iso = ISO8601DateFormat();
        // Output uses the formatter's default time zone as a numeric offset such as +0000, never a
        // trailing Z.
        return iso.format(date);
    }
}
