// Stand-in for the maker's JANOS library class com.dallelor.janoslib.timers.RepeatingTask.
package com.dallelor.janoslib.timers;

import com.dallelor.janoslib.logger.AppLog;

import java.util.Vector;

public class RepeatingTask extends TimerTask {
    private final long _period;
    private final Vector<Runnable> _runnables = new Vector<>();

    // first run one period from now
    public RepeatingTask(String name, long period) {
        this(name, period, System.currentTimeMillis() + period);
    }

    // a first run time already past is moved forward by whole periods
    public RepeatingTask(String name, long period, long firstRunTime) {
        super(name, firstRunTime);
        _period = period;
        long now = System.currentTimeMillis();
        if (_nextRunTime < now)
            _nextRunTime += (now - _nextRunTime + period - 1) / period * period;
    }

    public void addRunnable(Runnable runnable) {
        _runnables.addElement(runnable);
    }

    public void run() {
        for (Object runnable : _runnables.toArray()) {
            try {
                ((Runnable) runnable).run();
            } catch (Exception ex) {
                AppLog.error(getName(), ex);
            }
        }
    }

    boolean schedule() {
        _nextRunTime += _period;
        return true;
    }
}
