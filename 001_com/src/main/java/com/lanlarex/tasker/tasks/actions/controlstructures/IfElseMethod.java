/*
 * Evaluates a conditional against the task's scope and runs at most one action list. The main
 * actions run when it is true. Otherwise the first else-if branch whose own conditional is true
 * runs, and if none is true the else actions run. Each conditional is parsed by a fresh expression
 * engine on every execution. Exceptions are wrapped with the main conditional text, and in debug
 * mode the elapsed time is printed.
 */
package com.lanlarex.tasker.tasks.actions.controlstructures;

import com.lanlarex.scripting.ExpressionEngine;
import com.lanlarex.tasker.tasks.Task;
import com.lanlarex.tasker.tasks.TaskRuntime;
import com.lanlarex.tasker.tasks.actions.Action;

import java.util.Json;

public class IfElseMethod extends Action
{
  /**
   * Readable here because the superclass constructor has already stored the config in _paramsJson.
   */
  private final String _conditional = _paramsJson.getString("Conditional");
  private final Action[] _actions;
  private final ElseIf[] _elseIfs;
  private final Action[] _elseActions;

  public IfElseMethod(Task parentTask, Json json)
  {
    super(parentTask, json);

    _actions = super.getActions("Actions");

    // "ElseIfs" is optional. When it is absent the field stays null and the else-if search in
    // execute is skipped.
    Json[] elseIfJsonArray = (Json[]) json.get("ElseIfs");
    if (null != elseIfJsonArray)
    {
      _elseIfs =  new ElseIf[elseIfJsonArray.length];

      for (int index = 0; index < elseIfJsonArray.length; index++)
      {
        _elseIfs[index] = new ElseIf(parentTask, elseIfJsonArray[index]);
      }
    }
    else
    {
      _elseIfs = null;
    }
    _elseActions = super.getActions("ElseActions");
  }

  public void execute(TaskRuntime taskRuntime) throws Throwable
  {
    long start = System.currentTimeMillis();

    boolean _debug_ = taskRuntime.Scope.isDebug();

    try
    {
      System.out.println("_conditional = " + _conditional);

      ExpressionEngine _expressionEngine = new ExpressionEngine();
      _expressionEngine.setDebug(_debug_);
      _expressionEngine.parse(_conditional);
      Object resultObject = _expressionEngine.execute(taskRuntime.Scope);

      System.out.println("resultObject = " + resultObject);

      // The result is cast to boolean, so a non-Boolean result throws ClassCastException and a
      // null one NullPointerException, and both are wrapped below.
      if ((boolean)resultObject)
      {
        executeActions(_actions, taskRuntime);
      }
      else
      {
        boolean executed = false; //set to true if a conditional was met and the method executed
        if (null != _elseIfs && 0 < _elseIfs.length) //check for a matching conditional on any of the ElseIf blocks
        {
          for (ElseIf elseIf : _elseIfs)
          {
            // Branches are tested in array order, each with its own engine, using the same scope
            // as the main test.
            _expressionEngine = new ExpressionEngine();
            _expressionEngine.setDebug(_debug_);
            _expressionEngine.parse(elseIf.getConditional());

            resultObject = _expressionEngine.execute(taskRuntime.Scope);

            if (_debug_)
            {
              System.out.println("resultObject = " + resultObject);
            }

            if ((boolean)resultObject)
            {
              // The break stops at the first true branch, so later branches are not evaluated even
              // if they would also be true.
              executed = true;
              executeActions(elseIf.getActions(), taskRuntime);
              break;
            }

          }
        }

        //if no else if blocks were true, then execute the Else block, if it exists
        if (!executed)
        {
          executeActions((_elseActions), taskRuntime);
        }

      }

    }
    catch (Exception ex)
    {
      // Only Exceptions are wrapped here, so other Throwables from child actions pass through
      // unchanged.
      throw new Exception("Error executing If Else Conditional: " + _conditional, ex);
    }

    // Elapsed time is measured only on success, because a thrown exception leaves the method
    // before this line.
    long elapsed = System.currentTimeMillis() - start;

    if (_debug_)
    {
      System.out.println("if else then elapsed: " + elapsed);
    }

  }
}
