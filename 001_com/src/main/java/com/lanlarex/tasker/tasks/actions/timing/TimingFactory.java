/*
 * Maps the "Method" string of a timing action's JSON to its Action class; only "Sleep" is
 * recognised.
 */
package com.lanlarex.tasker.tasks.actions.timing;

import com.lanlarex.tasker.tasks.Task;
import com.lanlarex.tasker.tasks.actions.Action;

import java.util.Json;

public class TimingFactory {
    public static Action getActionMethod(Task parentTask, Json actionObject) throws Exception {
        String methodString = actionObject.getString("Method");
        switch (methodString) {
            case "Sleep":
                return new SleepMethod(parentTask, actionObject);
            default:
                // Any other name throws, quoting the name and the whole action JSON in the
                // message.
                throw new Exception(String.format("Unknown Timing method: %s in %s", methodString, actionObject.toString()));
        }
    }
}
