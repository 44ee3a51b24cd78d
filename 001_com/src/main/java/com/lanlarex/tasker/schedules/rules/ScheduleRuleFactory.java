/*
 * Builds the schedule rule named by ScheduleType: Schedule gives a time-of-day rule built from the
 * same JSON, Sunrise and Sunset sun-time rules that take no options, and On Boot a rule whose time
 * stays 0.
 */
package com.lanlarex.tasker.schedules.rules;

import com.lanlarex.tasker.schedules.Schedule;
import com.lanlarex.tasker.web.messages.ErrorMessage;
import com.dallelor.xchange.MessagePumpEngine;

import java.util.Json;

public class ScheduleRuleFactory {

    public static ScheduleRuleBase getRule(Schedule schedule, Json json) {
        try {
            Schedule.LOG.info("loading Rule from " + json);

            ScheduleRuleBase rule = null;

            String scheduleType = json.getString("ScheduleType");
            System.out.println("scheduleType: " + scheduleType);

            // An unknown type returns null; a missing type throws NullPointerException from the
            // String switch, caught below.
            switch (scheduleType) {
                case "Schedule": {
                    rule = new ScheduleRule(schedule, json);
                    break;
                } case "Sunrise": {
                    rule = new SunriseRule();
                    break;
                } case "Sunset": {
                    rule = new SunsetRule();
                    break;
                } case "On Boot": {
                    rule = new OnBootRule();
                    break;
                }
            }
            return rule;
        } catch(Throwable ex) {
            // Failures, such as ScheduleRule's exception for a missing date rule, are wrapped with
            // the JSON text, logged and posted as an ErrorMessage; null is returned.
            Throwable throwable = new Exception("unable to load rule: " + json).initCause(ex);
            Schedule.LOG.error(throwable);

            ErrorMessage message = new ErrorMessage(throwable);
            MessagePumpEngine.postMessage(message.build());

            return null;
        }
    }


}
