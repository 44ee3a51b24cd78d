/*
 * Maps an action's JSON to an Action by its Type field, handing the JSON to the factory for that
 * family, which picks the concrete class, for example by Method as AnalogControlFactory does.
 * Action.getActions calls it and catches whatever it throws, logs it and posts an error message,
 * so one bad entry doesn't stop the others from loading.
 */
package com.lanlarex.tasker.tasks.actions;

import com.lanlarex.tasker.tasks.Task;
import com.lanlarex.tasker.tasks.actions.analog.AnalogControlFactory;
import com.lanlarex.tasker.tasks.actions.controlpanel.ControlPanelFactory;
import com.lanlarex.tasker.tasks.actions.controlstructures.ControlStructureFactory;
import com.lanlarex.tasker.tasks.actions.digitalinputs.DigitalInputFactory;
import com.lanlarex.tasker.tasks.actions.dimmercontrol.DimmerControlFactory;
import com.lanlarex.tasker.tasks.actions.logger.LoggerFactory;
import com.lanlarex.tasker.tasks.actions.network.NetworkFactory;
import com.lanlarex.tasker.tasks.actions.other.OtherFactory;
import com.lanlarex.tasker.tasks.actions.relayoutputs.RelayControlFactory;
import com.lanlarex.tasker.tasks.actions.timing.TimingFactory;

import java.util.Json;

/**
 * A class for loading actions.
 */
public class ActionFactory
{
    public static Action getActionClass(Task parentTask, Json json) throws Throwable
    {
        // Matching is exact and case-sensitive; if getString returns null, the switch itself
        // throws NullPointerException.
        String typeString = json.getString("Type");
        switch (typeString)
        {
            case "Control":
                return ControlStructureFactory.getActionMethod(parentTask, json);
            case "RelayControl":
                return RelayControlFactory.getActionMethod(parentTask, json);
            case "DinControl":
                return DigitalInputFactory.getActionMethod(parentTask, json);
            case "AnalogControl":
                return AnalogControlFactory.getActionMethod(parentTask, json);
            case "ControlPanel":
                return ControlPanelFactory.getActionMethod(parentTask, json);
            case "DimmerControl":
                return DimmerControlFactory.getActionMethod(parentTask, json);
            case "Timing":
                return TimingFactory.getActionMethod(parentTask, json);
            case "Network":
                return NetworkFactory.getActionMethod(parentTask, json);
            case "Logger":
                return LoggerFactory.getActionMethod(parentTask, json);
            // This family is reached through getOtherMethod rather than getActionMethod.
            case "Other":
                return OtherFactory.getOtherMethod(parentTask, json);
            // An unknown type throws with the type and the whole JSON in the message.
            default:
                throw new Exception(String.format("Unknown Type: %s in %s",
                                                  typeString,
                                                  json.toString()));
        }
    }
}
