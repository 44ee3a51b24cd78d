/*
 * Fires on transitions of a digital input or relay output channel that match a configured state of
 * high, low or either. The constructor reads the profile name and wanted state and stores the name
 * in the scope as trigger.signalname. setWorkspaceConfigurationFile resolves the profile and
 * subscribes to IOMonitors according to its device type, and unload removes the same subscription.
 * onIoChannelEvent drops stale or unrelated events, then sets trigger.state and calls trigger.
 */
package com.lanlarex.tasker.triggers.triggertypes;

import com.lanlarex.tasker.IOMonitors;
import com.lanlarex.tasker.Unloadable;
import com.lanlarex.tasker.signals.SignalProfile;
import com.lanlarex.tasker.signals.SignalProfilesCollection;
import com.lanlarex.tasker.triggers.Trigger;
import com.lanlarex.tasker.workspaces.WorkspaceFile;
import com.dallelor.janoslib.iolog.IoChannelEvent;
import com.dallelor.janoslib.iolog.IoChannelLogListener;

import java.util.Json;

public class DiscreteSignalTrigger extends Trigger implements IoChannelLogListener, Unloadable {
    private final Json _paramsJson;
    private final String _signalProfileName;
    private final String _triggerState;

    private SignalProfile _signalProfile;

    public DiscreteSignalTrigger(Json triggerJson) {
        _paramsJson = (Json) triggerJson.get("Params");
        // Expected values are either, high or low, matched case-insensitively; any other value
        // means no event ever fires.
        _triggerState = _paramsJson.getString("State");
        Json triggerSignalJson = (Json) _paramsJson.get("Signal");
        System.out.println("_triggerSignalJson: " + triggerSignalJson);
        _signalProfileName = triggerSignalJson.getString("Name");
        _scope.setVariable("trigger.signalname", _signalProfileName);
    }

    @Override
    public void setWorkspaceConfigurationFile(WorkspaceFile workspaceConfigurationFile) {
        super.setWorkspaceConfigurationFile(workspaceConfigurationFile);
        _workspaceConfigurationFile.addUnloadable(this);

        System.out.println("DiscreteSignalTrigger._signalProfileName: " + _signalProfileName);
        final SignalProfilesCollection signalProfilesCollection = workspaceConfigurationFile.getSignalProfilesCollection();
        _signalProfile = signalProfilesCollection.getByName(_signalProfileName);
        System.out.println("signalProfilesCollection = " + signalProfilesCollection);

        System.out.println("_signalProfile.DeviceType: " + _signalProfile.DeviceType);
        // Only din and rout subscribe to anything; any other device type leaves the trigger
        // without events.
        if ("din".equalsIgnoreCase(_signalProfile.DeviceType))
            IOMonitors.addDigitalInputListener(_signalProfile.Channel, this);
        else if ("rout".equalsIgnoreCase(_signalProfile.DeviceType))
            IOMonitors.addDigitalOutputListener(_signalProfile.Channel, this);
    }

    @Override
    public void unload() {
        System.out.println("_signalProfile.DeviceType: " + _signalProfile.DeviceType);
        // Mirrors the subscription choice above, so the listener is removed from the same monitor
        // and channel it was added to.
        if ("din".equalsIgnoreCase(_signalProfile.DeviceType))
            IOMonitors.removeDigitalInputListener(_signalProfile.Channel, this);
        else if ("rout".equalsIgnoreCase(_signalProfile.DeviceType))
            IOMonitors.removeDigitalOutputListener(_signalProfile.Channel, this);
    }

    @Override
    public void onIoChannelEvent(IoChannelEvent ioEvent) {
        // Events more than 15000 ms old are dropped: a transition stamped 20 s ago is ignored,
        // while one stamped 3 s ago goes on.
        final long timeBehind = System.currentTimeMillis() - ioEvent.TransitionTime;
        if (15000 < timeBehind) {
            return;
        }

        System.out.println(String.format("timeBehind: %d", timeBehind));

        // A profile channel of -1 accepts events from any channel of the subscribed monitor;
        // otherwise the event's channel must equal the profile's.
        if ((-1 == _signalProfile.Channel) || (ioEvent.Channel == _signalProfile.Channel)) {
            System.out.println(String.format("Discrete Trigger Channel: %d, Channel Changed: %d", _signalProfile.Channel, ioEvent.Channel));
            System.out.println(String.format("Discrete Trigger Trigger State: %s, IO State: %s", String.valueOf(_triggerState),String.valueOf(ioEvent.State)));
            boolean triggered = false;

            if ("either".equalsIgnoreCase(_triggerState))
                triggered = true;
            else if (ioEvent.State && "high".equalsIgnoreCase(_triggerState))
                triggered = true;
            else if (!ioEvent.State && "low".equalsIgnoreCase(_triggerState))
                triggered = true;

            if (triggered) {

                // Set before trigger so the task sees whether this edge went high or low.
                _scope.setVariable("trigger.state", ioEvent.State);

                trigger();
            }
        }
    }
}
