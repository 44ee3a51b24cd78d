/*
 * Date rule for a single day: whatever time is passed, the start date is returned.
 */
package com.lanlarex.tasker.schedules.rules;

import java.util.Json;

public class OneTimeDateRule extends DateRuleBase {
    public OneTimeDateRule(Json dateOptionsJson) {
        super(dateOptionsJson);
    }

    @Override
    public long getNextValidDayStart(long time) {
        return _startDate.getTime();
    }

}
