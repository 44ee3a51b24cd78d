/*
 * Briefly flips one digital input's inversion registry setting, then restores it. execute reads
 * the current string, writes the opposite, sleeps for "Duration" seconds on the calling thread,
 * then writes back the string it read. Any failure, including an interrupted sleep, is rethrown as
 * an IOException.
 */
package com.lanlarex.tasker.tasks.actions.digitalinputs;

import com.lanlarex.tasker.tasks.Task;
import com.lanlarex.tasker.tasks.TaskRuntime;
import com.lanlarex.tasker.tasks.actions.Action;
import com.dallelor.system.JANOS;

import java.io.IOException;
import java.util.Json;

public class DinSoftPulse extends Action {
    public DinSoftPulse(Task parentTask, Json paramsJson) {
        super(parentTask, paramsJson);
    }

    @Override
    public void execute(TaskRuntime runtime) throws Throwable {
        try {
            int channel = getIntParam("Channel", runtime);
            double duration = getDoubleParam("Duration", runtime);

            String oppositeState = "true";
            
            String key = String.format("io/inputs/din%d/inversion", channel);
            // A missing key reads as "false", so the pulse then writes "true".
            String state = JANOS.getRegistryString(key, "false");
            if (Boolean.parseBoolean(state.trim()))
                oppositeState = "false";
            
            JANOS.setRegistryString(key, oppositeState);

            try {
                // Duration is in seconds, so 0.25 becomes 250 ms, and any fraction of a
                // millisecond is truncated.
                Thread.sleep((int)(duration * 1000));
            } finally {
                // The finally block restores the original string even if the sleep throws.
                oppositeState = state; //revert
            
                JANOS.setRegistryString(key, oppositeState);
            }
            
        } catch (Exception ex) {
            throw new IOException("Error resetting digital input usage meter").initCause(ex);
        }
    }
}
