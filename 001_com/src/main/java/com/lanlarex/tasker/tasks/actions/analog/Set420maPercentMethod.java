/*
 * Sets a 4-20ma output channel to a percentage. Execute prints the channel and the Percent text,
 * then evaluates that text as an expression against the runtime scope. It maps the one-based
 * channel to a TypeFE module and local channel, writes the percentage and commits; any exception
 * is logged instead of thrown.
 */
package com.lanlarex.tasker.tasks.actions.analog;

import com.lanlarex.scripting.ExpressionEngine;
import com.lanlarex.tasker.tasks.Task;
import com.lanlarex.tasker.tasks.TaskRuntime;
import com.lanlarex.tasker.tasks.actions.Action;
import com.dallelor.janoslib.externalio.TypeFE;
import com.dallelor.janoslib.logger.AppLog;

import java.util.Json;

/**
 * Action for setting a 4-20ma channel by percentage.
 */
public class Set420maPercentMethod extends Action
{
    /**
     * Held per action; parse runs before each execute so the current Percent text is used.
     */
    private final ExpressionEngine _expressionEngine;

    public Set420maPercentMethod(Task parentTask, Json json)
    {
        super(parentTask, json);
        _expressionEngine = new ExpressionEngine();
    }

    @Override
    public void execute(TaskRuntime taskRuntime) throws Throwable
    {
        boolean _debug_ = taskRuntime.Scope.isDebug();

        try
        {
            // A Channel given as a variable name is replaced by its scope value.
            int channel = this.getIntParam("Channel", taskRuntime);
            String percentString = _paramsJson.getString("Percent");

            System.out.println(String.format("channel: %d, percent: %s",
                                             channel,
                                             percentString));

            _expressionEngine.setDebug(_debug_);
            _expressionEngine.parse(percentString);

            Object resultObject = _expressionEngine.execute(taskRuntime.Scope);

            if (_debug_)
            {
                System.out.println(percentString + " = " + resultObject);
            }

            // The value is converted through the result's text, so an expression yielding 50 gives
            // 50.0.
            double percent = Double.valueOf(resultObject.toString());

            // Channel 7 maps to index 3 and localChannel 0.
            int index = (channel - 1) / 2;
            if (_debug_)
            {
                System.out.println("index: " + index);
            }

            TypeFE typeFe = TypeFE.getByIndex(index);
            // If no module exists at that index the write is skipped silently.
            if (null != typeFe)
            {
                int localChannel = (channel - 1) % 2;
                if (_debug_)
                {
                    System.out.println("localChannel: " + localChannel);
                }

                typeFe.setChannelPercentage(localChannel, percent);

                typeFe.commit();
            }
        }
        catch (Exception ex)
        {
            AppLog.error(new Exception("Error setting 4-20ma channel percentage",
                                       ex));
        }
    }
}
