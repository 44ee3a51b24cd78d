/*
 * Projector driver that turns a DeviceAction name from the action parameters into a fixed command
 * byte sequence. It uses port 7142 when the configuration gives none.
 */
package com.lanlarex.tasker.devices.projectors;

import com.dallelor.janoslib.utils.StringUtils;

import java.util.Json;

/**
 * NECSeries1 projector controller
 *
 */
public class NECSeries1Projector extends ProjectorDevice
{
    /**
     * Constructor
     * @param json
     */
    public NECSeries1Projector(Json json)
    {
        super(json);
        
        // Applied after the base constructor, which leaves _port at 0 when no Port is configured.
        if (0 == _port) { _port = 7142; }
    }

    @Override
    public byte[] getCommandBytes(Json actionParamsJson)
    {
        String deviceAction = actionParamsJson.getString("DeviceAction");
        // Stays empty when DeviceAction matches none of the six cases.
        String commandString = "";
        
        switch (deviceAction)
        {
            case "power-on":

                // The doubled backslash keeps each escape as literal text;
                // StringUtils.getEscapedBytes converts that text into bytes on return.
                commandString = "\\x02\\x00\\x00\\x00\\x00\\x02";
                break;

            case "power-off":

                commandString = "\\x02\\x01\\x00\\x00\\x00\\x03";
                break;

            case "picture-mute-on":

                commandString = "\\x02\\x10\\x00\\x00\\x00\\x12";
                break;

            case "picture-mute-off":

                commandString = "\\x02\\x11\\x00\\x00\\x00\\x13";
                break;

            case "lens-mute-on":

                commandString = "\\x02\\x16\\x00\\x00\\x00\\x18";
                break;

            case "lens-mute-off":

                commandString = "\\x02\\x17\\x00\\x00\\x00\\x19";
                break;

            default:

                break;
        }
        
        return StringUtils.getEscapedBytes(commandString);
    }
}
