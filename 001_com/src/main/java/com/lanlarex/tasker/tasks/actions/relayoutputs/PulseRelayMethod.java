/*
 * Pulses a single relay output to a chosen state for a set time, and registers a description of
 * the action with the parent task when constructed. The channel is resolved from a number or a
 * signal profile name. Unlike the open and close actions, an unknown profile name is rejected
 * here. The channel and the HIGH or LOW state are then turned into the bit masks that
 * JANOS.setOutputPulsed takes.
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

public class PulseRelayMethod extends Action {

    public PulseRelayMethod(Task parentTask, Json paramsJson) {
        super(parentTask, paramsJson);
        // Registers a PulseRelay entry carrying the raw Channel text with the parent task as soon
        // as the action is created.
        Json deviceActionJson = new Json();
        deviceActionJson.put("type", "PulseRelay");
        String _channel = this._paramsJson.getString("Channel");
        deviceActionJson.put("name", "jnior");
        deviceActionJson.put("type", "PulseRelay");
        deviceActionJson.put("channel", _channel);
        _parentTask.addDeviceActionJson(deviceActionJson);

    }

    @Override
    public void execute(TaskRuntime taskRuntime) throws Throwable {
        // The scope's debug flag is read once and gates the channel, state and duration printouts
        // below.
        final boolean _debug_ = taskRuntime.Scope.isDebug();
        try {
            int channel_param_int = this.getIntParam("Channel", taskRuntime);
            if (Integer.MIN_VALUE == channel_param_int) {
                // the channel may be given as a signal profile name
                Object channel_param = this._paramsJson.get("Channel");
                System.out.println("paramater = " + channel_param);
                boolean isSignal = SignalProfilesCollection.GLOBAL.containsSignalProfileName((String) channel_param);
                System.out.println("isSignal = " + isSignal);
                if (isSignal) {
                    SignalProfile sp = SignalProfilesCollection.GLOBAL.getByName((String) channel_param);
                    channel_param_int = sp.Channel;
                } else {
                    // A Channel that is neither a number nor a known profile name stops the pulse
                    // here. This IllegalArgumentException is not an IOException, so it leaves
                    // execute unwrapped.
                    throw new IllegalArgumentException("no signal profile named " + channel_param);
                }
            }
            if (_debug_) {
                System.out.println("channel Param: " + channel_param_int);
            }
            String state_param = this.getStringParam("State", taskRuntime);
            if (null == state_param) {
                // A missing State parameter defaults to a HIGH pulse.
                state_param = "HIGH";
            }
            if (_debug_) {
                System.out.println("state Param: " + state_param);
            }
            double duration = this.getDoubleParam("Duration", taskRuntime);
            if (_debug_) {
                System.out.println(String.format("duration: %.2f seconds", duration));
            }
            // Truncates to whole milliseconds, so 0.75 seconds gives 750.
            int duration_millis = (int) (duration * 1000);

            if ("HIGH".equalsIgnoreCase(state_param)) {
                // Channel 3 gives mask 1 << 2 = 4. HIGH passes that mask as both the state mask
                // and the channel mask, so only bit 2 is driven, and driven on.
                JANOS.setOutputPulsed(1 << (channel_param_int - 1), 1 << (channel_param_int - 1), duration_millis);
            } else {
                // Any State other than HIGH, in any case, passes a state mask of 0, so the chosen
                // channel is pulsed off for the duration.
                JANOS.setOutputPulsed(0, 1 << (channel_param_int - 1), duration_millis);
            }

        } catch (IOException ex) {
            throw new java.io.IOException("Error pulsing channel").initCause(ex);
        }

    }
}
