package com.lanlarex.tasker.tasks.actions.controlstructures;

import com.lanlarex.tasker.tasks.Task;
import com.lanlarex.tasker.tasks.actions.Action;

import java.util.Json;

class ElseIf
{
  private final String _conditional;
  private final Action[] _actions;

  public ElseIf(Task parentTask, Json _paramsJson)
  {
    super();
    _conditional = _paramsJson.getString("Conditional");
    _actions = Action.getActions(parentTask, (Json[])_paramsJson.get("Actions"));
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
