/*
 * Sets several relay outputs at once without a pulse: ChannelMask selects the outputs and
 * StateMask gives each selected output its new state.
 */
package com.lanlarex.tasker.tasks.actions.relayoutputs;

import com.lanlarex.tasker.tasks.Task;
import com.lanlarex.tasker.tasks.TaskRuntime;
import com.lanlarex.tasker.tasks.actions.Action;
import com.dallelor.system.JANOS;

import java.io.IOException;
import java.util.Json;

public class SetBlockMethod extends Action {

    public SetBlockMethod(Task parentTask, Json paramsJson) {
        super(parentTask, paramsJson);
    }

    @Override
    public void execute(TaskRuntime taskRuntime) throws Throwable {

        try {
            int channel_mask = this.getIntParam("ChannelMask", taskRuntime);
            int state_mask = this.getIntParam("StateMask", taskRuntime);

            // The state mask is passed first and the channel mask second, the same order the pulse
            // actions use.
            JANOS.setOutputStates(state_mask, channel_mask);
            return;

        } catch (IOException ex) {
            throw new java.io.IOException("Error setting block").initCause(ex);
        }

    }

}
