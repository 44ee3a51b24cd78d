/*
 * Builds the date rule named by the DateRecurranceType option: None gives a one-time rule, Daily
 * an every-Nth-day rule, Weekly a rule for chosen weekdays. Failures are caught and reported, and
 * the caller gets null.
 */
package com.lanlarex.tasker.schedules.rules;

import com.lanlarex.tasker.schedules.Schedule;
import com.lanlarex.tasker.web.messages.ErrorMessage;
import com.dallelor.xchange.MessagePumpEngine;

import java.util.Json;

public class DateRuleFactory {

    public static DateRuleBase getRule(Json dateOptionsJson) {
        try {
            Schedule.LOG.info("loading Date Rule from " + dateOptionsJson);

            DateRuleBase rule = null;

            String dateRecurranceType = dateOptionsJson.getString("DateRecurranceType");
            System.out.println("dateRecurranceType: " + dateRecurranceType);

            // Any other type leaves rule null; a missing type makes the String switch throw
            // NullPointerException, which is handled below.
            switch(dateRecurranceType) {
                case "None": {
                    rule = new OneTimeDateRule(dateOptionsJson);
                    break;
                } case "Daily": {
                    rule = new DailyDateRule(dateOptionsJson);
                    break;
                } case "Weekly": {
                    rule = new WeeklyDateRule(dateOptionsJson);
                    break;
                }
            }

            return rule;

        } catch(Throwable ex) {
            // Any Throwable, such as the weekly rule's exception for no enabled day, is wrapped
            // with the options text, logged and posted as an ErrorMessage before null is returned.
            Throwable throwable = new Exception("unable to load date rule: " + dateOptionsJson).initCause(ex);
            Schedule.LOG.error(throwable);

            ErrorMessage message = new ErrorMessage(throwable);
            MessagePumpEngine.postMessage(message.build());

            return null;
        }
    }
}
