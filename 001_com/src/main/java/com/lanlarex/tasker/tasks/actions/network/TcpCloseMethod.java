/*
 * Defines a task action that closes the connection of an EthernetDevice found by DeviceGUID. The
 * constructor does no lookup and registers no summary with the parent task, so an unknown GUID
 * shows up only when the action runs. At that point, execute checks the GUID and device type,
 * calls close, and turns any failure into a logged warning and a posted ErrorMessage.
 */
package com.lanlarex.tasker.tasks.actions.network;

import com.lanlarex.tasker.devices.DeviceCollection;
import com.lanlarex.tasker.devices.DeviceProfile;
import com.lanlarex.tasker.devices.EthernetDevice;
import com.lanlarex.tasker.tasks.Task;
import com.lanlarex.tasker.tasks.TaskRuntime;
import com.lanlarex.tasker.tasks.actions.Action;
import com.lanlarex.tasker.web.messages.ErrorMessage;
import com.dallelor.janoslib.logger.AppLog;

import java.util.Json;

public class TcpCloseMethod extends Action
{
    public TcpCloseMethod(Task parentTask, Json json)
    {
        // Only the base Action setup runs at construction.
        super(parentTask, json);
    }

    @Override
    public void execute(TaskRuntime taskRuntime)
        throws Throwable
    {
        try {
            String deviceGuid = _paramsJson.getString("DeviceGUID");
            try {
                if (null == deviceGuid || "".equals(deviceGuid)) {
                    // A null or empty GUID is reported as an error message, not thrown to the
                    // caller.
                    throw new RuntimeException("No device was selected for this TCP Close");
                }
                DeviceProfile ethernetDevice = DeviceCollection.GLOBAL.getByDeviceGUID(deviceGuid);
                if (null == ethernetDevice) {
                    throw new RuntimeException("No device found for " + deviceGuid);
                }
                // Any device that is not an EthernetDevice is rejected, since only that type is
                // closed here.
                if (!(ethernetDevice instanceof EthernetDevice)) {
                    throw new RuntimeException("Device found for " + deviceGuid + " is not an Ethernet Device");
                }
                EthernetDevice tcpDevice = (EthernetDevice) ethernetDevice;
                // Close the device connection
                try {
                    // Close failures are rewrapped with the device's IP address and port.
                    tcpDevice.close();
                } catch (Exception ex) {
                    // The port is formatted with %d, so the text reads "Error closing" then
                    // address:port, then the original message.
                    throw new RuntimeException(String.format("Error closing %s:%d - %s", tcpDevice.getIpAddress(), tcpDevice.getPort(), ex.getMessage()));
                }
            } catch (Exception ex) {
                // catch any errors thrown during execution
                AppLog.warn(ex);
                (new ErrorMessage(ex.getMessage())).postMessage();
            }
        }
        catch (Exception ex) {
            // Wraps only exceptions escaping the inner handling and keeps them as the cause.
            throw new Exception("Error executing TCP Close").initCause(ex);
        }
    }
}
