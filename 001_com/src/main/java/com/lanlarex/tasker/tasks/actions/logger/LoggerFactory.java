/*
 * Chooses the logger action class from the "Method" value of an action's JSON and passes the same
 * JSON to the chosen constructor.
 */
package com.lanlarex.tasker.tasks.actions.logger;

import com.lanlarex.tasker.tasks.Task;
import com.lanlarex.tasker.tasks.actions.Action;

import java.util.Json;

public class LoggerFactory
{
    public static Action getActionMethod(Task parentTask,
                                         Json actionsJson)
            throws Exception {

        String methodString = actionsJson.getString("Method");

        // Matching is exact and case-sensitive; a null method value makes the switch throw
        // NullPointerException.
        switch (methodString) {
            case "LogProfile":
                return new LogProfileMethod(parentTask, actionsJson);

            case "LogEntry":
                return new LogEntryMethod(parentTask, actionsJson);

            default:
                // Any other value is rejected, and the full JSON is put in the message to help
                // locate the bad entry.
                String message = String.format("Unknown Logger method: %s in %s",
                                               methodString,
                                               actionsJson.toString());

                throw new Exception(message);

        }

    }

}
