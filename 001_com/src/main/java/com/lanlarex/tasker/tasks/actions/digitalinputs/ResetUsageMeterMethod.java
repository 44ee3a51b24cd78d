/*
 * Resets the usage meter of one digital input. The one-based "Channel" parameter is passed to
 * JANOS as a zero-based index, and any exception is wrapped in an IOException.
 */
package com.lanlarex.tasker.tasks.actions.digitalinputs;

import com.lanlarex.tasker.tasks.Task;
import com.lanlarex.tasker.tasks.TaskRuntime;
import com.lanlarex.tasker.tasks.actions.Action;
import com.dallelor.system.JANOS;

import java.io.IOException;
import java.util.Json;

public class ResetUsageMeterMethod extends Action {
    public ResetUsageMeterMethod(Task parentTask, Json paramsJson) {
        super(parentTask, paramsJson);
    }

    @Override
    public void execute(TaskRuntime runtime) throws Throwable {
        try {
            int channel = getIntParam("Channel", runtime);

            // Channel 1 maps to meter index 0.
            JANOS.resetUsageMeter(channel-1);
            
        } catch (Exception ex) {
            throw new IOException("Error resetting digital input usage meter").initCause(ex);
        }
    }
}
