/*
 * Pauses the running task's thread for the "Duration" parameter, given in seconds and converted to
 * whole milliseconds. Any failure, including an interrupt, is rethrown wrapped in an "Error
 * sleeping" exception.
 */
package com.lanlarex.tasker.tasks.actions.timing;

import com.lanlarex.tasker.tasks.Task;
import com.lanlarex.tasker.tasks.TaskRuntime;
import com.lanlarex.tasker.tasks.actions.Action;

import java.util.Json;

public class SleepMethod extends Action {

    public SleepMethod(Task parentTask, Json actionObject) {
        super(parentTask, actionObject);
    }

    @Override
    public void execute(TaskRuntime taskRuntime) throws Throwable {
        try {
            double durationSeconds = getDoubleParam("Duration", taskRuntime);
            if (taskRuntime.Scope.isDebug()){
                System.out.println(String.format("duration: %.2f seconds", durationSeconds));    
            }
            // The cast truncates, so 1.2345 seconds becomes 1234 ms; a negative result makes
            // Thread.sleep throw, and the catch below wraps that too.
            int milliseconds = (int)(durationSeconds * 1000);
            Thread.sleep(milliseconds);
        } catch (Exception ex) {
            throw new Exception("Error sleeping").initCause(ex);
        }
    }
}
