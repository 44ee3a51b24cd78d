/*
 * Rule whose update does nothing, so its next execution time stays 0.
 */
package com.lanlarex.tasker.schedules.rules;

public class OnBootRule extends SunEquationRule {
    @Override
    public void updateNextExecutionTime() {
    }
}
