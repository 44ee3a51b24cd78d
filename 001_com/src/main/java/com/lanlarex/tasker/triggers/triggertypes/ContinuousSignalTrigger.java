/*
 * Polls an analog signal and fires when a reading meets a configured comparison against a fixed
 * threshold. The constructor reads the profile name, comparator and threshold from the Params
 * JSON. setWorkspaceConfigurationFile must then run, because it resolves that name to the
 * SignalProfile that checkForTrigger dereferences. Each checkForTrigger call reads one value from
 * the device reader chosen by the profile's device type, compares it, and calls trigger on a
 * match. Read failures are logged once per run of failures, and each failure sleeps before
 * returning, which slows the poll.
 */
package com.lanlarex.tasker.triggers.triggertypes;

import com.lanlarex.scripting.exceptions.DeviceNotPresentException;
import com.lanlarex.scripting.objects.EnvironObject;
import com.lanlarex.scripting.objects.FourTwentyInputObject;
import com.lanlarex.scripting.objects.FourTwentyOutputObject;
import com.lanlarex.scripting.objects.TempProbeObject;
import com.lanlarex.scripting.objects.TenVoltInputObject;
import com.lanlarex.scripting.objects.TenVoltOutputObject;
import com.lanlarex.tasker.Unloadable;
import com.lanlarex.tasker.signals.SignalProfile;
import com.lanlarex.tasker.signals.SignalProfilesCollection;
import com.lanlarex.tasker.triggers.Trigger;
import com.lanlarex.tasker.workspaces.WorkspaceFile;
import com.dallelor.janoslib.logger.AppLog;

import java.util.Json;

public class ContinuousSignalTrigger extends Trigger implements Unloadable {
    private final Json _paramsJson;
    private final String _signalProfileName;
    private final String _triggerState;

    private SignalProfile _signalProfile;
    private final String _triggerComparator;
    /**
     * Threshold for each comparison, parsed once as a double from Params.Value.
     */
    private final double _triggerValue;
    private double _lastValue = -1;

    public ContinuousSignalTrigger(Json triggerJson) {
        _paramsJson = (Json) triggerJson.get("Params");
        _triggerState = _paramsJson.getString("State");
        Json triggerSignalJson = (Json) _paramsJson.get("Signal");
        _signalProfileName = triggerSignalJson.getString("Name");

        // The comparator is expected to be one of >, >=, <, <= or =; any other string matches no
        // case in checkForTrigger, so the trigger never fires.
        _triggerComparator = _paramsJson.getString("Comparator");
        _triggerValue = _paramsJson.getDouble("Value");
    }

    @Override
    public void setWorkspaceConfigurationFile(WorkspaceFile workspaceConfigurationFile) {
        super.setWorkspaceConfigurationFile(workspaceConfigurationFile);
        // Uses the inherited field rather than the parameter, so this line depends on the super
        // call above having run first.
        _workspaceConfigurationFile.addUnloadable(this);

        System.out.println("ContinuousSignalTrigger._signalProfileName: " + _signalProfileName);
        final SignalProfilesCollection signalProfilesCollection = workspaceConfigurationFile.getSignalProfilesCollection();
        // An unknown profile name fails here with IllegalArgumentException instead of leaving
        // _signalProfile null for checkForTrigger to dereference later.
        if (signalProfilesCollection.containsSignalProfileName(_signalProfileName)) {
            _signalProfile = signalProfilesCollection.getByName(_signalProfileName);
            System.out.println("ContinuousSignalTrigger._signalProfile" + _signalProfile);
        } else {
            throw new IllegalArgumentException("no signal profile named " + _signalProfileName);
        }
    }

    @Override
    public void checkForTrigger() throws Throwable {
        // Once the base class reports triggered, each poll returns at once without touching the
        // device.
        if (super.isTriggered())
            return;

        final String deviceType = _signalProfile.DeviceType;
        final int channel = _signalProfile.Channel;
        final String fieldName = _signalProfile.FieldName;
        _signalProfile.getDeviceString();

        // NaN remains the value when the device type matches no branch or a read throws; every
        // comparison with NaN is false, so such a poll cannot fire.
        double value = Double.NaN;

        try {
            // Device types are compared case-insensitively, so TYPE28 and type28 pick the same
            // reader; each reader's result is cast to Double.
            if ("type28".equalsIgnoreCase(deviceType)) {
                value = (Double) TempProbeObject.read(channel, fieldName);
            } else if ("vin".equalsIgnoreCase(deviceType)) {
                value = (Double) TenVoltInputObject.read(channel, fieldName);
            } else if ("vout".equalsIgnoreCase(deviceType)) {
                value = (Double) TenVoltOutputObject.read(channel, fieldName);
            } else if ("iin".equalsIgnoreCase(deviceType)) {
                value = (Double) FourTwentyInputObject.read(channel, fieldName);
            } else if ("iout".equalsIgnoreCase(deviceType)) {
                value = (Double) FourTwentyOutputObject.read(channel, fieldName);
            } else if ("type7e".equalsIgnoreCase(deviceType)) {
                value = (Double) EnvironObject.read(channel, fieldName);
            }
            // Any pass without an exception clears the flag, including an unmatched device type,
            // so the next failure is logged again.
            _errorLogged = false;
        } catch (DeviceNotPresentException ex) {
            // The flag keeps a string of failures to one log entry; the 10 second sleep blocks the
            // polling thread while the device is absent.
            if (!_errorLogged) {
                _errorLogged = true;
                AppLog.warn(ex);
            }
            Thread.sleep(10000);
        } catch (Exception ex) {
            // Other errors log the trigger's toString and the exception once, then wait one second
            // before the comparison runs on NaN.
            if (!_errorLogged) {
                _errorLogged = true;
                AppLog.error(toString());
                AppLog.error(ex);
            }
            Thread.sleep(1000);
        }

        if (_lastValue != value)
            _lastValue = value;

        boolean isTrigger = false;
        // Example: comparator >= with Value 30 fires on 30.0 or 31.5 but not on 29.9; the = case
        // uses exact double equality, so 29.999 never matches 30.
        switch (_triggerComparator) {
            case ">":
                isTrigger = value > _triggerValue;
                break;
            case ">=":
                isTrigger = value >= _triggerValue;
                break;
            case "<":
                isTrigger = value < _triggerValue;
                break;
            case "<=":
                isTrigger = value <= _triggerValue;
                break;
            case "=":
                isTrigger = value == _triggerValue;
                break;
        }

        if (isTrigger) {
            trigger();
            System.out.println(this + " triggered!");
        }
    }

    @Override
    public void unload() {
    }
}
