/*
 * Fades a 10v output channel to a voltage over a time. Each execute reads Channel and Duration,
 * evaluates the Voltage text as an expression against the runtime scope and converts the result's
 * text to a double. It picks the TypeFD module and local channel from the one-based channel
 * number, then starts the fade and commits. Exceptions are caught and logged, so the surrounding
 * action list continues.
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
 * Action for fading a 10v channel to an analog voltage.
 */
public class Fade10vVoltageMethod extends Action
{
    /**
     * Reused across runs; parse must come before execute, and each run reparses the current
     * Voltage text.
     */
    private final ExpressionEngine _expressionEngine;

    public Fade10vVoltageMethod(Task parentTask, Json json)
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
            String voltageString = _paramsJson.getString("Voltage");
            double durationSeconds = _paramsJson.getDouble("Duration");
            // Duration is given in seconds; multiplying by 1000 and casting truncates, so 2.25 s
            // gives 2250 ms.
            int duration = (int)(durationSeconds * 1000);

            if (_debug_)
            {
                System.out.println(String.format("channel: %d, volts: %s, durationSeconds: %f",
                                                 channel,
                                                 voltageString,
                                                 durationSeconds));
            }

            _expressionEngine.setDebug(_debug_);
            _expressionEngine.parse(voltageString);

            Object resultObject = _expressionEngine.execute(taskRuntime.Scope);

            if (_debug_)
            {
                System.out.println(voltageString + " = " + resultObject);
            }

            double volts = Double.valueOf(resultObject.toString());

            System.out.println(String.format("channel: %d, voltage: %f",
                                             channel,
                                             volts));

            // Channels pair up per module: channel 1 is index 0, local 0; channel 2 is index 0,
            // local 1.
            int index = (channel - 1) / 2;
            if (_debug_)
            {
                System.out.println("index: " + index);
            }

            TypeFD typeFd = TypeFD.getByIndex(index);
            // A missing module means the fade is silently skipped.
            if (null != typeFd)
            {
                int localChannel = (channel - 1) % 2;
                if (_debug_)
                {
                    System.out.println("localChannel: " + localChannel);
                }

                typeFd.fadeChannelVoltage(localChannel, volts, duration);

                typeFd.commit();
            }
        }
        catch (Exception ex)
        {
            AppLog.error(new Exception("Error fading 10v channel voltage",
                                       ex));
        }
    }
}
