/*
 * Parses its conditional with a fresh expression engine on each run, evaluates it against the
 * task's scope, and runs its actions only when the result is true. Exceptions are rethrown with
 * the conditional text in the message. In debug mode the result and the elapsed milliseconds are
 * printed.
 */
package com.lanlarex.tasker.tasks.actions.controlstructures;

import com.lanlarex.scripting.ExpressionEngine;
import com.lanlarex.tasker.tasks.Task;
import com.lanlarex.tasker.tasks.TaskRuntime;
import com.lanlarex.tasker.tasks.actions.Action;

import java.util.Json;

public class IfMethod extends Action
{
  private final String _conditional = _paramsJson.getString("Conditional");
  private final Action[] _actions;

  public IfMethod(Task parentTask, Json json)
  {
    super(parentTask, json);

    _actions = super.getActions("Actions");
  }

  public void execute(TaskRuntime taskRuntime) throws Throwable
  {
    long start = System.currentTimeMillis();

    boolean _debug_ = taskRuntime.Scope.isDebug();

    try
    {
      ExpressionEngine _expressionEngine = new ExpressionEngine();
      _expressionEngine.setDebug(_debug_);
      _expressionEngine.parse(_conditional);

      Object resultObject = _expressionEngine.execute(taskRuntime.Scope);

      if (_debug_)
      {
        System.out.println("resultObject = " + resultObject);
      }

      // A null or non-Boolean result fails this cast, and the failure is wrapped by the catch
      // below.
      if ((boolean)resultObject)
      {
        executeActions(_actions, taskRuntime);
      }

    }
    catch (Exception ex)
    {
      // initCause keeps the original failure attached to the message that names the conditional.
      throw new Exception("Error executing If Conditional: " + _conditional).initCause(ex);
    }

    long elapsed = System.currentTimeMillis() - start;

    if (_debug_)
    {
      System.out.println("if then elapsed: " + elapsed);
    }
  }
}
