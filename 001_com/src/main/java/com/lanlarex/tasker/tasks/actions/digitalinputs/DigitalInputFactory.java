package com.lanlarex.tasker.tasks.actions.digitalinputs;

import com.lanlarex.tasker.tasks.Task;
import com.lanlarex.tasker.tasks.actions.Action;

import java.util.Json;

public class DigitalInputFactory {

    /*
     * Description: Helper method for creating Methods
     * 
     * @param parentTask - task which actions belong to
     * @param actionJson - actionJson used to create Action
     *
     * @return Action
     */
    public static Action getActionMethod(Task parentTask, Json actionJson) throws Exception{
        
         //need to get "Method" field to determine which action to create
         String method = actionJson.getString("Method");

         // Method names must match exactly, including case. A null name makes the string switch
         // throw NullPointerException.
         switch (method) {
             case "SoftInvert":
                 return new SoftInvertMethod(parentTask, actionJson);
             case "SetCounter":
                 return new SetCounterMethod(parentTask, actionJson);
            case "ResetUsageMeter":
                 return new ResetUsageMeterMethod(parentTask, actionJson);
             case "ClearLatch":
                 return new ClearLatchMethod(parentTask, actionJson);
             case "DinSoftPulse":
                 return new DinSoftPulse(parentTask, actionJson);
             case "DinSetState":
                 return new DinSetState(parentTask, actionJson);
            // Unknown names fail the action's creation. The whole action JSON goes into the
            // message so the bad entry can be found.
            default:
                 throw new Exception(String.format("Unknown Digital Input method: %s in %s", method, actionJson.toString()));
         }            
         
     }
}
