/*
 * Fires when one chosen pair of control-panel switches is pressed together. The constructor turns
 * the two configured switch numbers into a bit mask and registers with the shared control panel at
 * once, before any workspace is set. Multi-switch events are compared with that mask, and unload
 * removes the listener.
 */
package com.lanlarex.tasker.triggers.triggertypes;

import com.lanlarex.tasker.TaskerMain;
import com.lanlarex.tasker.Unloadable;
import com.lanlarex.tasker.triggers.Trigger;
import com.lanlarex.tasker.workspaces.WorkspaceFile;
import com.dallelor.janoslib.externalio.controlpanel.ControlPanel;
import com.dallelor.janoslib.externalio.controlpanel.ControlPanelListener;

import java.util.Json;

public class ControlPanelMultiSwitchTrigger extends Trigger
        implements ControlPanelListener, Unloadable {
    private final int _pattern;

    public ControlPanelMultiSwitchTrigger(Json triggerJson) {
        final Json paramsJson = (Json) triggerJson.get("Params");
        final int switch1 = paramsJson.getInt("Switch1");
        final int switch2 = paramsJson.getInt("Switch2");
        // Switch numbers are 1-based: Switch1 = 1 and Switch2 = 3 give 0x01 | 0x04 = 0x05; equal
        // numbers leave a single bit set.
        _pattern = ((1 << (switch1 - 1)) | (1 << (switch2 - 1)));
        System.out.printf("ControlPanelMultiSwitchTrigger switch1 = %d, switch2 = %d, pattern = 0x%02x\n", switch1, switch2, _pattern);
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

    @Override
    public boolean switchesPressed(Object source, int channelMask) {
        System.out.println(String.format("%s.switchesPressed: 0x%02x", toString(), channelMask));
        // Only an exact mask match fires; pressing a third switch as well adds a bit, so 0x07 does
        // not match 0x05.
        if (channelMask == _pattern) {
            trigger();
        }
        return (true);
    }

    /**
     * Single-switch presses are ignored here; both callbacks return true for every event.
     */
    @Override
    public boolean switchPressed(Object source, int channel, int count) {
        return (true);
    }

    @Override
    public void unload() {
        TaskerMain.getControlPanel().removeListener(this);
    }
}
