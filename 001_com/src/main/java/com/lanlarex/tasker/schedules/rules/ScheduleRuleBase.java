/*
 * Caches a rule's next execution time, computed lazily by the subclass's update method.
 */
package com.lanlarex.tasker.schedules.rules;

import com.dallelor.janoslib.text.QuickDateFormat;

public abstract class ScheduleRuleBase {
    protected static final QuickDateFormat QUICK_DATE_FORMAT = QuickDateFormat.getDefault();

    protected boolean _initialized = false;
    protected long _nextExecutionTime;

    protected ScheduleRuleBase() {
    }

    public long getNextExecutionTime() {
        // The flag is set only after the first update, so that update still sees _initialized
        // false.
        if (!_initialized) {
            updateNextExecutionTime();
            _initialized = true;
        }

        return _nextExecutionTime;
    }

    public abstract void updateNextExecutionTime();
}
