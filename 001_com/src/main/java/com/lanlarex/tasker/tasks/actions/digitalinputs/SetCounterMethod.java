/*
 * Sets one digital input's counter to the "Value" parameter. The one-based "Channel" is converted
 * to the zero-based index JANOS takes, and failures surface as an IOException with the cause
 * attached.
 */
package com.lanlarex.tasker.tasks.actions.digitalinputs;

import com.lanlarex.tasker.tasks.Task;
import com.lanlarex.tasker.tasks.TaskRuntime;
import com.lanlarex.tasker.tasks.actions.Action;
import com.dallelor.system.JANOS;

import java.io.IOException;
import java.util.Json;

public class SetCounterMethod extends Action {
    public SetCounterMethod(Task parentTask, Json paramsJson) {
        super(parentTask, paramsJson);
    }

    @Override
    public void execute(TaskRuntime runtime) throws Throwable {
        try {
            int channel = getIntParam("Channel", runtime);
            int value = getIntParam("Value", runtime);

            // For example, Channel 2 with Value 100 sets counter index 1 to 100.
            JANOS.setInputCounter(channel-1, value);
            
        } catch (Exception ex) {
            throw new IOException("Error setting input counter").initCause(ex);
        }
    }
}
