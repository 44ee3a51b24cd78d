/*
 * Flips one relay output to the opposite of its current state. It reads the full output-state
 * mask, tests the channel's bit, and writes the inverse with JANOS.setOutputRelay. At construction
 * it registers a ToggleRelay device action with the parent task.
 */
package com.lanlarex.tasker.tasks.actions.relayoutputs;

import com.lanlarex.tasker.tasks.Task;
import com.lanlarex.tasker.tasks.TaskRuntime;
import com.lanlarex.tasker.tasks.actions.Action;
import com.dallelor.system.JANOS;

import java.util.Json;

public class ToggleRelayMethod extends Action {

    public ToggleRelayMethod(Task parentTask, Json paramsJson) {
        super(parentTask, paramsJson);

        // Adds this action's ToggleRelay description, with the raw Channel text, to the parent
        // task when the action is created.
        Json deviceActionJson = new Json();
        deviceActionJson.put("type", "ToggleRelay");
        String _channel = this._paramsJson.getString("Channel");
        deviceActionJson.put("name", "jnior");
        deviceActionJson.put("type", "ToggleRelay");
        deviceActionJson.put("channel", _channel);
        _parentTask.addDeviceActionJson(deviceActionJson);
    }

    @Override
    public void execute(TaskRuntime taskRuntime) throws Throwable {
        try {
            int channel = this.getIntParam("Channel", taskRuntime);
            System.out.println(String.format("toggle output %d", channel));
            // Channel 3 tests bit 1 << 2 = 4, so a state mask of 6 reads as on and the relay is
            // then opened.
            boolean state = (JANOS.getOutputStates() & 1 << (channel - 1)) != 0;
            JANOS.setOutputRelay(channel - 1, !state);

        } catch (Exception ex) {
            // Any failure, including reading the output states, is wrapped in an IOException with
            // its cause.
            throw new java.io.IOException("Error toggling channel").initCause(ex);
        }
    }
}
