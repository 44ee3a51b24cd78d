/*
 * Base for reset conditions tied to a trigger: it holds the workspace file, the trigger and a
 * reset flag, and subclasses override checkForReset, which the monitor polls.
 */
package com.lanlarex.tasker.triggers;

import com.lanlarex.tasker.workspaces.WorkspaceFile;

public abstract class Reset {
    protected WorkspaceFile _workspaceConfigurationFile;
    protected Trigger _trigger;
    protected boolean _isReset;
    
    public void setWorkspaceConfigurationFile(WorkspaceFile workspaceConfigurationFile){
        _workspaceConfigurationFile = workspaceConfigurationFile;
    }
    
    void setTrigger(Trigger trigger) {
        _trigger = trigger;
    }
    
    public Trigger getTrigger() {
        return _trigger;
    }
    
    public void clearReset() {
        _isReset = false;
    }

    public void checkForReset() throws Throwable {
    }
    
    /**
     * setTrigger must have been called first, or this throws a NullPointerException.
     */
    protected void resetTrigger() {
        _trigger.resetTrigger();        
    }
}
