/*
 * Holds one else-if branch parsed from JSON: its conditional text and the actions built from its
 * "Actions" array. Both are fixed at construction and read by IfElseMethod when the main condition
 * is false.
 */
package com.lanlarex.tasker.tasks.actions.controlstructures;

import com.lanlarex.tasker.tasks.Task;
import com.lanlarex.tasker.tasks.actions.Action;

import java.util.Json;

class ElseIf
{
  private final String _conditional;
  private final Action[] _actions;

  public ElseIf(Task parentTask, Json json)
  {
    super();
    _conditional = json.getString("Conditional");
    _actions = Action.getActions(parentTask, (Json[])json.get("Actions"));
  }

  public String getConditional()
  {
    return _conditional;
  }

  public Action[] getActions()
  {
    return _actions;
  }

}
