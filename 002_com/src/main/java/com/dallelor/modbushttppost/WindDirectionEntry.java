/*
 * Turns a wind speed and compass direction into north-south and east-west components, stamped with
 * the given time. Each input and result is logged to a separate averagewind file.
 */
package com.dallelor.modbushttppost;

import com.dallelor.janoslib.logger.FileLog;
import com.dallelor.janoslib.logger.LogOptions;
import com.dallelor.janoslib.logger.Logger;
import com.dallelor.janoslib.system.Application;

public class WindDirectionEntry
{
    private static final Logger LOG = FileLog.getLog(new LogOptions("/temp/"+Application.getAppName()+"_averagewind.log"));
    public long Timestamp;
    public double NorthSouth;
    public double EastWest;

    public WindDirectionEntry(long timestamp, double speed, double directionInDegrees)
    {
        Timestamp = timestamp;
        LOG.info(String.format("speed: %f, direction: %f", speed, directionInDegrees));
        // Degrees to radians. Speed 10 at 0° gives NorthSouth 10 and EastWest 0, and at 90° about
        // 0 and 10. Components can be summed without the jump at 360°.
        double radians = (directionInDegrees*Math.PI)/180;
        LOG.info(String.format("radians: %f", radians));
        NorthSouth = Math.cos(radians) * speed;
        LOG.info(String.format("NorthSouth: %f", NorthSouth));
        EastWest = Math.sin(radians) * speed;
        LOG.info(String.format("EastWest: %f", EastWest));
    }
}
