/*
 * Fires each time a client connects to a configured TCP server device. The constructor looks up
 * the device by its DeviceGUID parameter in the global device collection and installs itself as
 * that device's listener. unload clears the listener by passing null.
 */
package com.lanlarex.tasker.triggers.triggertypes;

import com.lanlarex.tasker.Unloadable;
import com.lanlarex.tasker.devices.DeviceCollection;
import com.lanlarex.tasker.devices.DeviceProfile;
import com.lanlarex.tasker.devices.TCPServerDevice;
import com.lanlarex.tasker.triggers.Trigger;
import com.lanlarex.tasker.workspaces.WorkspaceFile;
import com.dallelor.tcp.server.TcpServerEvent;
import com.dallelor.tcp.server.TcpServerListener;

import java.util.Json;

public class TCPReceiveTrigger extends Trigger implements Unloadable, TcpServerListener {

    private final Json _paramsJson;
    private final TCPServerDevice _tcpServerDevice;

    public TCPReceiveTrigger(Json triggerJson) {
        _paramsJson = (Json) triggerJson.get("Params");

        System.out.println("add tcp receive trigger");

        String deviceGuid = _paramsJson.getString("DeviceGUID");

        // Construction fails with RuntimeException when the GUID is unknown or names another kind
        // of device, so a built trigger always holds a TCPServerDevice.
        final DeviceProfile device = DeviceCollection.GLOBAL.getByDeviceGUID(deviceGuid);
        if (null == device)
            throw new RuntimeException("No device found for " + deviceGuid);

        if (!(device instanceof TCPServerDevice))
            throw new RuntimeException("Device found for " + deviceGuid + " is not an TCP Server Device");

        _tcpServerDevice = (TCPServerDevice) device;
        _tcpServerDevice.setListener(this);
    }

    @Override
    public void setWorkspaceConfigurationFile(WorkspaceFile workspaceConfigurationFile) {
        super.setWorkspaceConfigurationFile(workspaceConfigurationFile);
        _workspaceConfigurationFile.addUnloadable(this);
    }

    @Override
    public void unload() {
        _tcpServerDevice.setListener(null);
    }

    /**
     * Only connection events fire; the event itself is not read.
     */
    @Override
    public void clientConnected(TcpServerEvent evt) {
        trigger();
    }
}
