/*
 * Sets the next run to the next sunrise still in the future at the registry position.
 */
package com.lanlarex.tasker.schedules.rules;

import com.lanlarex.tasker.schedules.Schedule;
import com.lanlarex.tasker.schedules.rules.sunequation.JulianDateUtils;

import java.util.Date;

public class SunriseRule extends SunEquationRule {
    @Override
    public void updateNextExecutionTime() {
        int julianDate = JulianDateUtils.getJulianDate();

        // From today's Julian date, one day per pass, until the sunrise is after now; a stored
        // time still in the future is kept unchanged.
        while(System.currentTimeMillis() > _nextExecutionTime) {
            SUN_EQUATIONS.calculate(julianDate, LATITUDE, LONGITUDE);

            Date sunriseDate = JulianDateUtils.getDateFromJulianDate(SUN_EQUATIONS.getSunrise());
            _nextExecutionTime = sunriseDate.getTime();
            julianDate++;
        }
        Schedule.LOG.info("sunrise: " + _nextExecutionTime + " " + QUICK_DATE_FORMAT.format(_nextExecutionTime));
    }
}
