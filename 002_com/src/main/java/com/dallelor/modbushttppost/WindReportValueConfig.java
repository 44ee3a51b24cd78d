/*
 * Registry settings for one wind value, held under WindReport/<valueType>/. The settings are its
 * value index, deadband and report value index, each defaulting to -1.
 */
package com.dallelor.modbushttppost;

import com.dallelor.xchange.RegistryHelper;

public class WindReportValueConfig
{
    public final String _windReportValueRegString;
    public WindReportValueConfig(String valueType)
    {
        // Matches WindReportConfig's WIND_REPORT_REG_ROOT plus the value type, for example
        // WindReport/Speed/.
        _windReportValueRegString = Config.REG_ROOT+"WindReport/"+valueType+"/";
    }

    public void init()
    {
        getValueIndex();
        getDeadband();
        getReportValueIndex();
    }

    public int getValueIndex()
    {
        return RegistryHelper.getRegistryKey(_windReportValueRegString+"ValueIndex", -1);
    }

    public int getDeadband()
    {
        return RegistryHelper.getRegistryKey(_windReportValueRegString+"Deadband", -1);
    }

    public int getReportValueIndex()
    {
        return RegistryHelper.getRegistryKey(_windReportValueRegString+"ReportValueIndex", -1);
    }
}
