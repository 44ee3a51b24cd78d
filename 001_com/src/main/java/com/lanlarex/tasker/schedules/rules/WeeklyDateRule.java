/*
 * Date rule for chosen weekdays: the constructor reads one boolean per day name from Days and
 * throws if none is true; getNextValidDayStart moves the given time forward by whole days to the
 * first enabled day.
 */
package com.lanlarex.tasker.schedules.rules;

import com.dallelor.janoslib.utils.DateUtils;

import java.util.Calendar;
import java.util.Json;

public class WeeklyDateRule extends DateRuleBase {

    public WeeklyDateRule(Json dateOptionsJson) {
        super(dateOptionsJson);

        Json daysJson = (Json)dateOptionsJson.get("Days");

        String days[] = DateUtils.DAYS_OF_WEEK_ARRAY;

        boolean atLeastOneDay = false;

        // Flag i comes from DAYS_OF_WEEK_ARRAY[i] but is read by Calendar day minus one, so they
        // match only if that array starts with Sunday.
        for( int i = 0;i < 7;i++ ) {
            String day = days[i];
            _daysEnabled[i] = daysJson.getBoolean(day);
            atLeastOneDay |= _daysEnabled[i];

            System.out.println(day + ": " + _daysEnabled[i]);
        }

        if(!atLeastOneDay) {
            throw new RuntimeException("A weekly schedule must have atleast one day enabled");
        }
    }

    @Override
    public long getNextValidDayStart(long time) {
        long nextValidDayStart = time;

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(nextValidDayStart);

        // E.g. a Wednesday time with only Friday enabled returns that time plus two days.
        for (int i = 0; i < 7; i++) {
            int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
            System.out.println("dayOfWeek: " + dayOfWeek);

            if(_daysEnabled[dayOfWeek - 1]) {
                return cal.getTime().getTime();
            } else {
                nextValidDayStart += 86400000L;
                cal.setTimeInMillis(nextValidDayStart);
            }
        }

        return Long.MIN_VALUE;
    }
}
