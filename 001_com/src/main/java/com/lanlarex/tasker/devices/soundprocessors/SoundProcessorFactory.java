package com.lanlarex.tasker.devices.soundprocessors;

import com.lanlarex.tasker.devices.DeviceProfile;

import java.util.Json;

public class SoundProcessorFactory
{
    public static DeviceProfile getDevice(Json paramsJson)
        throws Throwable
    {
        Json locParamsJson = (Json) paramsJson.get("Params");
        String soundProcessorType = locParamsJson.getString("SoundProcessorType");
        switch (soundProcessorType)
        {
            case "usl-jsd100":
                return new USLJsd100(paramsJson);

            case "dolby-cp650":
                return new DolbyCP650(paramsJson);

            default:
                throw new Exception(String.format("Unknown Sound Processor Type: %s in %s", soundProcessorType, paramsJson.toString()));
        }
    }
}
