/*
 * Defines a task action that requests an SNMP set on a device registered as an SNMPDevice. The
 * constructor validates DeviceGUID and registers an SNMPSet summary with the parent task. execute
 * rebuilds the request at each run and substitutes task scope values into the message. It does not
 * contact the device itself: it posts the request as a SystemMsg on MessagePumpEngine. Host and
 * port come from the device profile, while OID, value and value type come from the action's
 * parameters. Failures are logged and reported through the same pump.
 */
package com.lanlarex.tasker.tasks.actions.network;

import com.lanlarex.tasker.TextReplacer;
import com.lanlarex.tasker.devices.DeviceCollection;
import com.lanlarex.tasker.devices.DeviceProfile;
import com.lanlarex.tasker.devices.SNMPDevice;
import com.lanlarex.tasker.tasks.Task;
import com.lanlarex.tasker.tasks.TaskRuntime;
import com.lanlarex.tasker.tasks.actions.Action;
import com.lanlarex.tasker.web.messages.ErrorMessage;
import com.dallelor.janoslib.logger.AppLog;
import com.dallelor.xchange.MessagePumpEngine;
import com.dallelor.system.SystemMsg;

import java.util.Json;

public class SNMPSetMethod extends Action
{
    public SNMPSetMethod(Task parentTask, Json json)
    {
        super(parentTask, json);

        String deviceGuid = _paramsJson.getString("DeviceGUID");
        DeviceProfile defaultDevice = DeviceCollection.GLOBAL.getByDeviceGUID(deviceGuid);
        // An unknown GUID or a device of another kind throws here, before the summary Json is
        // registered.
        if (null == defaultDevice) {
            throw new RuntimeException("No device found for " + deviceGuid);
        }
        // Just a sanity test
        if (!(defaultDevice instanceof SNMPDevice)) {
            throw new RuntimeException("Device found for " + deviceGuid + " is not an SNMP Device");
        }

        // OID and Message go into the summary as written; scope replacement happens only in
        // execute.
        String oid = _paramsJson.getString("OID");
        String message = _paramsJson.getString("Message");

        Json deviceActionJson = new Json();
        deviceActionJson.put("type", "SNMPSet");
        deviceActionJson.put("name", defaultDevice.Name);
        deviceActionJson.put("oid", oid);
        deviceActionJson.put("message", message);
        _parentTask.addDeviceActionJson(deviceActionJson);
    }

    @Override
    public void execute(TaskRuntime taskRuntime)
        throws Throwable
    {
        try {
            String deviceGuid = _paramsJson.getString("DeviceGUID");
            String oid = _paramsJson.getString("OID");
            String message = _paramsJson.getString("Message");
            // Replacement runs on each execute against that run's scope, so one action can set
            // different values on different runs.
            message = TextReplacer.replace(message, taskRuntime.Scope);
            // Type is passed straight through as the adapter's value type; the trap action fixes
            // it to string instead.
            String type = _paramsJson.getString("Type");

            try {
                // execute reads its parameters afresh, so it repeats the validation rather than
                // relying on the constructor.
                if (null == deviceGuid || "".equals(deviceGuid)) {
                    throw new RuntimeException("No device was selected for this SNMP Set");
                }

                DeviceProfile snmpdevice = DeviceCollection.GLOBAL.getByDeviceGUID(deviceGuid);
                if (null == snmpdevice) {
                    throw new RuntimeException("No device found for " + deviceGuid);
                }
                if (!(snmpdevice instanceof SNMPDevice)) {
                    throw new RuntimeException("Device found for " + deviceGuid + " is not a SNMP Device");
                }

                SNMPDevice device = (SNMPDevice) snmpdevice;
                String host = device.getIpAddress();
                int port = device.getPort();

                try {
                    // The adapter receives a Json with host, port, oid, value and type keys. Its
                    // text form, encoded with the platform default charset, becomes the message
                    // body.
                    Json adapterParams = new Json();
                    adapterParams.put("host", host);
                    adapterParams.put("port", port);
                    adapterParams.put("oid", oid);
                    adapterParams.put("value", message);
                    adapterParams.put("type", type);

                    SystemMsg systemMsg = new SystemMsg();
                    // system message type for an SNMP set request
                    systemMsg.type = 3002;
                    systemMsg.msg = adapterParams.toString().getBytes();

                    // Any exception raised while building or posting the request is rewrapped
                    // below with the request details.
                    MessagePumpEngine.postMessage(systemMsg);
                } catch (Exception ex) {
                    // The text follows the pattern "set value for oid to host:port", then the
                    // original message.
                    throw new RuntimeException(String.format("Error sending set %s for oid %s to %s:%d - %s", message, oid, host, port, ex.getMessage()));
                }
            } catch (Exception ex) {
                // catch any errors thrown during execution
                AppLog.warn(ex);
                ErrorMessage errMsg = new ErrorMessage(ex.getMessage());
                // The error is built and posted through MessagePumpEngine, not through
                // ErrorMessage.postMessage as in the device send actions.
                MessagePumpEngine.postMessage(errMsg.build());
            }
        }

        catch (Exception ex) {
            // Wraps only exceptions that escape the inner handling, such as a failure while
            // reading parameters or replacing text.
            throw new Exception("Error executing SNMP Set").initCause(ex);
        }
    }

    @Override
    public String toString() {
        // Reads the parameters fresh, so it shows the unreplaced message in the form "oid:
        // message".
        String oid = _paramsJson.getString("OID");
        String message = _paramsJson.getString("Message");
        return String.format("%s: %s", oid, message);
    }
}
