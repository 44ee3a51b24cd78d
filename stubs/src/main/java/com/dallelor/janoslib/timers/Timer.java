// Stand-in for the maker's JANOS library class com.dallelor.janoslib.timers.Timer.
package com.dallelor.janoslib.timers;

import com.dallelor.janoslib.threading.ThreadPool;

import java.util.Vector;

public class Timer implements Runnable {
    private final String _name;
    private final Vector<TimerTask> _tasks = new Vector<>();

    public Timer(String name) {
        _name = name;
    }

    // tasks may be added before or after start
    public void addTimerTask(TimerTask task) {
        synchronized (_tasks) {
            _tasks.addElement(task);
            _tasks.notifyAll();
        }
    }

    public void start() {
        Thread thread = new Thread(this, _name);
        thread.setDaemon(true);
        thread.start();
    }

    // due tasks run on pool threads, so a slow one does not hold up the others
    public void run() {
        synchronized (_tasks) {
            while (true) {
                long now = System.currentTimeMillis();
                long next = now + 60000;
                for (int i = _tasks.size() - 1; i >= 0; i--) {
                    TimerTask task = _tasks.elementAt(i);
                    if (task._nextRunTime <= now) {
                        ThreadPool.execute(task);
                        if (!task.schedule()) {
                            _tasks.removeElementAt(i);
                            continue;
                        }
                    }
                    next = Math.min(next, task._nextRunTime);
                }
                try {
                    _tasks.wait(Math.max(1, next - now));
                } catch (InterruptedException ex) {
                    return;
                }
            }
        }
    }
}
