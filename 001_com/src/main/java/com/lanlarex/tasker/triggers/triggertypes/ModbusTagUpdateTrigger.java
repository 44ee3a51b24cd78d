/*
 * Fires each time a modbustag.update command arrives through the message pump. The tag name, value
 * and update time are copied into the scope before firing. The constructor registers its handler
 * with MessagePumpEngine at once, and unload removes that same handler instance.
 */
package com.lanlarex.tasker.triggers.triggertypes;

import com.lanlarex.tasker.Unloadable;
import com.lanlarex.tasker.triggers.Trigger;
import com.lanlarex.tasker.workspaces.WorkspaceFile;
import com.dallelor.janoslib.messagepump.MessagePumpAppHandler;
import com.dallelor.janoslib.messagepump.MessagePumpAppMessageListener;
import com.dallelor.xchange.MessagePumpEngine;

import java.util.Json;

public class ModbusTagUpdateTrigger extends Trigger implements Unloadable, MessagePumpAppMessageListener {

    private final Json _paramsJson;
    private final MessagePumpAppHandler _appListener;

    public ModbusTagUpdateTrigger(Json triggerJson) {
        _paramsJson = (Json) triggerJson.get("Params");

        System.out.println("add modbus message pump trigger");

        // The handler routes only the modbustag.update command to this listener; keeping the
        // reference lets unload remove exactly this handler.
        _appListener = new MessagePumpAppHandler(2049)
                .addCommandListener("modbustag.update", this);

        MessagePumpEngine.addListener(_appListener);
    }

    @Override
    public void setWorkspaceConfigurationFile(WorkspaceFile workspaceConfigurationFile) {
        super.setWorkspaceConfigurationFile(workspaceConfigurationFile);
        _workspaceConfigurationFile.addUnloadable(this);
    }

    @Override
    public void unload() {
        MessagePumpEngine.removeListener(_appListener);
    }

    @Override
    public void applicationMessageReceived(Json commandJson) {
        // TagName and Value are read as strings and UpdateTime as a long, so the scope always
        // holds the tag value as text.
        String tagName = commandJson.getString("TagName");
        System.out.println("tagName = " + tagName);
        _scope.setVariable("modbustag.name", tagName);

        String value = commandJson.getString("Value");
        System.out.println("value = " + value);
        _scope.setVariable("modbustag.value", value);

        long updateTime = commandJson.getLong("UpdateTime");
        System.out.println("updateTime = " + updateTime);
        _scope.setVariable("modbustag.updateTime", updateTime);

        // Fires on every message, even when the value repeats the previous one.
        trigger();
    }
}
