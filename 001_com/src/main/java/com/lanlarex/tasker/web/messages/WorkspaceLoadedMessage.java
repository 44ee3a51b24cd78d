/*
 * Message of type workspace.loaded that names the workspace and gives its load time in seconds.
 */
package com.lanlarex.tasker.web.messages;

public class WorkspaceLoadedMessage extends TaskerApplicationMessage {


    public WorkspaceLoadedMessage(String workspaceName, double seconds) {
        super("workspace.loaded");
        super.put("WorkspaceName", workspaceName);
        super.put("LoadTime", seconds);
    }


}
