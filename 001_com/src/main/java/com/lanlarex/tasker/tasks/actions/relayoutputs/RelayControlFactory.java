/*
 * Turns a relay-control JSON object into the matching action by its Method string. Building the
 * action may register device-action data with the parent task, since some constructors do that, so
 * each call has that side effect.
 */
package com.lanlarex.tasker.tasks.actions.relayoutputs;

import com.lanlarex.tasker.tasks.Task;
import com.lanlarex.tasker.tasks.actions.Action;

import java.util.Json;

public class RelayControlFactory {

    public static Action getActionMethod(Task parentTask, Json json) throws Exception {
        String methodString = json.getString("Method");
        Action method;
        // Matching is exact and case-sensitive on the Method text.
        switch (methodString) {
            case "SetState":
                method = new SetStateMethod(parentTask, json);
                break;
            case "CloseRelay":
                method = new CloseRelayMethod(parentTask, json);
                break;
            case "ToggleRelay":
                method = new ToggleRelayMethod(parentTask, json);
                break;
            // SetRelayState is a second name for the same SetStateMethod as SetState.
            case "SetRelayState":
                method = new SetStateMethod(parentTask, json);
                break;
            case "OpenRelay":
                method = new OpenRelayMethod(parentTask, json);
                break;
            case "PulseRelay":
                method = new PulseRelayMethod(parentTask, json);
                break;
            case "SetBlock":
                method = new SetBlockMethod(parentTask, json);
                break;
            case "PulseBlock":
                method = new PulseBlockMethod(parentTask, json);
                break;
            case "RoutResetUsageMeter":
                method = new ResetUsageMeterMethod(parentTask, json);
                break;
            default:
                // An unrecognized method fails construction outright, and the message includes
                // both the method and the whole JSON to help trace the bad entry.
                throw new Exception(String.format("Unknown Relay Control method: %s in %s", methodString, json.toString()));
        }
        return method;
    }
}
