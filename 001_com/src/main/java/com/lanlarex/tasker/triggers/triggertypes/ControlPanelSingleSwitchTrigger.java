/*
 * Fires when a configured control-panel switch is pressed, or on any switch when the configured
 * number is -1. The pressed channel is stored in the scope as trigger.controlpanelswitch before
 * firing. The listener is registered with the shared control panel in the constructor and removed
 * in unload.
 */
package com.lanlarex.tasker.triggers.triggertypes;

import com.lanlarex.tasker.TaskerMain;
import com.lanlarex.tasker.Unloadable;
import com.lanlarex.tasker.tasks.Scope;
import com.lanlarex.tasker.triggers.Trigger;
import com.lanlarex.tasker.workspaces.WorkspaceFile;
import com.dallelor.janoslib.externalio.controlpanel.ControlPanel;
import com.dallelor.janoslib.externalio.controlpanel.ControlPanelListener;

import java.util.Json;

public class ControlPanelSingleSwitchTrigger extends Trigger
        implements ControlPanelListener, Unloadable {
    private final int _switch;

    public ControlPanelSingleSwitchTrigger(Json triggerJson) {
        final Json paramsJson = (Json) triggerJson.get("Params");
        // A value of -1 acts as a wildcard meaning any switch.
        _switch = paramsJson.getInt("Switch");
        final ControlPanel controlPanel = TaskerMain.getControlPanel();
        controlPanel.addListener(this);
        controlPanel.monitorSwitches();
    }

    @Override
    public void setWorkspaceConfigurationFile(
            WorkspaceFile workspaceConfigurationFile) {
        super.setWorkspaceConfigurationFile(workspaceConfigurationFile);
        workspaceConfigurationFile.addUnloadable(this);
    }

    /**
     * Presses of several switches at once are ignored by this trigger.
     */
    @Override
    public boolean switchesPressed(Object source, int channelMask) {
        return (true);
    }

    @Override
    public boolean switchPressed(Object source, int channel, int count) {
        System.out.println(String.format("%s.switchPressed: %d", toString(),
                channel));

        if ((-1 == _switch) || (channel == _switch)) {
            // In wildcard mode each press gets a fresh Scope, so variables from the previous press
            // are dropped; with a fixed switch the existing scope is reused.
            if (-1 == _switch)
                _scope = new Scope();

            _scope.setVariable("trigger.controlpanelswitch", channel);

            trigger();
        }
        return (true);
    }

    @Override
    public void unload() {
        TaskerMain.getControlPanel().removeListener(this);
    }
}
