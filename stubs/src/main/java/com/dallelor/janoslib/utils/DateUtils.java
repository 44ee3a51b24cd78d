// Stand-in for the maker's JANOS library class com.dallelor.janoslib.utils.DateUtils.
package com.dallelor.janoslib.utils;

import java.util.Calendar;

public class DateUtils {
    // indexed by Calendar.DAY_OF_WEEK - 1
    public static final String[] DAYS_OF_WEEK_ARRAY = { "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday",
            "Friday", "Saturday" };
    public static final String[] DAYS_OF_WEEK_ABBRV_ARRAY = { "Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat" };

    public static long now() {
        return System.currentTimeMillis();
    }

    // local midnight today
    public static long getStartOfDay() {
        return getTimeInDay(0, 0, 0);
    }

    public static long getStartOfHour() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    // today at hours:minutes:seconds local time
    public static long getTimeInDay(int hours, int minutes, int seconds) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, hours);
        cal.set(Calendar.MINUTE, minutes);
        cal.set(Calendar.SECOND, seconds);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }
}
