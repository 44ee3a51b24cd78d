/*
 * Reads wind-report settings from the registry under WindReport/, each with a default when absent.
 * Defaults are disabled, trigger -1.0, a report interval of 1 minute and an averaging period of 1
 * minute. Per-value settings for speed and direction live in two WindReportValueConfig instances.
 */
package com.dallelor.modbushttppost;

import com.dallelor.xchange.RegistryHelper;

public class WindReportConfig
{
    public static final String WIND_REPORT_REG_ROOT = Config.REG_ROOT+"WindReport/";

    public static final WindReportValueConfig WIND_SPEED_CONFIG = new WindReportValueConfig("Speed");
    public static final WindReportValueConfig WIND_DIRECTION_CONFIG = new WindReportValueConfig("Direction");

    /**
     * Calls every getter and both per-value inits, discarding the results, so each key is read
     * once at startup.
     */
    public static void init()
    {
        getEnabled();
        getTriggerValue();
        getReportIntervalInMinutes();
        getAveragePeriodInMinutes();

        WIND_SPEED_CONFIG.init();
        WIND_DIRECTION_CONFIG.init();
    }

    public static boolean getEnabled()
    {
        return RegistryHelper.getRegistryKey(WIND_REPORT_REG_ROOT+"Enabled", false);
    }

    public static double getTriggerValue()
    {
        return RegistryHelper.getRegistryKey(WIND_REPORT_REG_ROOT+"TriggerValue", -1.0);
    }

    public static double getReportIntervalInMinutes()
    {
        return RegistryHelper.getRegistryKey(WIND_REPORT_REG_ROOT+"ReportIntervalInMinutes", 1.0);
    }

    public static double getAveragePeriodInMinutes()
    {
        return RegistryHelper.getRegistryKey(WIND_REPORT_REG_ROOT+"AveragePeriodInMinutes", 1.0);
    }
}
