/*
 * Runs its child actions once per integer from "From" to "To" inclusive, counting down when To is
 * below From. The current index is stored in the scope variable named by "Variable" before each
 * pass. Iterations after the first are preceded by a 50 ms sleep, and cancellation is checked
 * before every child action. Any Throwable is printed and rethrown as an Exception whose cause is
 * the original.
 */
package com.lanlarex.tasker.tasks.actions.controlstructures;

import com.lanlarex.tasker.tasks.Task;
import com.lanlarex.tasker.tasks.TaskRuntime;
import com.lanlarex.tasker.tasks.actions.Action;

import java.util.Json;

public class ForLoop extends Action
{
  /**
   * This initializer runs only after Action's constructor returns, so _paramsJson must already be
   * set there.
   */
  private final String _variable = _paramsJson.getString("Variable");
  private final Action[] _actions;

  public ForLoop(Task parentTask, Json json)
  {
    super(parentTask, json);
    _actions = super.getActions("Actions");
  }

  public void execute(TaskRuntime taskRuntime) throws Throwable
  {
    // Add a variable to the scope and set it to the current count value.

    try
    {
      int fromIntValue = getIntParam("From", taskRuntime);
      int toIntValue = getIntParam("To", taskRuntime);
      // Equal bounds count as ascending and run the body once. For example, From 3 and To 1 run
      // indices 3, 2, 1.
      boolean ascending = toIntValue >= fromIntValue;
      // Starts false so the first pass runs without delay, and every later pass waits 50 ms first.
      boolean doSleep = false;

      if (ascending)
      {
        for (int index = fromIntValue; index <= toIntValue; index++)
        {
          if (doSleep)
          {
            Thread.sleep(50);
          }
          doSleep = true;

          taskRuntime.Scope.setVariable(_variable, index);

          for (Action action : _actions)
          {
            // A cancel is noticed before the next child action, so the action already running is
            // not interrupted.
            if (taskRuntime.Cancelled)
            {
              throw new RuntimeException("Task cancelled");
            }
            action.execute(taskRuntime);
          }
        }
      }
      else
      {
        for (int index = fromIntValue; index >= toIntValue; index--)
        {
          if (doSleep)
          {
            Thread.sleep(50);
          }
          doSleep = true;

          taskRuntime.Scope.setVariable(_variable, index);

          for (Action action : _actions)
          {
            if (taskRuntime.Cancelled)
            {
              throw new RuntimeException("Task cancelled");
            }

            action.execute(taskRuntime);
          }
        }
      }
    }
    catch (Throwable ex)
    {
      ex.printStackTrace();
      // The cancellation RuntimeException is wrapped here too, so callers see it as the cause of
      // "error executing for loop".
      throw new Exception("error executing for loop").initCause(ex);
    }
  }
}
