/*
 * Defines a task action that sends a command to a sound processor device from the global device
 * collection. The constructor checks that DeviceGUID resolves to a SoundProcessorDevice, keeps the
 * DeviceAction text and registers a summary Json with the parent task. At each run, execute looks
 * the device up again, has it build command bytes from the action's parameters, and sends them.
 * Lookup and send errors are logged and posted as an ErrorMessage instead of propagating.
 */
package com.lanlarex.tasker.tasks.actions.network;

import com.lanlarex.tasker.devices.DeviceCollection;
import com.lanlarex.tasker.devices.DeviceProfile;
import com.lanlarex.tasker.devices.soundprocessors.SoundProcessorDevice;
import com.lanlarex.tasker.tasks.Task;
import com.lanlarex.tasker.tasks.TaskRuntime;
import com.lanlarex.tasker.tasks.actions.Action;
import com.lanlarex.tasker.web.messages.ErrorMessage;
import com.dallelor.janoslib.logger.AppLog;

import java.util.Json;

public class SoundProcessorSend extends Action
{
    /**
     * DeviceAction parameter, set at construction; used in the summary, in send error text and by
     * toString.
     */
    private final String _deviceAction;


    public SoundProcessorSend(Task parentTask, Json json)
    {
        super(parentTask, json);

        String deviceGuid = _paramsJson.getString("DeviceGUID");
        DeviceProfile defaultDevice = DeviceCollection.GLOBAL.getByDeviceGUID(deviceGuid);
        if (null == defaultDevice) {
            // An unknown GUID or a device of another type throws out of the constructor, before
            // the parent task receives the summary.
            throw new RuntimeException("No device found for " + deviceGuid);
        }
        // Just a sanity test
        if (!(defaultDevice instanceof SoundProcessorDevice)) {
            throw new RuntimeException("Device found for " + deviceGuid + " is not an Sound Processor Device");
        }

        _deviceAction = _paramsJson.getString("DeviceAction");

        Json soundProcessorActionJson = new Json();
        soundProcessorActionJson.put("type", "SoundProcessorSend");
        soundProcessorActionJson.put("name", defaultDevice.Name);
        soundProcessorActionJson.put("deviceAction", _deviceAction);
        // The summary records the type, the device's display name and the action.
        _parentTask.addDeviceActionJson(soundProcessorActionJson);
    }

    @Override
    public void execute(TaskRuntime taskRuntime)
        throws Throwable
    {
        try {
            String deviceGuid = _paramsJson.getString("DeviceGUID");
            // Exceptions from here down are caught by the inner handler, so execute returns
            // normally after reporting them.
            try {
                if (null == deviceGuid || "".equals(deviceGuid)) {
                    throw new RuntimeException("No device was selected for this TCP Send");
                }
                // A fresh lookup at run time uses whatever device the collection currently holds
                // for the GUID.
                DeviceProfile soundProcessorDevice = DeviceCollection.GLOBAL.getByDeviceGUID(deviceGuid);
                if (null == soundProcessorDevice) {
                    throw new RuntimeException("No device found for " + deviceGuid);
                }
                if (!(soundProcessorDevice instanceof SoundProcessorDevice)) {
                    throw new RuntimeException("Device found for " + deviceGuid + " is not an Sound Processor Device");
                }
                // The instanceof check above guarantees this cast succeeds.
                SoundProcessorDevice ethernetDevice = (SoundProcessorDevice) soundProcessorDevice;
                // Get the Command Bytes array for this action
                byte[] commandBytes = ethernetDevice.getCommandBytes(_paramsJson);
                // Send the bytes
                try {
                    // The command bytes come from the device itself, built from this action's full
                    // parameter Json.
                    ethernetDevice.send(commandBytes);
                } catch (Exception ex) {
                    // The error names the action and the device's toString and keeps only the
                    // original exception's message.
                    throw new RuntimeException(String.format("Error sending %s to %s - %s", _deviceAction, ethernetDevice.toString(), ex.getMessage()));
                }
            } catch (Exception ex) {
                // catch any errors thrown during execution
                ex.printStackTrace();
                AppLog.warn(ex);
                (new ErrorMessage(ex.getMessage())).postMessage();
            }
        }

        catch (Exception ex) {
            // Reached only when the outer steps, such as reading DeviceGUID, throw; the original
            // exception is kept as the cause.
            throw new Exception("Error executing Sound Processor Send").initCause(ex);
        }
    }

    @Override
    public String toString() {
        // Shows only the device action text.
        return String.format("%s", _deviceAction);
    }
}
