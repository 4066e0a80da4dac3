/*
 * Converts between epoch times and "yyyy-MM-dd HH:mm:ss" text in the device's default time zone.
 */
package com.prilatec.tcb.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtils {
    private static final String FORMAT = "yyyy-MM-dd HH:mm:ss";

    public static String getTime(long millis) {
        // A new SimpleDateFormat per call, since the class is not thread-safe and must not be
        // shared.
        return new SimpleDateFormat(FORMAT, Locale.CHINA).format(new Date(millis));
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss" to Unix seconds; 0 if the text does not parse.
     */
    public static int parseTimeInInt(String time) {
        try {
            // Milliseconds / 1000 fits an int only up to 2^31 seconds after 1970, in early 2038.
            return (int) (new SimpleDateFormat(FORMAT, Locale.CHINA).parse(time).getTime() / 1000);
        } catch (ParseException e) {
            e.printStackTrace();
            return 0;
        }
    }
}
