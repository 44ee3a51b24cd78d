/*
 * Runs the actions from the config's "Actions" array through the inherited executeActions. Any
 * Throwable is wrapped in an Exception with the message "error executing function" and the
 * original as its cause.
 */
package com.lanlarex.tasker.tasks.actions.controlstructures;

import com.lanlarex.tasker.tasks.Task;
import com.lanlarex.tasker.tasks.TaskRuntime;
import com.lanlarex.tasker.tasks.actions.Action;

import java.util.Json;

public class Function extends Action
{
  private final Action[] _actions;

  public Function(Task parentTask, Json json)
  {
    super(parentTask, json);

    _actions = super.getActions("Actions");
  }

  public void execute(TaskRuntime taskRuntime) throws Throwable
  {
    try
    {
      executeActions(_actions, taskRuntime);
    }
    catch (Throwable ex)
    {
      throw new Exception("error executing function", ex);
    }
  }
}
