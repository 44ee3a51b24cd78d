/*
 * Date rule allowing every Nth day counted from the start date, N being DateRecurranceInterval; a
 * given time is returned unchanged on an allowed day or moved forward to the next one.
 */
package com.lanlarex.tasker.schedules.rules;

import com.lanlarex.tasker.schedules.Schedule;

import java.util.Json;

public class DailyDateRule extends DateRuleBase {
    private final int _dateRecurranceInterval;

    public DailyDateRule(Json dateOptionsJson) {
        super(dateOptionsJson);

        _dateRecurranceInterval = dateOptionsJson.getInt("DateRecurranceInterval");
        Schedule.LOG.info(String.format("dateRecurranceInterval: %s", _dateRecurranceInterval));
    }

    @Override
    public long getNextValidDayStart(long time) {
        long nextValidDayStart = time;
        if (time < _startDate.getTime()) {
            return _startDate.getTime();
        }
        // rounded: a day across a daylight saving change is an hour shorter or longer
        long daysSinceStartDate = Math.round((time - _startDate.getTime()) / 86400000.0);

        // E.g. interval 3 and a time 7 days after start: mod is 1, so 2 days are added, reaching
        // day 9.
        int mod = (int) (daysSinceStartDate % _dateRecurranceInterval);
        if (0 != mod) {
            nextValidDayStart += (_dateRecurranceInterval - mod) * 86400000L;
        }
        return nextValidDayStart;
    }

}
