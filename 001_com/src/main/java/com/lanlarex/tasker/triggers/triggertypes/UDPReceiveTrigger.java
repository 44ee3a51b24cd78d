/*
 * Fires each time the configured UDP server device delivers a message. The constructor looks up
 * the DeviceGUID parameter in the global device collection, rejects a missing device or one that
 * is not a UDP server with RuntimeException, and installs itself as that device's listener.
 */
package com.lanlarex.tasker.triggers.triggertypes;

import com.lanlarex.tasker.Unloadable;
import com.lanlarex.tasker.devices.DeviceCollection;
import com.lanlarex.tasker.devices.DeviceProfile;
import com.lanlarex.tasker.devices.UDPServerDevice;
import com.lanlarex.tasker.triggers.Trigger;
import com.lanlarex.tasker.workspaces.WorkspaceFile;
import com.dallelor.janoslib.net.udp.UdpConnectionListener;
import com.dallelor.janoslib.net.udp.UdpServerEvent;

import java.util.Json;

public class UDPReceiveTrigger extends Trigger implements Unloadable, UdpConnectionListener {

    private final Json _paramsJson;
    private final UDPServerDevice _udpServerDevice;

    public UDPReceiveTrigger(Json triggerJson) {
        _paramsJson = (Json) triggerJson.get("Params");

        System.out.println("add udp receive trigger");

        String deviceGuid = _paramsJson.getString("DeviceGUID");

        // A null lookup result and a device of the wrong class are rejected separately, so the
        // error message tells which check failed.
        final DeviceProfile device = DeviceCollection.GLOBAL.getByDeviceGUID(deviceGuid);
        if (null == device)
            throw new RuntimeException("No device found for " + deviceGuid);

        if (!(device instanceof UDPServerDevice))
            throw new RuntimeException("Device found for " + deviceGuid + " is not an UDP Server Device");

        _udpServerDevice = (UDPServerDevice) device;
        _udpServerDevice.setListener(this);
    }

    @Override
    public void setWorkspaceConfigurationFile(WorkspaceFile workspaceConfigurationFile) {
        super.setWorkspaceConfigurationFile(workspaceConfigurationFile);
        _workspaceConfigurationFile.addUnloadable(this);
    }

    @Override
    public void unload() {
        _udpServerDevice.setListener(_udpServerDevice);
    }

    @Override
    public void processMessage(UdpServerEvent udpServerEvent) {
        trigger();
    }
}
