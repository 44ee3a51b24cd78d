/*
 * Builds the device's tab-separated, CR-terminated mute and fader commands from a DeviceAction
 * parameter, and defaults the port when none is set.
 */
package com.lanlarex.tasker.devices.soundprocessors;

import java.util.Json;

public class USLJsd100 extends SoundProcessorDevice
{
    public USLJsd100(Json json)
    {
        super(json);
        System.out.println("_port = " + _port);
        // This default is applied after super because the base constructor leaves _port at 0 when
        // Port is absent.
        if (0 == _port) {
            _port = 10001;
        }
    }

    @Override
    public byte[] getCommandBytes(Json paramsJson)
    {
        String deviceAction = paramsJson.getString("DeviceAction");
        System.out.printf("soundprocessorsend device action: %s", deviceAction);

        String command = "";
        switch (deviceAction)
        {
            case "master-mute":
                command = "jsd100.sys.mute\t1\r";
                break;

            case "master-unmute":
                command = "jsd100.sys.mute\t0\r";
                break;

            case "system-fader-set":
                {
                    int level = paramsJson.getInt("Level");
                    // The level is scaled by 100 before sending, e.g. Level 7 gives
                    // "jsd100.sys.fader\t700\r".
                    level = level * 100;
                    command = String.format("jsd100.sys.fader\t%d\r", level);
                    break;
                }

            case "system-fader-adjust":
                {
                    double jsonAdjustment = paramsJson.getDouble("Adjustment");
                    // The adjustment is scaled by 100 and cast to int, dropping any fraction, e.g.
                    // 1.5 becomes 150. It is sent with the same fader command as a set.
                    jsonAdjustment *= 100;
                    command = String.format("jsd100.sys.fader\t%d\r", (int) jsonAdjustment);
                    break;
                }
        }

        return command.getBytes();
    }

    @Override
    public String toString()
    {
        return String.format("USL JSD-100 %s:%d", _ipAddress, _port);
    }
}
