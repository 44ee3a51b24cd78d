/*
 * Picks the concrete sound processor from the SoundProcessorType under Params and builds it from
 * the whole device JSON, so the base constructor can read its own parameters. Any other type fails
 * with an exception naming the type and the JSON.
 */
package com.lanlarex.tasker.devices.soundprocessors;

import com.lanlarex.tasker.devices.DeviceProfile;

import java.util.Json;

public class SoundProcessorFactory
{
    public static DeviceProfile getDevice(Json json)
        throws Throwable
    {
        Json paramsJson = (Json) json.get("Params");
        String soundProcessorType = paramsJson.getString("SoundProcessorType");
        switch (soundProcessorType)
        {
            case "usl-jsd100":
                return new USLJsd100(json);

            case "dolby-cp650":
                return new DolbyCP650(json);

            default:
                throw new Exception(String.format("Unknown Sound Processor Type: %s in %s", soundProcessorType, json.toString()));
        }
    }
}
