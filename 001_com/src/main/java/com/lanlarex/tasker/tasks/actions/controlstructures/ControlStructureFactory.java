/*
 * Builds the flow-control action named by the config's "Method" string: an if block, an if/else
 * block, a function block, a for or while loop, or a variable assignment taken from another
 * package. Names must match exactly, including case. An unknown name throws an exception holding
 * the full config. Each action receives the whole config and reads its own fields from it.
 */
package com.lanlarex.tasker.tasks.actions.controlstructures;

import com.lanlarex.tasker.tasks.Task;
import com.lanlarex.tasker.tasks.actions.Action;
import com.lanlarex.tasker.tasks.actions.other.SetVariableMethod;

import java.util.Json;

public class ControlStructureFactory
{
  public static Action getActionMethod(Task parentTask, Json configJson) throws Exception
  {
    String methodString = configJson.getString("Method");
    switch (methodString)
    {
      case "IfBlock":
        return new IfMethod(parentTask, configJson);
      case "IfElseBlock":
        return new IfElseMethod(parentTask, configJson);
      case "Function":
        return new Function(parentTask, configJson);
      case "ForLoop":
        return new ForLoop(parentTask, configJson);
      case "WhileLoop":
        return new WhileLoop(parentTask, configJson);
      case "SetVariable":
        return new SetVariableMethod(parentTask, configJson);
      default:
        throw new Exception(String.format("Unknown control structure method: %s in %s", methodString, configJson.toString()));
    }
  }
}
