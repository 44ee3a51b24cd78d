/*
 * Base type for workspace actions built from JSON: each keeps its parent task, its JSON and that
 * JSON's Params object, and subclasses supply execute. The static getActions turns a JSON array
 * into actions through ActionFactory. The instance getActions does the same for an action list
 * stored under a named parameter, which executeActions then runs in order. The param getters take
 * a value either as a literal or, when its text names a variable in the runtime scope, as that
 * variable's value.
 */
package com.lanlarex.tasker.tasks.actions;

import com.lanlarex.tasker.tasks.Task;
import com.lanlarex.tasker.tasks.TaskRuntime;
import com.lanlarex.tasker.web.messages.ErrorMessage;
import com.dallelor.janoslib.logger.AppLog;
import com.dallelor.xchange.MessagePumpEngine;

import java.util.Json;

/**
 * An action in the workspace.
 */
public abstract class Action
{
    protected final Task _parentTask;
    protected final Json _json;
    /**
     * Params object of _json; every param getter and the instance getActions read from it.
     */
    protected final Json _paramsJson;
    protected String _methodString;

    protected Action(Task parentTask, Json json)
    {
        _parentTask = parentTask;
        _json = json;
        _paramsJson = (Json)json.get("Params");
    }

    public abstract void execute(TaskRuntime taskRuntime) throws Throwable;

    /**
     * Keeps one slot per input entry, in order. An entry that fails to load is logged with the
     * workspace file name and posted as an ErrorMessage; its slot is left null while loading goes
     * on with the next entry.
     */
    public static Action[] getActions(Task parentTask, Json[] actionsJson)
    {
        Action[] actions = new Action[actionsJson.length];
        for (int i = 0; i < actions.length; i++)
        {
            Json actionJson = actionsJson[i];
            try
            {
                actions[i] = ActionFactory.getActionClass(parentTask, actionJson);
            }
            catch (Throwable ex)
            {
                AppLog.error(
                    String.format("error loading action in workspace \"%s\"",
                                 parentTask.getTaskConfiguration()
                                           .getWorkspaceConfigurationFile()
                                           .getName()), ex);
                ErrorMessage message = new ErrorMessage(ex.getMessage());
                MessagePumpEngine.postMessage(message.build());
            }
        }
        return actions;
    }

    /**
     * A missing or null entry gives an empty array, so running it does nothing.
     */
    public Action[] getActions(String actionsName)
    {
        Action[] actions;
        if (null != this._paramsJson.get(actionsName))
        {
            Json[] actionsJson = (Json[])this._paramsJson.get(actionsName);
            actions = getActions(_parentTask, actionsJson);
        }
        else
        {
            actions = new Action[0];
        }

        return actions;
    }

    /**
     * Cancelled is checked only before each action starts, so an action already running finishes
     * and the throw skips the rest. Any throwable from an action also stops the loop.
     */
    protected void executeActions(Action[] actionArray, TaskRuntime taskRuntime) throws Throwable
    {
        for (Action action : actionArray)
        {
            if (taskRuntime.Cancelled)
            {
                throw new RuntimeException("Task cancelled");
            }

            System.out.println(String.format("   action: %s", action.toString()));
            action.execute(taskRuntime);
        }
    }

    /**
     * A missing key or null value returns Integer.MIN_VALUE. A string starting with \x or 0x is
     * read as hex, so "0x1F" gives 31. Any other string is swapped for the scope variable of that
     * name if present, then parsed only if isNumeric accepts it, else Integer.MIN_VALUE.
     * Non-string values are parsed from their text, so 3.5 throws; every exception is rethrown
     * naming the parameter.
     */
    protected int getIntParam(String name, TaskRuntime taskRuntime)
    {
        int result = Integer.MIN_VALUE;

        try
        {
            if (this._paramsJson.containsKey(name))
            {
                Object value = this._paramsJson.get(name);
                if(null != value)
                {
                    if(value instanceof String)
                    {
                        String variableName = (String)value;

                        if ((variableName.startsWith("\\x")) ||
                            (variableName.startsWith("0x")))
                        {
                            value = variableName.substring(2);
                            result = Integer.parseInt(value.toString(), 16); // Hex value passed in
                        }
                        else
                        {
                            if (null != taskRuntime &&
                                taskRuntime.Scope.contains(variableName))
                            {
                                value = taskRuntime.Scope.getVariable(variableName);
                            }

                            if (isNumeric(value.toString()))
                            {
                                result = Integer.parseInt(value.toString());
                            }
                        }
                    }
                    else
                    {
                        result = Integer.parseInt(value.toString());
                    }
                }
            }

            return result;
        }
        catch (Exception ex)
        {
            throw new RuntimeException(String.format("Error getting %s parameter: %s",
                                                     name,
                                                     ex.getMessage()),
                                       ex);
        }
    }

    /**
     * Works like getIntParam without hex: a missing or null value gives Double.MIN_VALUE. Text
     * that is neither a number nor a variable holding one throws, and is rethrown naming the
     * parameter.
     */
    protected double getDoubleParam(String name, TaskRuntime taskRuntime)
    {
        double result = Double.MIN_VALUE;

        try
        {
            if (this._paramsJson.containsKey(name))
            {
                Object value = this._paramsJson.get(name);
                if(null != value)
                {
                    if(value instanceof String)
                    {
                        String variableName = (String)value;
                        if (null != taskRuntime &&
                            taskRuntime.Scope.contains(variableName))
                        {
                            value = taskRuntime.Scope.getVariable(variableName);
                        }
                        result = Double.valueOf(value.toString());
                    }
                    else
                    {
                        result = Double.valueOf(value.toString());
                    }
                }
            }

            return result;
        }
        catch (Exception ex)
        {
            throw new RuntimeException(String.format("Error getting %s parameter: %s",
                                                     name,
                                                     ex.getMessage()),
                                       ex);
        }
    }

    /**
     * Returns null for a missing key or null value. Otherwise it returns the text, or the named
     * scope variable's value through String.valueOf, which turns a null variable into "null".
     */
    protected String getStringParam(String name, TaskRuntime taskRuntime)
    {
        Object value = null;
        try
        {
            if (!this._paramsJson.containsKey(name))
            {
                return null;
            }

            value = this._paramsJson.get(name);
            if (null == value)
            {
                return null;
            }

            String variableName = value.toString();

            if (null != taskRuntime &&
                taskRuntime.Scope.contains(variableName))
            {
                value = taskRuntime.Scope.getVariable(variableName);
            }

            return String.valueOf(value);
        }
        catch (Exception ex)
        {
            throw new RuntimeException(String.format("Error getting %s parameter: value is %s",
                                                     name,
                                                     value),
                                       ex);
        }
    }

    /**
     * Accepts digits only, with a leading minus allowed when more follows: "-12" passes, "-" and
     * "1-2" fail. An empty string passes because the loop never runs, and parseInt then throws.
     */
    private static boolean isNumeric(String s)
    {
        boolean isNumeric = true;
        for (int j = 0; isNumeric && (j < s.length()); j++)
        {
            isNumeric &= Character.isDigit(s.charAt(j)) || (0 == j && '-' == s.charAt(j) && 1 < s.length());
        }

        return isNumeric;
    }
}
