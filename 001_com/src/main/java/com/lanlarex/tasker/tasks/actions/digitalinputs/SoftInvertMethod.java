/*
 * Sets or clears software inversion of one digital input by writing "true" or "false" to its
 * inversion registry key. DinSoftPulse toggles this same key.
 */
package com.lanlarex.tasker.tasks.actions.digitalinputs;

import com.lanlarex.tasker.tasks.Task;
import com.lanlarex.tasker.tasks.TaskRuntime;
import com.lanlarex.tasker.tasks.actions.Action;
import com.dallelor.system.JANOS;

import java.io.IOException;
import java.util.Json;

public class SoftInvertMethod extends Action {
    public SoftInvertMethod(Task parentTask, Json paramsJson) {
        super(parentTask, paramsJson);
    }

    @Override
    public void execute(TaskRuntime runtime) throws Throwable {
        // Starts at -1 so the error message can still be built when reading Channel itself fails.
        int channel = -1;

        try {
            channel = getIntParam("Channel", runtime);

            String invertStr = getStringParam("Inverted", runtime);

            if(null == invertStr) {
                //param not set, default to not inverted
                invertStr = "false";
            }
            // Boolean.valueOf is true only for "true", ignoring case, so any other string, such as
            // "yes" or "1", writes "false".
            boolean invert = Boolean.valueOf(invertStr);
            
            String key = String.format("io/inputs/din%d/inversion", channel);
            
            JANOS.setRegistryString(key, String.valueOf(invert));
            
        } catch (Exception ex) {
            throw new IOException("Error inverting digital input " + channel).initCause(ex);
        }
    }
}
