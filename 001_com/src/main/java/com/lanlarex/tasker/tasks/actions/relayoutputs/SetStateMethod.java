/*
 * Sets one relay output on or off from a State parameter when a task runs. The channel is resolved
 * from a number, or from a signal profile name when the number lookup gives Integer.MIN_VALUE. No
 * device-action entry is registered with the parent task at construction.
 */
package com.lanlarex.tasker.tasks.actions.relayoutputs;

import com.lanlarex.tasker.signals.SignalProfile;
import com.lanlarex.tasker.signals.SignalProfilesCollection;
import com.lanlarex.tasker.tasks.Task;
import com.lanlarex.tasker.tasks.TaskRuntime;
import com.lanlarex.tasker.tasks.actions.Action;
import com.dallelor.system.JANOS;

import java.io.IOException;
import java.util.Json;

public class SetStateMethod extends Action {

    public SetStateMethod(Task parentTask, Json paramsJson) {
        super(parentTask, paramsJson);
    }

    @Override
    public void execute(TaskRuntime taskRuntime) throws Throwable {
        try {
            int channel_param_int = this.getIntParam("Channel", taskRuntime);
            {
                // Integer.MIN_VALUE from getIntParam sends Channel through the signal profile
                // lookup; a name with no matching profile leaves the value unchanged.
                if (Integer.MIN_VALUE == channel_param_int) {
                    // the channel may be given as a signal profile name
                    Object channel_param = this._paramsJson.get("Channel");
                    System.out.println("paramater = " + channel_param);
                    boolean isSignal = SignalProfilesCollection.GLOBAL.containsSignalProfileName((String) channel_param);
                    System.out.println("isSignal = " + isSignal);
                    if (isSignal) {
                        SignalProfile sp = SignalProfilesCollection.GLOBAL.getByName((String) channel_param);
                        channel_param_int = sp.Channel;
                    }
                }

            }
            System.out.println("channel Param: " + channel_param_int);
            String state_param_String = this.getStringParam("State", taskRuntime);
            // Only HIGH, in any letter case, closes the relay; LOW, any other text, or a null
            // State opens it, since equalsIgnoreCase returns false for null.
            if ("HIGH".equalsIgnoreCase(state_param_String)) {
                JANOS.setOutputRelay(channel_param_int - 1, true);
            } else {
                JANOS.setOutputRelay(channel_param_int - 1, false);
            }

        } catch (IOException ex) {
            // Only IOException is wrapped here; other exception types pass through unchanged.
            throw new java.io.IOException("Error closing channel").initCause(ex);
        }
    }

}
