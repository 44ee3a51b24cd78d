/*
 * Pulses a group of relay outputs together. ChannelMask picks the outputs, StateMask gives the
 * state each picked output takes during the pulse, and Duration in seconds sets its length.
 */
package com.lanlarex.tasker.tasks.actions.relayoutputs;

import com.lanlarex.tasker.tasks.Task;
import com.lanlarex.tasker.tasks.TaskRuntime;
import com.lanlarex.tasker.tasks.actions.Action;
import com.dallelor.system.JANOS;

import java.io.IOException;
import java.util.Json;

public class PulseBlockMethod extends Action {

    public PulseBlockMethod(Task parentTask, Json paramsJson) {
        super(parentTask, paramsJson);
    }

    @Override
    public void execute(TaskRuntime taskRuntime) throws Throwable {

        try {
            int channel_mask = this.getIntParam("ChannelMask", taskRuntime);
            int state_mask = this.getIntParam("StateMask", taskRuntime);
            double duration = this.getDoubleParam("Duration", taskRuntime);
            // Seconds become whole milliseconds by truncation: 2.5 gives 2500, 0.0004 gives 0.
            int duration_millis = (int) (duration * 1000);
            JANOS.setOutputPulsed(state_mask, channel_mask, duration_millis);
            return;

        } catch (IOException ex) {
            // Only IOException is wrapped; other exceptions leave execute as they are.
            throw new java.io.IOException("Error pulsing block").initCause(ex);
        }

    }

}
