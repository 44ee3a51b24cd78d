/*
 * Runs one background thread that walks the shared schedule list about once per target interval.
 * It executes each enabled, loaded schedule whose rule's next execution time falls after the
 * previous check and no later than the current one. start() creates the thread once. Each run()
 * pass stamps the time, calls checkSchedules(), moves the window start forward and adapts the
 * sleep to how long checking took.
 */
package com.lanlarex.tasker.schedules;

import com.lanlarex.tasker.AssemblyInfo;
import com.lanlarex.tasker.schedules.rules.ScheduleRuleBase;
import com.dallelor.janoslib.logger.Logger;
import com.dallelor.janoslib.text.QuickDateFormat;

import java.util.ArrayList;

/**
 * this a singleton object that once started monitors the schedules and ignites execution
 */
public class ScheduleMonitor implements Runnable {


    private static final QuickDateFormat QUICK_DATE_FORMAT = new QuickDateFormat("MM-dd-yy HH:mm:ss");

    private static final Logger LOG = Logger.getLogger(AssemblyInfo.getInstance().getName()
            + "_schedules.log");

    private static final ScheduleMonitor INSTANCE;
    private static Thread THREAD;
    private static int TARGET_INTERVAL;

    static {

        INSTANCE = new ScheduleMonitor();
        THREAD = null;
        TARGET_INTERVAL = 1000;
    }

    /**
     * starts the service
     */
    public static void start() {
        // A null THREAD means not yet started, so repeated calls leave the running thread in
        // place.
        if (null == THREAD) {

            THREAD = new Thread(INSTANCE);
            THREAD.setName(ScheduleMonitor.class.getName());
            THREAD.start();
        }
    }


    /**
     * Starting at Long.MAX_VALUE makes the first window empty, so no rule fires on the first pass.
     */
    private long _lastCheck = Long.MAX_VALUE;
    private long _now;

    @Override
    public void run() {

        LOG.info("Schedule Monitor Starting...");

        long maxElapsed = 0;
        while (true) {
            try {

                _now = System.currentTimeMillis();

                checkSchedules();

                // Set only after checking, so the next window begins exactly where this one ended.
                _lastCheck = _now;

                long elapsed = System.currentTimeMillis() - _now;

                long sleepTime = TARGET_INTERVAL - elapsed;

                if (elapsed > maxElapsed) {

                    maxElapsed = elapsed;
                } else {
                    maxElapsed -= 100;
                }

                // adapt the check interval to how long checking the schedules takes
                if (TARGET_INTERVAL / 2 > sleepTime) {

                    // Reached when checking takes over half the target. For example, target 1000
                    // and elapsed 600 give sleepTime 400 < 500, so the thread sleeps 250 and the
                    // target becomes 1200, capped at 5000.
                    sleepTime = 250;
                    TARGET_INTERVAL = (int) (elapsed * 2);
                    if (TARGET_INTERVAL > 5000) {
                        TARGET_INTERVAL = 5000;
                    }

                } else {
                    // For example, elapsed 100 at target 1000 sleeps 900 and lowers the target to
                    // 990.
                    TARGET_INTERVAL -= 10;
                }

                Thread.sleep(sleepTime);

            } catch (InterruptedException ex) {
            }
        }
    }

    private void checkSchedules() {

        // This is the shared list itself, read by index.
        ArrayList<Schedule> schedules = ScheduleCollection.getSchedules();
        for (int i = 0; i < schedules.size(); i++) {
            Schedule schedule = schedules.get(i);

            if (!schedule.isEnabled() || schedule.isUnloaded()) {
                // skip disabled and or unloaded schedules
                continue;
            }

            ArrayList<ScheduleRuleBase> scheduleRules = schedule.getScheduleRules();

            for (ScheduleRuleBase scheduleRule : scheduleRules) {

                if (null == scheduleRule) {
                    continue;
                }

                try {
                    long nextExecutionTime = scheduleRule.getNextExecutionTime();

                    if (_lastCheck < nextExecutionTime && nextExecutionTime <= _now) {
                        schedule.execute();

                        // Skipped if execute throws a RuntimeException, which is logged below.
                        scheduleRule.updateNextExecutionTime();
                    }
                } catch (RuntimeException ex) {
                    // one failing rule must not stop the monitor
                    LOG.error(ex);
                }
            }
        }
    }
}
