package com.dallelor.modbushttppost;

import com.dallelor.janoslib.logger.AppLog;
import com.dallelor.multitech.MultitechAPI;

import java.util.Json;

/**
 * Static helpers that wrap MultitechAPI link, PPP, GPS and restart calls.
 */
public class MultitechQuery
{
    /**
     * Wait here for cellular link to become established
     */
    public static void waitForCellularLink()
    {
        checkCellularLinkStatus();
        if (!MultitechAPI.getLinkStatus())
        {
            AppLog.info("wait for cellular link");
            while (!MultitechAPI.getLinkStatus())
            {
                try
                {
                    Thread.sleep(30000L);
                    checkCellularLinkStatus();
                }
                catch (InterruptedException ex)
                {
                    ex.printStackTrace();
                }
            }

            AppLog.info("cellular link active");
        }
    }

    /**
     * Report True/False depending on if there is a cellular/ppp link to transmit data
     * @return true if the link is active
     */
    public static boolean checkCellularLinkStatus()
    {
        System.out.println("checkCellularStatus: " + MultitechAPI.getLinkStatus());
        
        if (!MultitechAPI.getLinkStatus())
        {
            getPPPInfo();
        }

        return MultitechAPI.getLinkStatus();
    }

    /**
     * Get the "result" section of the GPS information
     * @param port
     * @return the GPS result, or null if no GPS information was returned
     */
    public static Json getGPSInfo(int port)
    {
        Json gpsJson = MultitechAPI.getGPS();
        
        Json gpsInfoJson = null;
        if (null != gpsJson)
        {
            gpsInfoJson = (Json)gpsJson.get("result");
            System.out.println("gpsInfoJson: " + gpsInfoJson);
        }

        return gpsInfoJson;
    }
    
    /**
     * Get current PPP status
     * @return the PPP information
     */
    public static Json getPPPInfo()
    {
        Json pppInfoJson = MultitechAPI.getPPP();
        System.out.println("pppInfoJson: " + pppInfoJson);

        return pppInfoJson;
    }

    /**
     * Restart the Multitech and cellular link
     * @return true if command was sent successfully
     */
    public static boolean restart()
    {
        AppLog.warn("sending radio restart command");
        return MultitechAPI.restart();
    }
}
