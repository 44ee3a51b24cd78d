/*
 * Sets the next run to the next sunset still in the future at the registry position.
 */
package com.lanlarex.tasker.schedules.rules;

import com.lanlarex.tasker.schedules.Schedule;
import com.lanlarex.tasker.schedules.rules.sunequation.JulianDateUtils;

import java.util.Date;

public class SunsetRule extends SunEquationRule {
    @Override
    public void updateNextExecutionTime() {
        int julianDate = JulianDateUtils.getJulianDate();

        // From today's Julian date, one day per pass, until the sunset is after now; a stored time
        // still in the future is kept unchanged.
        while(System.currentTimeMillis() > _nextExecutionTime) {
            SUN_EQUATIONS.calculate(julianDate, LATITUDE, LONGITUDE);

            Date sunsetDate = JulianDateUtils.getDateFromJulianDate(SUN_EQUATIONS.getSunset());
            _nextExecutionTime = sunsetDate.getTime();
            julianDate++;
        }
        Schedule.LOG.info("sunset: " + _nextExecutionTime + " " + QUICK_DATE_FORMAT.format(_nextExecutionTime));
    }
}
