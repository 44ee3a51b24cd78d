/*
 * Sets a 10v output channel to a voltage at once: it evaluates the Voltage text against the
 * runtime scope, maps the one-based channel to a TypeFD module and local channel, writes the
 * voltage and commits. Unlike the other analog actions here, a failure is rethrown wrapped. When
 * the action runs through Action.executeActions, that stops the remaining actions in the list.
 */
package com.lanlarex.tasker.tasks.actions.analog;

import com.lanlarex.scripting.ExpressionEngine;
import com.lanlarex.tasker.tasks.Task;
import com.lanlarex.tasker.tasks.TaskRuntime;
import com.lanlarex.tasker.tasks.actions.Action;
import com.dallelor.janoslib.externalio.TypeFD;

import java.util.Json;

/**
 * Action for setting a 10v channel to a voltage.
 */
public class Set10vVoltageMethod extends Action
{
    /**
     * Reused per action; each execute reparses the Voltage text before evaluating it.
     */
    private final ExpressionEngine _expressionEngine;

    public Set10vVoltageMethod(Task parentTask, Json json)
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

            if (_debug_)
            {
                System.out.println(String.format("channel: %d, volts: %s",
                                                 channel,
                                                 voltageString));
            }

            _expressionEngine.setDebug(_debug_);
            _expressionEngine.parse(voltageString);

            Object resultObject = _expressionEngine.execute(taskRuntime.Scope);

            if (_debug_)
            {
                System.out.println(voltageString + " = " + resultObject);
            }

            // The value is converted through the result's text, so an expression giving 7.5 yields
            // 7.5 volts.
            double volts = Double.valueOf(resultObject.toString());

            System.out.println(String.format("channel: %d, voltage: %f",
                                             channel,
                                             volts));

            // Channel 6 gives index 2 and localChannel 1.
            int index = (channel - 1) / 2;
            if (_debug_)
            {
                System.out.println("index: " + index);
            }

            TypeFD typeFd = TypeFD.getByIndex(index);
            // A missing module skips the write without error.
            if (null != typeFd)
            {
                int localChannel = (channel - 1) % 2;
                if (_debug_)
                {
                    System.out.println("localChannel: " + localChannel);
                }

                typeFd.setChannelVoltage(localChannel, volts);

                typeFd.commit();
            }
        }
        catch (Exception ex)
        {
            // initCause attaches the caught exception as the cause of the thrown one.
            throw new Exception("Error setting 10v channel percentage").initCause(ex);
        }
    }
}
