package com.lanlarex.tasker.tasks.actions.dimmercontrol;

import com.lanlarex.tasker.tasks.Task;
import com.lanlarex.tasker.tasks.actions.Action;

import java.util.Json;

public class DimmerControlFactory {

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

         // Method names must match exactly. Unknown names throw with the action JSON in the
         // message.
         switch (method) {
              case "SetLEDChannel":
                 return new SetLEDChannel(parentTask, actionJson);
              case "SetLEDRGB":
                  return new SetLEDRGB(parentTask, actionJson);
             case "FadeLEDChannel":
                return new FadeLEDChannel(parentTask, actionJson);
            case "FadeLEDRGB":
                 return new FadeLEDRGB(parentTask, actionJson);
            default:
                 throw new Exception(String.format("Unknown Dimmer Control method: %s in %s", method, actionJson.toString()));
         }            
         
     }
}
