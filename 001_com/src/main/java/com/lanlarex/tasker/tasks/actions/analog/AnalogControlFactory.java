/*
 * Picks the analog output action from the JSON's Method field and passes the task and JSON to its
 * constructor: four kinds for 10v channels and two for 4-20ma channels. An unknown method throws
 * with the name and the JSON, which Action.getActions logs and reports.
 */
package com.lanlarex.tasker.tasks.actions.analog;

import com.lanlarex.tasker.tasks.Task;
import com.lanlarex.tasker.tasks.actions.Action;

import java.util.Json;

public class AnalogControlFactory
{
    public static Action getActionMethod(Task parentTask, Json json) throws Exception
    {
        String methodString = json.getString("Method");
        switch (methodString)
        {
            case "Set10vPercent":
                return new Set10vPercentMethod(parentTask, json);
            case "Set10vVoltage":
                return new Set10vVoltageMethod(parentTask, json);
            case "Fade10vPercentage":
                return new Fade10vPercentageMethod(parentTask, json);
            case "Fade10vVoltage":
                return new Fade10vVoltageMethod(parentTask, json);
            case "Set420maPercent":
                return new Set420maPercentMethod(parentTask, json);
            case "Set420maAmps":
                return new Set420maAmpsMethod(parentTask, json);
            // Parameters aren't checked here; each chosen action reads them only when it executes.
            default:
                throw new Exception(String.format("Unknown Analog Control method: %s in %s",
                                                  methodString,
                                                  json.toString()));
        }
    }
}
