package com.lanlarex.tasker.triggers;

import com.lanlarex.tasker.tasks.Scope;
import com.lanlarex.tasker.tasks.Task;
import com.lanlarex.tasker.tasks.TaskCollection;
import com.lanlarex.tasker.web.messages.ErrorMessage;
import com.lanlarex.tasker.web.messages.WorkspaceStatusMessage;
import com.lanlarex.tasker.workspaces.WorkspaceFile;
import com.dallelor.xchange.MessagePumpEngine;

/**
 * a Trigger can be in one of two states. The Trigger can be in the 'Watching'
 * state, where it is looking for the trigger condition to OCCUR, or it can be
 * in the 'Triggered' state, where it is waiting for the trigger condition to be
 * removed. Whenever the trigger occurs, when it is in the 'Watching' state, the
 * task associated with the trigger is executed by calling the trigger() method.
 */
public abstract class Trigger {

    protected enum STATE {

        WATCHING, TRIGGERED;
    }
    /**
     * New triggers start out watching. Without a Reset they never leave that state, so every
     * occurrence runs the task again.
     */
    private STATE _currentState = STATE.WATCHING;
    protected WorkspaceFile _workspaceConfigurationFile;
    private TriggerProfile _triggerProfile;
    protected Reset _reset;
    private String _taskName;
    private long _lastTriggerTime;
    protected Scope _scope = new Scope();
    protected boolean _errorLogged = false;

    public void setTriggerProfile(TriggerProfile triggerProfile) {
        this._triggerProfile = triggerProfile;
    }

    public String getName() {
        return _triggerProfile.getName();
    }

    public void setReset(Reset reset) {
        _reset = reset;
    }
    
    public void setTaskName(String taskName){
        _taskName = taskName;
    }

    public void setWorkspaceConfigurationFile(WorkspaceFile workspaceConfigurationFile) {
        _workspaceConfigurationFile = workspaceConfigurationFile;
        _workspaceConfigurationFile.getWorkspaceStatusMessage();
    }

    /**
     * called from the derivative class when the trigger occurs, this method
     * checks if the trigger is in the 'watching' state, and if so, it executes
     * the actions associated with the trigger and puts the trigger in the
     * 'triggered' state
     */
    protected void trigger() {
        if (STATE.WATCHING == _currentState) {
            TriggersConfiguration.LOG.info(String.format("trigger %s has been triggered", getName()));
            // if there is no reset for this trigger, remain in the 'watching' state, always
            if (null != _reset) {
                // The state changes before the task thread starts, so a repeat call from the next
                // poll finds the trigger already triggered and does nothing.
                _currentState = STATE.TRIGGERED;
            }
            _lastTriggerTime = System.currentTimeMillis();
            executeTask();

            // send message that trigger has been triggered
            WorkspaceStatusMessage workspaceStatusMessage = _workspaceConfigurationFile.getWorkspaceStatusMessage();
            MessagePumpEngine.postMessage(workspaceStatusMessage.build());
        }
    }

    /**
     * Starts a new thread on every call so a long task never stalls the monitor loop that called
     * trigger(). The task is looked up by name when the thread runs, and an unknown name does
     * nothing. Errors are logged and posted instead of thrown, because no caller waits on the
     * thread.
     */
    private void executeTask() {
        // execute task in separate thread
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    Task task = TaskCollection.GLOBAL.getByTaskName(_taskName);
                    if (null != task) {
                        // The scope is shared by every run of this trigger, so each run overwrites
                        // "trigger.time" just before the task starts.
                        _scope.setVariable("trigger.time", System.currentTimeMillis());
                        task.execute(String.format("Trigger: %s", getName()), _scope);
                    }
                } catch (Throwable ex) {
                    Throwable throwable = new Exception("error trigger executing task '" + _taskName + "' by name", ex);
                    TriggersConfiguration.LOG.error(throwable);
                    ErrorMessage message = new ErrorMessage(throwable);
                    MessagePumpEngine.postMessage(message.build());
                }
            }
        }).start();
    }

    /**
     * returns whether the Trigger is in the 'triggered' state or not
     *
     * @return whether the Trigger is currently still active, that is, it is in
     * the 'triggered' state or not
     */
    public boolean isTriggered() {
        return STATE.TRIGGERED == _currentState;
    }

    /**
     * called to reset the trigger, putting the trigger back into the 'watching'
     * stated so that the next time the trigger condition occurs, it will
     * trigger the actions associated with the trigger
     */
    public void resetTrigger() {
        TriggersConfiguration.LOG.info(String.format("trigger %s has been reset", getName()));
        _currentState = STATE.WATCHING;
        // After a reset, getLastTriggerTime returns 0 until the trigger fires again.
        _lastTriggerTime = 0;

        // send message that trigger has been reset
        WorkspaceStatusMessage workspaceStatusMessage = _workspaceConfigurationFile.getWorkspaceStatusMessage();
        MessagePumpEngine.postMessage(workspaceStatusMessage.build());
    }

    /**
     * Does nothing by default. Polled subclasses override it to test their condition and call
     * trigger() when it holds.
     */
    public void checkForTrigger() throws Throwable {
    }

    public long getLastTriggerTime() {
        return _lastTriggerTime;
    }
}
