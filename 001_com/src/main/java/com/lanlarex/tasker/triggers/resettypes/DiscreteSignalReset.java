/*
 * Resets a trigger when a digital input or relay output channel changes to a configured state. The
 * constructor keeps the signal profile name and the "State" value. setWorkspaceConfigurationFile
 * resolves the profile, adds the object to the unloadables and subscribes it to IOMonitors for
 * that channel; unload removes the same subscription. Changes arrive through onIoChannelEvent
 * instead of polling, and the class does not override checkForReset.
 */
package com.lanlarex.tasker.triggers.resettypes;

import com.lanlarex.tasker.IOMonitors;
import com.lanlarex.tasker.Unloadable;
import com.lanlarex.tasker.signals.SignalProfile;
import com.lanlarex.tasker.signals.SignalProfilesCollection;
import com.lanlarex.tasker.triggers.Reset;
import com.lanlarex.tasker.workspaces.WorkspaceFile;
import com.dallelor.janoslib.iolog.IoChannelEvent;
import com.dallelor.janoslib.iolog.IoChannelLogListener;

import java.util.Json;

public class DiscreteSignalReset extends Reset implements IoChannelLogListener, Unloadable {

    private final Json _paramsJson;
    private final String _signalProfileName, _resetState;

    private SignalProfile _signalProfile;

    public DiscreteSignalReset(Json resetJson) {
        super();
        _paramsJson = (Json) resetJson.get("Params");
        _resetState = _paramsJson.getString("State");
        Json resetSignalJson = (Json) _paramsJson.get("Signal");
        _signalProfileName = resetSignalJson.getString("Name");
    }

    @Override
    public void setWorkspaceConfigurationFile(WorkspaceFile workspaceConfigurationFile) {
        super.setWorkspaceConfigurationFile(workspaceConfigurationFile);
        // The object is registered for unloading before the profile lookup. A failed lookup can
        // therefore leave it registered with a null profile, which is why unload checks for that
        // case.
        _workspaceConfigurationFile.addUnloadable(this);

        // using signal profile name, find signal profile to obtain dev type, channel, and field name
        SignalProfilesCollection signalProfilesCollection = workspaceConfigurationFile.getSignalProfilesCollection();
        if (signalProfilesCollection.containsSignalProfileName(_signalProfileName)) {
            _signalProfile = signalProfilesCollection.getByName(_signalProfileName);
        } else {
            throw new IllegalArgumentException("no signal profile named " + _signalProfileName);
        }

        // register listeners for dinX and routX changes
        if ("din".equalsIgnoreCase(_signalProfile.DeviceType)) {
            IOMonitors.addDigitalInputListener(_signalProfile.Channel, this);
        } else if ("rout".equalsIgnoreCase(_signalProfile.DeviceType)) {
            IOMonitors.addDigitalOutputListener(_signalProfile.Channel, this);
        }
    }

    @Override
    public void unload() {
        // This case is reached when the profile lookup threw after the object was registered.
        if (null == _signalProfile) {
            return;
        }
        if ("din".equalsIgnoreCase(_signalProfile.DeviceType)) {
            IOMonitors.removeDigitalInputListener(_signalProfile.Channel, this);
        } else if ("rout".equalsIgnoreCase(_signalProfile.DeviceType)) {
            IOMonitors.removeDigitalOutputListener(_signalProfile.Channel, this);
        }
    }
    
    @Override
    public void onIoChannelEvent(IoChannelEvent ioEvent) {
        // reset the trigger when the changed state matches _resetState
        if (ioEvent.Channel == _signalProfile.Channel) {
            System.out.println(String.format("Discrete Reset Channel: %d, Channel Changed: %d", _signalProfile.Channel, ioEvent.Channel));
            System.out.println(String.format("Discrete Reset Trigger State: %s, IO State: %s", String.valueOf(_resetState), String.valueOf(ioEvent.State)));

            // State names match without regard to case. "either" resets on any change, "high"
            // resets only when the state is true, and "low" only when it is false. Any other
            // value, including null, never resets.
            if ("either".equalsIgnoreCase(_resetState)) {
                resetTrigger();
            } else if (ioEvent.State && "high".equalsIgnoreCase(_resetState)) {
                resetTrigger();
            } else if (!ioEvent.State && "low".equalsIgnoreCase(_resetState)) {
                resetTrigger();
            }
        }
    }

}
