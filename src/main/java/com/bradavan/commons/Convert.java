package com.bradavan.commons;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Dates to and from the string form the web API writes in its JSON ("yyyy-MM-dd'T'HH:mm:ss", no
 * zone, read in the device's time zone); the local store keeps dates in the same form. A null date
 * gives a null string and back; seconds are the finest unit kept.
 */
public class Convert {
    private static final String JSON_DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss";

    public static String DateToJSONString(Date date) {
        if (date == null)
            return null;
        return new SimpleDateFormat(JSON_DATE_PATTERN).format(date);
    }

    /**
     * Returns null for a null or unreadable string.
     */
    public static Date JSONDateToJavaDate(String jsonDate) {
        if (jsonDate == null)
            return null;
        try {
            return new SimpleDateFormat(JSON_DATE_PATTERN).parse(jsonDate);
        } catch (ParseException e) {
            return null;
        }
    }
}
