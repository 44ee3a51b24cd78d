/*
 * Builds the device's CR-LF-terminated text commands from a DeviceAction parameter, and gives the
 * device a default TCP port when its parameters set none.
 */
package com.lanlarex.tasker.devices.soundprocessors;

import java.util.Json;

public class DolbyCP650 extends SoundProcessorDevice
{
    public DolbyCP650(Json json)
    {
        super(json);
        // This check runs after super because the base constructor leaves _port at 0 when no Port
        // parameter is given.
        if (0 == _port) {
            _port = 61412;
        }
    }

    @Override
    public byte[] getCommandBytes(Json paramsJson)
    {
        String deviceAction = paramsJson.getString("DeviceAction");
        System.out.printf("soundprocessorsend device action: %s\n", deviceAction);

        String command = "";
        // An unlisted action leaves command empty, so a zero-length array is returned;
        // "fader-level" with Level 70 gives fader_level=70.
        switch (deviceAction)
        {
            case "master-mute":
                command = "mute=1\r\n";
                break;

            case "master-unmute":
                command = "mute=0\r\n";
                break;

            case "fader-level":
                int level = paramsJson.getInt("Level");
                command = String.format("fader_level=%d\r\n", level);
                break;

            case "format-button":
                int button = paramsJson.getInt("Button");
                command = String.format("format_button=%d\r\n", button);
                break;
        }

        return command.getBytes();
    }

    @Override
    public String toString()
    {
        return String.format("Dolby CP650 %s:%d", _ipAddress, _port);
    }
}
