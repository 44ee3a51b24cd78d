/*
 * Sends a configured message to a device looked up by GUID in the global device collection, and
 * can read one reply back into a task variable. The constructor resolves the device once and
 * registers a summary of the action with the parent task, so an unknown GUID fails while the task
 * is loaded. At run time execute looks the device up again, substitutes task variables into the
 * message, escapes it to bytes and sends it. Failures in the lookup, send and receive steps are
 * logged and posted as an error message rather than propagated; only failures while preparing the
 * message reach the caller, wrapped.
 */
package com.lanlarex.tasker.tasks.actions.network;

import com.lanlarex.tasker.TextReplacer;
import com.lanlarex.tasker.devices.DeviceCollection;
import com.lanlarex.tasker.devices.DeviceProfile;
import com.lanlarex.tasker.devices.RecvDevice;
import com.lanlarex.tasker.devices.SendDevice;
import com.lanlarex.tasker.tasks.Task;
import com.lanlarex.tasker.tasks.TaskRuntime;
import com.lanlarex.tasker.tasks.actions.Action;
import com.lanlarex.tasker.web.messages.ErrorMessage;
import com.dallelor.janoslib.logger.AppLog;
import com.dallelor.janoslib.utils.StringUtils;

import java.util.Json;

public class DeviceSendMethod extends Action {

    public DeviceSendMethod(Task parentTask, Json json) {
        super(parentTask, json);

        // Register a Device Action with the parent task
        String deviceGuid = _paramsJson.getString("DeviceGUID");
        // Throws at construction when the GUID is unknown, so a task naming a missing device fails
        // while loading instead of at run time.
        DeviceProfile device = DeviceCollection.GLOBAL.getByDeviceGUID(deviceGuid);
        if (null == device) {
            throw new RuntimeException("No device found for " + deviceGuid);
        }

        String message = _paramsJson.getString("Message");

        // The summary holds the device's display name and the raw message; variables in it are
        // replaced only in execute.
        Json deviceActionJson = new Json();
        deviceActionJson.put("type", "DeviceSend");
        deviceActionJson.put("name", device.Name);
        deviceActionJson.put("message", message);
        _parentTask.addDeviceActionJson(deviceActionJson);
    }

    @Override
    public void execute(TaskRuntime taskRuntime) throws Throwable {
        try {


            String deviceGuid = _paramsJson.getString("DeviceGUID");
            String message = _paramsJson.getString("Message");

            // Substitution happens on every run, so the same action can send different bytes each
            // time it runs.
            message = TextReplacer.replace(message, taskRuntime.Scope);
            byte[] dataBytes = StringUtils.getEscapedBytes(message);

            try {
                // A null or empty GUID is rejected here; the message bytes are already built by
                // this point, so the check guards only the send.
                if (null == deviceGuid || "".equals(deviceGuid)) {
                    throw new RuntimeException("No device was selected for this Device Send");
                }
                DeviceProfile device = DeviceCollection.GLOBAL.getByDeviceGUID(deviceGuid);
                if (null == device) {
                    throw new RuntimeException("No device found for " + deviceGuid);
                }

                try {
                    // The cast requires the device to support sending; any other device throws
                    // ClassCastException, which the catch below turns into an 'Error sending'
                    // message.
                    SendDevice sendDevice = (SendDevice) device;
                    sendDevice.send(dataBytes);

                    // Waiting is opt-in: a missing WaitForResponse key skips the receive, and so
                    // does a false value.
                    if (_paramsJson.containsKey("WaitForResponse")) {
                        boolean waitForResponse = _paramsJson.getBoolean("WaitForResponse");
                        System.out.println("waitForResponse = " + waitForResponse);
                        if (waitForResponse) {

                            try {
                                RecvDevice recvDevice = (RecvDevice) device;

                                // Reads the reply from the same device object after send returns;
                                // this cast requires the device to also support receiving.
                                byte[] responseBytes = recvDevice.receive();


                                String variableName = _paramsJson.getString("VariableName");
                                String variableType = _paramsJson.getString("VariableType");
                                // The reply is stored only for VariableType 'String' or 'Bytes',
                                // compared case-insensitively; any other type reads the reply and
                                // drops it. The String form decodes with the platform default
                                // charset.
                                if ("String".equalsIgnoreCase(variableType)) {
                                    taskRuntime.Scope.setVariable(variableName, new String(responseBytes));
                                }
                                else if ("Bytes".equalsIgnoreCase(variableType)) {
                                    taskRuntime.Scope.setVariable(variableName,  responseBytes);
                                }
                            }
                            catch(Exception ex) {
                                // A receive failure thrown here is caught again by the send catch
                                // below and rewrapped, so the posted text nests both messages.
                                throw new RuntimeException(String.format("Error receiving form %s - %s", device.toString(), ex.getMessage()));
                            }
                        }
                    }

                }
                catch (Exception ex) {
                    throw new RuntimeException(String.format("Error sending %s to %s - %s", message, device.toString(), ex.getMessage()));
                }
            }
            catch(Exception ex) {
                // Device failures end here: they are logged, posted as an ErrorMessage, and
                // execute then returns normally.
                AppLog.warn(ex);
                (new ErrorMessage(ex.getMessage())).postMessage();
            }
        } catch (Exception e) {
            // Only failures before the inner try, such as variable substitution or escaping, reach
            // this wrapper.
            throw new Exception("Error executing Device Send").initCause(e);
        }
    }

    @Override
    public String toString() {
        // Describes the action by its raw message text, without variable substitution.
        String message = _paramsJson.getString("Message");
        return String.format("%s", message);
    }
}
