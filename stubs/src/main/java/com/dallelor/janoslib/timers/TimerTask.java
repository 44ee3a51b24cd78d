// Stand-in for the maker's JANOS library class com.dallelor.janoslib.timers.TimerTask.
package com.dallelor.janoslib.timers;

public abstract class TimerTask implements Runnable {
    private final String _name;
    protected long _nextRunTime;

    protected TimerTask(String name, long firstRunTime) {
        _name = name;
        _nextRunTime = firstRunTime;
    }

    public String getName() {
        return _name;
    }

    public abstract void run();

    // called by the Timer when the task is handed out to run; false = done with it
    abstract boolean schedule();
}
