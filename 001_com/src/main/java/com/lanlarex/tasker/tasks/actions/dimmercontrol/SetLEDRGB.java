/*
 * Sets the three channels of one dimmer module at once to red, green and blue levels, without
 * fading. Parameters are read in an inner try, and a failure there is logged and posted through
 * the message pump as an error, not thrown. The -1 values left behind then skip the update.
 */
package com.lanlarex.tasker.tasks.actions.dimmercontrol;

import com.lanlarex.tasker.tasks.Task;
import com.lanlarex.tasker.tasks.TaskRuntime;
import com.lanlarex.tasker.tasks.actions.Action;
import com.lanlarex.tasker.web.messages.ErrorMessage;
import com.dallelor.janoslib.externalio.TypeF9;
import com.dallelor.janoslib.logger.AppLog;
import com.dallelor.xchange.MessagePumpEngine;

import java.util.Json;

public class SetLEDRGB extends Action {
    public SetLEDRGB(Task parentTask, Json paramsJson) {
        super(parentTask, paramsJson);
    }

    @Override
    public void execute(TaskRuntime runtime) throws Throwable {
        try {
            // -1 marks a parameter that was not read. ModuleIndex is one-based, so 1 selects
            // module index 0.
            int moduleIndex = -1;

            int red = -1;
            int green = -1;
            int blue = -1;

            try {
                moduleIndex = getIntParam("ModuleIndex", runtime);
                red = getIntParam("Red", runtime);
                green = getIntParam("Green", runtime);
                blue = getIntParam("Blue", runtime);

                System.out.println(String.format("moduleIndex: %d, red: %d, green: %d, blue: %d", moduleIndex, red, green, blue));
            } catch (Exception ex) {
                AppLog.warn(ex);
                ErrorMessage errorMessage = new ErrorMessage(ex.getMessage());
                MessagePumpEngine.postMessage(errorMessage.build());
            }

            // Any value still -1 after the read means no channel is written, and this includes a
            // parameter that itself resolves to -1.
            if(-1 != moduleIndex && -1 != red && -1 != green && -1 != blue)
            {
                int index = moduleIndex - 1;
                System.out.println("index: " + index);

                //module index param starts at 1 to be human friendly
                TypeF9 module = TypeF9.getByIndex(index);

                if(null != module)
                {
                    // Masks 1, 2 and 4 select the first, second and third channel, and commit is
                    // called once after all three.
                    module.setChannels(1, red);
                    module.setChannels(2, green);
                    module.setChannels(4, blue);
                    module.commit();
                }
            }

        } catch (Exception ex) {
            throw new Exception("Error setting Dimmer RGB values").initCause(ex);
        }
    }
}
