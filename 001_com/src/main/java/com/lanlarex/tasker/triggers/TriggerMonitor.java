/*
 * Runs one daemon thread per workspace that checks every registered trigger, then every registered
 * reset, and sleeps between rounds. TriggerProfile fills both lists through addTrigger and
 * addReset. start launches the loop, and stop ends it by setting a flag, interrupting the thread
 * and joining it. A failure in one check is logged and does not stop the other checks or the loop.
 */
package com.lanlarex.tasker.triggers;

import com.lanlarex.tasker.workspaces.WorkspaceFile;

import java.util.ArrayList;

public class TriggerMonitor implements Runnable {

    /**
     * Pause in milliseconds between polling rounds, so a round starts at most about five times a
     * second.
     */
    private static final int TRIGGER_SLEEP = 200;
    private final WorkspaceFile _workspaceConfigurationFile;
    private final ArrayList<Trigger> _triggerCollection = new ArrayList<>();
    private final ArrayList<Reset> _resetCollection = new ArrayList<>();
    private Thread _thread;
    private boolean _stopped;

    public TriggerMonitor(WorkspaceFile workspaceConfigurationFile) {
        this._workspaceConfigurationFile = workspaceConfigurationFile;
    }

    public void addTrigger(Trigger trigger) {
        _triggerCollection.add(trigger);
        System.out.println(String.format("%d triggers in collection", _triggerCollection.size()));
    }

    public void addReset(Reset reset) {
        _resetCollection.add(reset);
        System.out.println(String.format("%d resets in collection", _resetCollection.size()));
    }

    public void start() {
        // A second start while the thread exists does nothing; run clears _thread when it ends,
        // which allows a later start.
        if (null == _thread) {
            TriggersConfiguration.LOG.info("starting trigger monitor for " + _workspaceConfigurationFile.getName());
            _stopped = false;
            _thread = new Thread(this);
            _thread.setDaemon(true);
            _thread.setName(this.getClass().getName() + ":" + _workspaceConfigurationFile.getName());
            _thread.start();
        }
    }

    public void stop() {
        try {
            if (null != _thread) {
                TriggersConfiguration.LOG.info("Stopping " + _workspaceConfigurationFile.getName());
                _stopped = true;
                // The interrupt wakes the thread from its sleep, so join does not wait out the
                // rest of the pause.
                _thread.interrupt();
                _thread.join();
            }
        } catch (Exception ex) {
            TriggersConfiguration.LOG.error("error stopping trigger monitor for " + _workspaceConfigurationFile.getName(), ex);
        }
    }

    @Override
    public void run() {
        TriggersConfiguration.LOG.info(Thread.currentThread().getName() + " trigger started.");
        // The loop exits when stop sets the flag or when an interrupt arrives during the sleep.
        while (!_stopped) {
            try {
                checkTriggers();
                checkResets();
                Thread.sleep(TRIGGER_SLEEP);
            } catch (InterruptedException ex) {
                System.out.println(Thread.currentThread().getName() + " interrupted");
                break;
            }
        }
        TriggersConfiguration.LOG.info("trigger monitor for " + _workspaceConfigurationFile.getName() + " done.");
        _thread = null;
    }

    private void checkTriggers() {
        int triggersSize = _triggerCollection.size();
        // Triggers are checked in the order they were added; a Throwable from one is logged under
        // its name and the next is still checked.
        for (int i = 0; i < triggersSize; i++) {
            Trigger trigger = _triggerCollection.get(i);
            try {
                trigger.checkForTrigger();
            } catch (Throwable ex) {
                TriggersConfiguration.LOG.error(new Exception("error checking trigger " + trigger.getName(), ex));
            }
        }
    }

    private void checkResets() {
        int resetsSize = _resetCollection.size();
        for (int i = 0; i < resetsSize; i++) {
            Reset reset = _resetCollection.get(i);
            try {
                reset.checkForReset();
            } catch (Throwable ex) {
                TriggersConfiguration.LOG.error(new Exception("error checking reset " + reset.getTrigger().getName(), ex));
            }
        }
    }

    public void clear() {
        // This does not stop the thread; the loop keeps running over whatever is added next.
        _triggerCollection.clear();
        _resetCollection.clear();
    }
}
