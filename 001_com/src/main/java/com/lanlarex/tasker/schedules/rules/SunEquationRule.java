/*
 * Base for sun-time rules, sharing one SunEquations calculator and the device latitude and
 * longitude, read from the registry once when the class is initialized.
 */
package com.lanlarex.tasker.schedules.rules;

import com.lanlarex.tasker.schedules.rules.sunequation.SunEquations;
import com.dallelor.xchange.RegistryHelper;

abstract class SunEquationRule extends ScheduleRuleBase {
    protected static final SunEquations SUN_EQUATIONS = new SunEquations();

    protected static final double LATITUDE = RegistryHelper.getRegistryKey("device/latitude", 0.0);
    protected static final double LONGITUDE = RegistryHelper.getRegistryKey("device/longitude", 0.0);

    public SunEquationRule() {
    }

    @Override
    public abstract void updateNextExecutionTime();

}
