/*
 * Sets up the shared Timer from registry keys under Timers/. The static block arms a once-daily
 * task when DailyExecuteTime is set. init adds a heartbeat task and one repeating task per timer
 * key, then starts the timer. A numeric key name is an interval in seconds, and a key named
 * "daily" repeats every 24 hours from DailyExecuteTime. Task names are the full registry key,
 * while the key's value is only logged here.
 */
package com.dallelor.modbushttppost;

import com.dallelor.janoslib.logger.AppLog;
import com.dallelor.janoslib.timers.RepeatingTask;
import com.dallelor.janoslib.timers.Timer;
import com.dallelor.janoslib.timers.TimerTask;
import com.dallelor.janoslib.utils.DateUtils;
import com.dallelor.system.JANOS;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

public class TimerConfig
{
    public static final String TIMERS_REG_ROOT = Config.REG_ROOT+"Timers/";
    public static final Vector<TimerTask> TimerTasks = new Vector<>();
    private static final Timer _timer = new Timer("Timer");
    private static RepeatingTask _heartbeatTask;
    /**
     * Default daily task has no start time and is never added to the timer; it is replaced only
     * when DailyExecuteTime parses.
     */
    private static RepeatingTask _onceDaily = new RepeatingTask("OnceDailyTask", 86400000L);

    static
    {
        // A missing key keeps the default task; a value that fails to parse as HH:mm:ss is ignored
        // silently.
        final String executionTimeString = JANOS.getRegistryString(TIMERS_REG_ROOT+"DailyExecuteTime", null);
        if (null != executionTimeString)
        {
            try
            {
                final SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");

                Date date = df.parse(executionTimeString);
                System.out.println("executionTime: " + date.getHours());
                long dailyTimeOfDay = DateUtils.getTimeInDay(date.getHours(), date.getMinutes(), date.getSeconds());
                _onceDaily = new RepeatingTask("OnceDaily", 86400000L, dailyTimeOfDay);
                _timer.addTimerTask(_onceDaily);
                AppLog.info("Started Once Daily Timer executing at "+executionTimeString);
            }
            catch (Exception ex)
            {
            }
        }
    }

    public static void init()
    {
        // Create the heartbeat timer
        if (0 < Config.getHeartbeatIntervalInMinutes())
        {
            // Minutes become milliseconds: an interval of 5 gives 300000 ms. Zero or a negative
            // value creates no heartbeat, and getHeartbeatTask then returns null.
            _heartbeatTask = new RepeatingTask("HeartbeatTask", Config.getHeartbeatIntervalInMinutes() * 60L * 1000);
            _timer.addTimerTask(_heartbeatTask);
            AppLog.info("Started Heartbeat Timer");
        }
        // Seeds an "Interval" key when none exists. Its name is neither numeric nor "daily", so
        // the loop below creates no task for it.
        if (null == JANOS.getRegistryString(TIMERS_REG_ROOT+"Interval",null) )
        {
            System.out.println("No Timers defined");
            JANOS.setRegistryString(TIMERS_REG_ROOT+"Interval", "ModbusRange Name");
        }

        final String timerStrings[] = JANOS.getRegistryList(TIMERS_REG_ROOT);
        for (int i=0; i < timerStrings.length; i++)
        {
            String key = TIMERS_REG_ROOT+timerStrings[i];
            String timerValue = JANOS.getRegistryString(key, null);
            if( null != timerValue)
            {
                // Check whether the timer key is a number, an interval in seconds
                boolean isNumeric = isNumeric(timerStrings[i]);
                System.out.println(key+" isNumeric: "+isNumeric);
                // Matches the key name "daily" exactly, ignoring case, so DailyExecuteTime itself
                // is skipped.
                boolean isDaily = !isNumeric && "daily".equalsIgnoreCase(timerStrings[i]);
                if(isNumeric || isDaily )
                {
                    long interval = 86400000L;
                    long startTime = System.currentTimeMillis();
                    if( !isDaily )
                    {
                        // Key "300" gives an interval of 300000 ms (five minutes).
                        interval = Integer.valueOf(timerStrings[i])*1000;
                    }
                    else
                    {
                        String executionTimeString = JANOS.getRegistryString(TIMERS_REG_ROOT+"DailyExecuteTime", null);
                        if (null != executionTimeString)
                        {
                            try
                            {
                                final SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
                                Date date = df.parse(executionTimeString);
                                System.out.println("executionTime: " + date.getHours());
                                // 06:30:00 gives 23400000 ms, added to the start of today.
                                long timeInDay = date.getHours() * 60 * 60 * 1000;
                                timeInDay += date.getMinutes() * 60 * 1000;
                                timeInDay += date.getSeconds() * 1000;
                                System.out.println("timeInDay: "+timeInDay);

                                startTime = DateUtils.getStartOfDay()+timeInDay;
                            }
                            catch (Exception ex)
                            {
                            }
                        }
                    }
                    System.out.println("startTime: " + startTime);
                    // A start already in the past moves forward one interval: a daily time of
                    // 06:00 read at 09:00 first fires tomorrow at 06:00.
                    if( startTime < System.currentTimeMillis())
                    {
                        startTime += interval;
                    }
                    System.out.println("startTime: " + startTime);

                    // Also kept in TimerTasks so other code can find each task by its key name.
                    RepeatingTask timerTask = new RepeatingTask(key, interval, startTime);
                    TimerTasks.addElement(timerTask);
                    _timer.addTimerTask(timerTask);
                    AppLog.info("Started " +key+" timer for " +timerValue);
                }
            }
        }
        // Started after all tasks are added; getTimer returns the same instance.
        _timer.start();
    }

    public static Timer getTimer()
    {
        return _timer;
    }

    public static RepeatingTask getDailyTask()
    {
        return _onceDaily;
    }

    public static RepeatingTask getHeartbeatTask()
    {
        return _heartbeatTask;
    }

    /**
     * True when every character is a digit, for example "300"; "daily" and "Interval" give false.
     */
    private static boolean isNumeric(String s)
    {
        boolean isNumeric = true;
        for (int j = 0; isNumeric && j < s.length(); ++j)
        {
            isNumeric &= Character.isDigit(s.charAt(j));
        }
        return isNumeric;
    }
}
