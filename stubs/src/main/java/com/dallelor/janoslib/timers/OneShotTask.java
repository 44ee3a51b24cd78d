// Stand-in for the maker's JANOS library class com.dallelor.janoslib.timers.OneShotTask.
package com.dallelor.janoslib.timers;

public abstract class OneShotTask extends TimerTask {

    // runs once, delay ms after it is made
    protected OneShotTask(String name, long delay) {
        super(name, System.currentTimeMillis() + delay);
    }

    boolean schedule() {
        return false;
    }
}
