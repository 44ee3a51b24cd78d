/*
 * Resets the usage meter of one relay output. The one-based Channel parameter is converted to the
 * shared meter index that JANOS.resetUsageMeter takes.
 */
package com.lanlarex.tasker.tasks.actions.relayoutputs;

import com.lanlarex.tasker.tasks.Task;
import com.lanlarex.tasker.tasks.TaskRuntime;
import com.lanlarex.tasker.tasks.actions.Action;
import com.dallelor.janoslib.system.UnitConfig;
import com.dallelor.system.JANOS;

import java.util.Json;

public class ResetUsageMeterMethod extends Action {

    public ResetUsageMeterMethod(Task parentTask, Json paramsJson) {
        super(parentTask, paramsJson);
    }

    @Override
    public void execute(TaskRuntime taskRuntime) throws Throwable {
        try {
            int usageChannel = this.getIntParam("Channel", taskRuntime);
            // relay output meters follow the input meters
            int index = (usageChannel - 1) + UnitConfig.getInputCount();
            JANOS.resetUsageMeter(index);
            return;
        } catch (Exception ex) {
            // Any exception is rethrown as an IOException with the original as its cause.
            throw new java.io.IOException("Error resetting relay outputusage meter").initCause(ex);
        }

    }
}
