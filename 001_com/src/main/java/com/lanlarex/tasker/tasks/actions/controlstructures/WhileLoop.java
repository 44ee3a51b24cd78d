/*
 * Repeats its child actions for as long as a conditional stays true, checking cancellation at the
 * start of each pass. Before every test, the conditional text is rewritten by TextReplacer using
 * the current scope. The rewritten text is then parsed by a new engine and evaluated, so changes
 * the actions make to the scope affect the next test. Any Exception, including cancellation, is
 * rethrown wrapped with the conditional text.
 */
package com.lanlarex.tasker.tasks.actions.controlstructures;

import com.lanlarex.scripting.ExpressionEngine;
import com.lanlarex.tasker.TextReplacer;
import com.lanlarex.tasker.tasks.Task;
import com.lanlarex.tasker.tasks.TaskConfiguration;
import com.lanlarex.tasker.tasks.TaskRuntime;
import com.lanlarex.tasker.tasks.actions.Action;

import java.util.Json;

public class WhileLoop extends Action
{
  private final String _conditional = _paramsJson.getString("Conditional");
  private final Action[] _actions;

  public WhileLoop(Task parentTask, Json json)
  {
    super(parentTask, json);
    _actions = super.getActions("Actions");
  }

  public void execute(TaskRuntime taskRuntime) throws Throwable
  {
    boolean _debug_ = taskRuntime.Scope.isDebug();

    try
    {
      while(true)
      {
        // Cancellation is checked once per pass, not between actions, so a cancel raised mid-pass
        // takes effect only after the remaining actions run.
        if (taskRuntime.Cancelled)
        {
          throw new RuntimeException("Task cancelled");
        }

        //Build the new conditional string based on variable replacements
        String newConditionalString = TextReplacer.replace(_conditional, taskRuntime.Scope);
        if (_debug_)
        {
          System.out.println(String.format("while loop conditional string: %s", newConditionalString));
        }

        //parse the conditional fresh for every loop
        ExpressionEngine _expressionEngine = new ExpressionEngine();
        _expressionEngine.parse(newConditionalString);

        //execute the conditional expression
        Object resultObject = _expressionEngine.execute(taskRuntime.Scope);

        //break the loop if the conditional is no longer true
        if (false == (boolean)resultObject)
        {
          if (_debug_)
          {
            System.out.println("while loop exiting");
          }
          return;
        }

        //run the actions
        if (0 < _actions.length)
        {
          if (_debug_)
          {
            System.out.println(String.format("execute %d while loop actions", _actions.length));
          }

          for (Action action : _actions)
          {
            if (_debug_)
            {
              TaskConfiguration.LOG.info(String.format("   action: %s", action.toString()));
            }

            action.execute(taskRuntime);
          }
        }
      }

    }
    catch (Exception ex)
    {
      // The cancellation RuntimeException thrown above is also caught and wrapped here.
      throw new Exception("Error executing While Conditional: " + _conditional).initCause(ex);
    }
  }
}
