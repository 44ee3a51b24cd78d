/*
 * Base for date rules: reads the StartDate option as yyyy-MM-dd for subclasses, each of which
 * picks through getNextValidDayStart the day a time may run on.
 */
package com.lanlarex.tasker.schedules.rules;

import com.lanlarex.tasker.schedules.Schedule;
import com.dallelor.janoslib.utils.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Json;

public abstract class DateRuleBase {
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Filled only by WeeklyDateRule and indexed by Calendar.DAY_OF_WEEK minus one.
     */
    protected final boolean _daysEnabled[] = new boolean[7];
    protected final Date _startDate;

    public DateRuleBase(Json dateOptionsJson) {
        String startDateString = dateOptionsJson.getString("StartDate");
        System.out.println("startDateString: " + startDateString);

        // This DateUtils.getStartOfDay() value is kept when StartDate is null, empty or
        // unparsable; a parse error is only logged.
        Date startDate = new Date(DateUtils.getStartOfDay());
        if (null != startDateString && !"".equals(startDateString)) {
            try { startDate = DATE_FORMAT.parse(startDateString);
            } catch(ParseException ex) { Schedule.LOG.error(ex); }
        }
        _startDate = startDate;

        System.out.println("startOnDate: " + _startDate);
    }

    public abstract long getNextValidDayStart(long time);
}
