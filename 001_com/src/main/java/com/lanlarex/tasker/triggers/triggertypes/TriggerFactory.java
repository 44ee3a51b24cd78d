/*
 * Maps the Type string of a trigger JSON object to the matching trigger class and builds it from
 * the whole object.
 */
package com.lanlarex.tasker.triggers.triggertypes;

import com.lanlarex.tasker.triggers.Trigger;

import java.util.Json;

public class TriggerFactory {

    public static Trigger getTrigger(Json triggerJson) throws Exception {
        System.out.println("triggerJson = " + triggerJson);
        String triggerType = triggerJson.getString("Type");
        System.out.println("triggerType = " + triggerType);

        // Type names match exactly and case-sensitively; an unknown name throws an Exception that
        // names it. Several constructors register listeners or look up devices, so those side
        // effects happen here, before the caller sets the workspace.
        switch (triggerType) {
            case "DiscreteSignalTrigger":
                return (new DiscreteSignalTrigger(triggerJson));
            case "ContinuousSignalTrigger":
                return (new ContinuousSignalTrigger(triggerJson));
            case "ExpressionEvaluationTrigger":
                System.out.println("ExpressionEvaluationTrigger");
                return (new ExpressionEvaluationTrigger(triggerJson));

            case "ControlPanelSingleSwitchTrigger":
                return new ControlPanelSingleSwitchTrigger(triggerJson);
            case "ControlPanelMultiSwitchTrigger":
                return new ControlPanelMultiSwitchTrigger(triggerJson);

            case "TCPReceiveTrigger":
                return new TCPReceiveTrigger(triggerJson);
            case "UDPReceiveTrigger":
                return new UDPReceiveTrigger(triggerJson);

            case "ModbusTagUpdateTrigger":
                return new ModbusTagUpdateTrigger(triggerJson);

            default:
                throw new Exception(String.format("Unknown Trigger type: %s", triggerType));
        }
    }
}
