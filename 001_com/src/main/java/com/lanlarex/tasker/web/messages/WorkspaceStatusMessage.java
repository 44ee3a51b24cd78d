/*
 * Workspace status message with the workspace name and a map from each trigger name to whether
 * that trigger is triggered.
 */
package com.lanlarex.tasker.web.messages;

import java.util.Json;

public class WorkspaceStatusMessage extends TaskerApplicationMessage {


    private final Json _triggersStatus = new Json();

    public WorkspaceStatusMessage(String workspaceName) {
        super("workspace.status");
        super.put("Name", workspaceName);
        super.put("TriggerStatus", _triggersStatus);

    }

    /**
     * Putting the same trigger name again overwrites its flag. The map is stored again under
     * TriggerStatus after every change.
     */
    public void updateTriggerStatus(String triggerName, boolean isTriggered) {
        _triggersStatus.put(triggerName, isTriggered);
        super.put("TriggerStatus", _triggersStatus);

        System.out.println("_triggersStatus = " + _triggersStatus);
        System.out.println("WorkspaceStatusMessage = " + this );
    }

}
