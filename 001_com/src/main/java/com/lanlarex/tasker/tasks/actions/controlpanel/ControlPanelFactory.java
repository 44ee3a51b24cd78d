/*
 * Maps the "Method" string in an action's JSON config to one of three control panel actions, each
 * built from the same parent task and config. Matching is exact and case-sensitive, and any other
 * name throws an exception quoting the whole config.
 */
package com.lanlarex.tasker.tasks.actions.controlpanel;

import com.lanlarex.tasker.tasks.Task;
import com.lanlarex.tasker.tasks.actions.Action;

import java.util.Json;

public class ControlPanelFactory
{
  public static Action getActionMethod(Task parentTask, Json configJson) throws Exception
  {
    String methodString = configJson.getString("Method");
    switch (methodString)
    {
      case "SetLed":
        return new SetLedMethod(parentTask, configJson);
      case "PlayAlarm":
        return new PlayAlarmMethod(parentTask, configJson);
      case "SilenceAlarm":
        return new SilenceAlarmMethod(parentTask, configJson);
      default:
        throw new Exception(String.format("Unknown ControlPanel method: %s in %s", methodString, configJson.toString()));
    }
  }
}
