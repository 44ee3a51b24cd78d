/*
 * Time-of-day schedule that runs at a start hour and minute, optionally repeating at an interval
 * until an end time, on days chosen by a date rule built from DateOptions. The constructor turns
 * the options into millisecond offsets from the start of a day. An update asks the date rule for
 * the next allowed day, adds the start offset, then steps by the interval past now, moving to the
 * next day once the end is passed.
 */
package com.lanlarex.tasker.schedules.rules;

import com.lanlarex.tasker.schedules.Schedule;
import com.dallelor.janoslib.utils.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Json;

public class ScheduleRule extends ScheduleRuleBase {
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    private final Schedule _schedule;

    private final int _startHour;
    private final int _startMinute;
    private long _dayStartOffset;

    private final int _endHour;
    private final int _endMinute;
    private long _dayEndOffset;
    private boolean _acrossMidnight;

    private final long _repeatIntervalMillis;

    private final DateRuleBase _dateRule;

    public ScheduleRule(Schedule schedule, Json ScheduleRuleJson) {
        _schedule = schedule;

        Json timeOptionsJson = (Json) ScheduleRuleJson.get("TimeOptions");

        Json startJson  = (Json)timeOptionsJson.get("Start");
        _startHour      = startJson.getInt("Hour");
        _startMinute    = startJson.getInt("Minute");

        // A RepeatInterval of zero or less means one run a day, with the end equal to the start
        // and a one-day interval.
        double repeatInterval = timeOptionsJson.getDouble("RepeatInterval");
        if (0f < repeatInterval) {
            String repeatIntervalUnits = timeOptionsJson.getString("RepeatIntervalUnits");
            switch(repeatIntervalUnits) {
                case "Seconds":
                    _repeatIntervalMillis = (long)(repeatInterval * 1000f);
                    break;
                case "Minutes":
                    _repeatIntervalMillis = (long)(repeatInterval * 60000f);
                    break;
                case "Hours":
                    _repeatIntervalMillis = (long)(repeatInterval * 3600000f);
                    break;
                default:
                    // Unknown units fall back to one day.
                    _repeatIntervalMillis = 86400000l;
            }

            Json endJson = (Json) timeOptionsJson.get("End");
            _endHour = endJson.getInt("Hour");
            _endMinute = endJson.getInt("Minute");

        } else {
            _endHour = _startHour;
            _endMinute = _startMinute;

            _repeatIntervalMillis = 86400000l;
        }

        _dayStartOffset = _startHour * 60L * 60 * 1000;
        _dayStartOffset += _startMinute * 60L * 1000;

        _dayEndOffset = _endHour * 60L * 60 * 1000;
        _dayEndOffset += _endMinute * 60L * 1000;

        // Equal start and end with repeating means a full day of repeats: e.g. 08:00 to 08:00
        // every 2 hours gives an end offset of 32 hours.
        if (_dayEndOffset == _dayStartOffset && 0f < repeatInterval) {
            _dayEndOffset += 24 * 60 * 60 * 1000;
        }

        // E.g. 22:00 to 02:00 gives an end offset below the start, so the window counts as opening
        // the day before.
        if (_dayEndOffset < _dayStartOffset) {
            Schedule.LOG.info("Crosses midnight");
            _acrossMidnight = true;
        }

        Json dateOptionsJson = (Json)ScheduleRuleJson.get("DateOptions");
        _dateRule = DateRuleFactory.getRule(dateOptionsJson);
        if (null == _dateRule) {
            throw new RuntimeException("no date rule for " + dateOptionsJson);
        }
    }


    @Override
    public void updateNextExecutionTime() {
        long startOfDay = DateUtils.getStartOfDay();

        _nextExecutionTime = getNextExecutionTime(startOfDay);
    }

    private long getNextExecutionTime(long startOfDay) {
        long now = System.currentTimeMillis();

        long nextExecutionTime = _dateRule.getNextValidDayStart(startOfDay);

        nextExecutionTime += _dayStartOffset;

        if (_acrossMidnight) {
            nextExecutionTime -= 86400000L;
        }

        // After the first computation a stored time not before today's start is kept, so stepping
        // resumes from it; _initialized is still false during the first update.
        if(_initialized && _nextExecutionTime >= startOfDay) {
            nextExecutionTime = _nextExecutionTime;
        }

        long dayEndTime = startOfDay + _dayEndOffset;

        // One-time rules keep their start time even when it is already past.
        if (0 < _repeatIntervalMillis && !(_dateRule instanceof OneTimeDateRule)) {
            long savedNextExecutionTime = nextExecutionTime;

            // step forward by the repeat interval until the next run is in the future
            while(now >= nextExecutionTime) {
                nextExecutionTime = savedNextExecutionTime + _repeatIntervalMillis;

                // E.g. 08:00 to 12:00 every 3 hours at 13:00: 11:00 steps to 14:00, passing the
                // 12:00 end, so recursion yields the next allowed day's 08:00.
                if(dayEndTime >= savedNextExecutionTime && dayEndTime < nextExecutionTime) {
                    if (_acrossMidnight) {
                        nextExecutionTime = startOfDay + _dayStartOffset;
                    } else {
                        nextExecutionTime = getNextExecutionTime(startOfDay + 86400000L);
                    }
                }
                savedNextExecutionTime = nextExecutionTime;
            }
        }

        return nextExecutionTime;
    }

    public long getIntervalTime() {
        return _repeatIntervalMillis;
    }


}
