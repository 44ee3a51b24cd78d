/*
 * Fades a 10v output channel to a percentage over a time. On each execute it reads Channel and
 * Duration and evaluates the Percent text as an expression against the runtime scope. It then maps
 * the one-based channel to a TypeFD module and its local channel, starts the fade and commits.
 * Errors are logged rather than thrown, so the enclosing action list keeps running.
 */
package com.lanlarex.tasker.tasks.actions.analog;

import com.lanlarex.scripting.ExpressionEngine;
import com.lanlarex.tasker.tasks.Task;
import com.lanlarex.tasker.tasks.TaskRuntime;
import com.lanlarex.tasker.tasks.actions.Action;
import com.dallelor.janoslib.externalio.TypeFD;
import com.dallelor.janoslib.logger.AppLog;

import java.util.Json;

/**
 * Action for fading a 10v channel to a percentage.
 */
public class Fade10vPercentageMethod extends Action
{
    /**
     * Per-action engine, reparsed on every execute, so the Percent text may use scope variables
     * that change between runs.
     */
    private final ExpressionEngine _expressionEngine;

    public Fade10vPercentageMethod(Task parentTask, Json json)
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
            int channel = this.getIntParam("Channel", taskRuntime);
            String percentString = _paramsJson.getString("Percent");
            double durationSeconds = _paramsJson.getDouble("Duration");
            // Converts seconds to whole milliseconds, truncated: 1.5 gives 1500, 0.0004 gives 0.
            int duration = (int)(durationSeconds * 1000);

            if (_debug_)
            {
                System.out.println(String.format("channel: %d, percent: %s, durationSeconds: %f",
                                                 channel,
                                                 percentString,
                                                 durationSeconds));
            }

            _expressionEngine.setDebug(_debug_);
            _expressionEngine.parse(percentString);

            Object resultObject = _expressionEngine.execute(taskRuntime.Scope);

            if (_debug_)
            {
                System.out.println(percentString + " = " + resultObject);
            }

            double percent = Double.valueOf(resultObject.toString());

            System.out.println(String.format("channel: %d, voltage: %f",
                                             channel,
                                             percent));

            // Two channels per module: channel 3 gives index 1 and localChannel 0, channel 4 gives
            // index 1 and localChannel 1.
            int index = (channel - 1) / 2;
            if (_debug_)
            {
                System.out.println("index: " + index);
            }

            TypeFD typeFd = TypeFD.getByIndex(index);
            // With no module at that index nothing is written and no error is raised.
            if (null != typeFd)
            {
                int localChannel = (channel - 1) % 2;
                if (_debug_)
                {
                    System.out.println("localChannel: " + localChannel);
                }

                typeFd.fadeChannelPercentage(localChannel, percent, duration);

                typeFd.commit();
            }
        }
        catch (Exception ex)
        {
            AppLog.error(new Exception("Error fading 10v channel percentage",
                                       ex));
        }
    }
}
