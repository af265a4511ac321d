package com.example.fanglala.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Turns a message's stored time ("yyyy-MM-dd HH:mm:ss") into the short form a message list shows:
 * the time of day for today, 昨天 for yesterday, the date otherwise. A time it can't read is shown
 * as it is.
 */
public class MessageTimeUtils {

    public static String formatTime(String time) {
        if (time == null) {
            return "";
        }
        Date date;
        try {
            // A new formatter is made on every call, since SimpleDateFormat is not thread-safe.
            date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).parse(time);
        } catch (ParseException e) {
            return time;
        }
        Calendar then = Calendar.getInstance();
        then.setTime(date);
        Calendar now = Calendar.getInstance();
        if (sameDay(then, now)) {
            return new SimpleDateFormat("HH:mm", Locale.CHINA).format(date);
        }
        // Going back one day of the year also crosses a year end: on 1 January this checks 31
        // December of the year before.
        now.add(Calendar.DAY_OF_YEAR, -1);
        if (sameDay(then, now)) {
            return "昨天";
        }
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(date);
    }

    private static boolean sameDay(Calendar a, Calendar b) {
        // Both fields are compared, since the day of year alone repeats every year.
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }
}
