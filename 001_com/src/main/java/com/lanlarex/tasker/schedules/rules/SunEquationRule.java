package com.lanlarex.tasker.schedules.rules;

import com.lanlarex.tasker.schedules.rules.sunequation.SunEquations;
import com.dallelor.janoslib.utils.RegistryUtils;

abstract class SunEquationRule extends ScheduleRuleBase {
    protected static final SunEquations SUN_EQUATIONS = new SunEquations();

    protected static final double LATITUDE = RegistryUtils.getRegistryKey("device/latitude", 0);
    protected static final double LONGITUDE = RegistryUtils.getRegistryKey("device/longitude", 0);

    public SunEquationRule() {
    }

    @Override
    public abstract void updateNextExecutionTime();

}
