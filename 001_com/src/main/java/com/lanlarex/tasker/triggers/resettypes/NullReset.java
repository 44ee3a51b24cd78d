/*
 * Resets a trigger on the first poll after it fires, so the trigger stays active for at most one
 * check; no configuration is held.
 */
package com.lanlarex.tasker.triggers.resettypes;

import com.lanlarex.tasker.triggers.Reset;
import com.lanlarex.tasker.workspaces.WorkspaceFile;

public class NullReset extends Reset {

    @Override
    public void setWorkspaceConfigurationFile(WorkspaceFile workspaceConfigurationFile) {
        super.setWorkspaceConfigurationFile(workspaceConfigurationFile);
    }
    
    @Override
    public void checkForReset() throws Throwable {
        if (_trigger.isTriggered()) {
            _trigger.resetTrigger();
        }
    }

}
