/*
 * Builds a Reset from its JSON description by dispatching on the "Type" string. The whole JSON is
 * passed to the matching constructor, which reads its own "Params" block.
 */
package com.lanlarex.tasker.triggers.resettypes;

import com.lanlarex.tasker.triggers.Reset;

import java.util.Json;

public class ResetFactory {

    public static Reset getReset(Json resetJson) throws Exception {
        
        
        System.out.println("resetJson = " + resetJson);

        String resetType = resetJson.getString("Type");

        System.out.println("resetType = " + resetType);

        // Type names are case-sensitive. A null type makes the switch throw NullPointerException,
        // and an unlisted name, such as NullReset, throws Exception.
        switch (resetType) {
            case "DiscreteSignalReset":
                return new DiscreteSignalReset(resetJson);
            case "ContinuousSignalReset":
                return new ContinuousSignalReset(resetJson);
            case "ControlPanelSingleSwitchReset":
                return new ControlPanelSingleSwitchReset(resetJson);
            case "ControlPanelMultiSwitchReset":
                return new ControlPanelMultiSwitchReset(resetJson);
            case "DelayedReset":
                return new DelayedReset(resetJson);
            default:
                throw new Exception(String.format("Unknown Reset type: %s", resetType));
        }

    }
}
