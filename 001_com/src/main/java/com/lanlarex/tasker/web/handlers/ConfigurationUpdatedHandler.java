/*
 * Reacts to a configuration-updated message by setting the workspace directory's last-modified
 * time to now, then forcing the file system monitor to run a check at once.
 */
package com.lanlarex.tasker.web.handlers;

import com.lanlarex.tasker.Config;
import com.lanlarex.tasker.FileSystemMonitor;
import com.dallelor.janoslib.messagepump.MessagePumpAppMessageListener;

import java.util.Json;

@SuppressWarnings({"UtilityClassWithoutPrivateConstructor", "unused"})
public class ConfigurationUpdatedHandler implements MessagePumpAppMessageListener {


    @Override
    public void applicationMessageReceived(final Json commandJson) {
        Config.TASKER_WORKSPACE_DIRECTORY.setLastModified(System.currentTimeMillis());
        FileSystemMonitor.forceCheck();
    }


}
