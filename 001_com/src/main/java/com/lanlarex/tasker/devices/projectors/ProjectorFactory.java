/*
 * Chooses the projector driver from the ProjectorType entry in the device Params and constructs it
 * with the full device JSON.
 */
package com.lanlarex.tasker.devices.projectors;

import com.lanlarex.tasker.devices.DeviceProfile;

import java.util.Json;

public class ProjectorFactory
{
    public static DeviceProfile getDevice(Json json)
        throws Throwable
    {
        Json paramsJson = (Json)json.get("Params");
        String projectorType = paramsJson.getString("ProjectorType");

        switch (projectorType)
        {
            case "barco-series-1":
                
                return new BarcoSeries1(json);
                
            case "barco-series-2":
    
                return new BarcoSeries2(json);
            
            case "nec-series-1":

                return new NECSeries1Projector(json);

            default:

                // Any other type value fails here with a message that names the type and the whole
                // device JSON.
                throw new Exception( String.format("Unknown Projector Type: %s in %s", projectorType, json.toString()) );
        }
    }
}
