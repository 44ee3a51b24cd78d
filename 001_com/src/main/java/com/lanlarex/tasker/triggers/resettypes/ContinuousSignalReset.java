/*
 * Resets a triggered trigger when an analog reading crosses a configured threshold. The
 * constructor reads the signal profile name, the comparator and the threshold from the "Params"
 * JSON. setWorkspaceConfigurationFile then resolves the name to a profile and registers the object
 * for unloading, and it must run before checkForReset. checkForReset polls the device named by the
 * profile on each call, compares the reading with the threshold, and calls resetTrigger on a
 * match.
 */
package com.lanlarex.tasker.triggers.resettypes;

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
import com.lanlarex.tasker.triggers.Reset;
import com.lanlarex.tasker.workspaces.WorkspaceFile;
import com.dallelor.janoslib.logger.AppLog;

import java.util.Json;

public class ContinuousSignalReset extends Reset implements Unloadable {

    private final Json _paramsJson;
    private final String _signalProfileName, _resetState, _resetComparator;
    private final double _resetValue;

    private SignalProfile _signalProfile;

    /**
     * Last reading that was logged. It starts at -1, so the first reading other than -1 gets
     * printed.
     */
    private double _lastValue = -1;

    public ContinuousSignalReset(Json resetJson) {
        super();
        _paramsJson = (Json) resetJson.get("Params");
        _resetState = _paramsJson.getString("State");
        Json resetSignalJson = (Json) _paramsJson.get("Signal");
        _signalProfileName = resetSignalJson.getString("Name");
        _resetComparator = _paramsJson.getString("Comparator");
        _resetValue = _paramsJson.getDouble("Value");

    }

    @Override
    public void setWorkspaceConfigurationFile(WorkspaceFile workspaceConfigurationFile) {
        super.setWorkspaceConfigurationFile(workspaceConfigurationFile);
        _workspaceConfigurationFile.addUnloadable(this);

        // using signal profile name, find signal profile to obtain dev type, channel, and field name
        SignalProfilesCollection signalProfilesCollection = workspaceConfigurationFile.getSignalProfilesCollection();
        // An unknown name fails here, at load time, instead of leaving _signalProfile null for
        // checkForReset to hit later.
        if (signalProfilesCollection.containsSignalProfileName(_signalProfileName)) {
            _signalProfile = signalProfilesCollection.getByName(_signalProfileName);
        } else {
            throw new IllegalArgumentException("no signal profile named " + _signalProfileName);
        }
    }

    @Override
    public void checkForReset() throws Throwable {
        // using signal profile, perform comp on normalized value

        if (!_trigger.isTriggered()) {
            // Readings are taken only while the trigger is active, so an idle trigger does no
            // device I/O.
            return;
        }

        String devType = _signalProfile.DeviceType;
        int channel = _signalProfile.Channel;
        String fieldName = _signalProfile.FieldName;

        String devStr = String.format("%s[%d].%s", devType, channel, fieldName);

        // NaN marks that there is no reading. It survives an unknown device type or a failed read,
        // and because every comparison with NaN is false, no reset happens in those cases.
        double readValueNorm = Double.NaN;

        try {
            Object readVal = 0.0;
            if ("type28".equalsIgnoreCase(devType)) {
                readVal = TempProbeObject.read(channel, fieldName);
                // The cast unboxes an Object, so a read that returns anything other than a Double
                // throws ClassCastException, which the general handler below catches.
                readValueNorm = (double) readVal;

            } else if ("vin".equalsIgnoreCase(devType)) {
                readVal = TenVoltInputObject.read(channel, fieldName);
                readValueNorm = (double) readVal;

            } else if ("vout".equalsIgnoreCase(devType)) {
                readVal = TenVoltOutputObject.read(channel, fieldName);
                readValueNorm = (double) readVal;

            } else if ("iin".equalsIgnoreCase(devType)) {
                readVal = FourTwentyInputObject.read(channel, fieldName);
                readValueNorm = (double) readVal;

            } else if ("iout".equalsIgnoreCase(devType)) {
                readVal = FourTwentyOutputObject.read(channel, fieldName);
                readValueNorm = (double) readVal;

            } else if ("type7e".equalsIgnoreCase(devType)) {
                readVal = EnvironObject.read(channel, fieldName);
                readValueNorm = (double) readVal;

            }
        } catch (DeviceNotPresentException ex) {
            AppLog.warn(ex);
            // A missing device blocks the calling thread for 10 seconds. The pass then continues
            // with the NaN value, so polling an absent device is slowed.
            Thread.sleep(10_000);
        } catch (Exception ex) {
            AppLog.error(ex);
        }

        // NaN never equals itself, so after a failed read this line prints on every pass.
        if (_lastValue != readValueNorm) {
            _lastValue = readValueNorm;
            System.out.println(String.format("ContinuousSignalReset for %s: %.3f %s %.3f", devStr, readValueNorm, _resetComparator, _resetValue));
        }

        // The comparator must match exactly. An unrecognised one assigns nothing to _isReset, and
        // a null one makes the switch throw NullPointerException. Example: comparator ">=" with
        // threshold 4.0 and a reading of 4.25 sets _isReset to true.
        switch (_resetComparator) {
            case ">":
                _isReset = readValueNorm > _resetValue;
                break;
            case "<":
                _isReset = readValueNorm < _resetValue;
                break;
            case "=":
                _isReset = readValueNorm == _resetValue;
                break;
            case "<=":
                _isReset = readValueNorm <= _resetValue;
                break;
            case ">=":
                _isReset = readValueNorm >= _resetValue;
                break;
        }

        if (_isReset) {
            System.out.println(this + " reseted!");
            resetTrigger();
        }
    }

    @Override
    public void unload() {

    }
}
