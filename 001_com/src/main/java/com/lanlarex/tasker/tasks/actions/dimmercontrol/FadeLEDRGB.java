/*
 * Fades the three channels of one dimmer module to separate red, green and blue levels over a
 * shared duration. Parameters are read in an inner try, and a failure there is logged and posted
 * as an error message rather than thrown. The -1 values left behind then skip the fade.
 * ModuleIndex is one-based, and a missing module is ignored.
 */
package com.lanlarex.tasker.tasks.actions.dimmercontrol;

import com.lanlarex.tasker.tasks.Task;
import com.lanlarex.tasker.tasks.TaskRuntime;
import com.lanlarex.tasker.tasks.actions.Action;
import com.lanlarex.tasker.web.messages.ErrorMessage;
import com.dallelor.janoslib.externalio.TypeF9;
import com.dallelor.janoslib.logger.AppLog;

import java.util.Json;

public class FadeLEDRGB extends Action {
    public FadeLEDRGB(Task parentTask, Json paramsJson) {
        super(parentTask, paramsJson);
    }

    @Override
    public void execute(TaskRuntime runtime) throws Throwable {
        try {
            int moduleIndex = -1;

            int red = -1;
            int green = -1;
            int blue = -1;
            // Each value starts at -1 so the check below can tell whether every parameter was
            // read. A parameter that actually resolves to -1 also skips the fade.
            double duration = -1;

            try {
                moduleIndex = getIntParam("ModuleIndex", runtime);
                red = getIntParam("Red", runtime);
                green = getIntParam("Green", runtime);
                blue = getIntParam("Blue", runtime);
                duration = getDoubleParam("Duration", runtime);

                System.out.println(String.format("moduleIndex: %d, red: %d, green: %d, blue: %d, duration: %f", moduleIndex, red, green, blue, duration));
            } catch (Exception ex) {
                AppLog.warn(ex);
                ErrorMessage errorMessage = new ErrorMessage(ex.getMessage());
                errorMessage.postMessage();
            }

            // If reading fails partway, for example at Green, moduleIndex and red are set but
            // green stays -1, so nothing is sent.
            if(-1 != moduleIndex && -1 != red && -1 != green && -1 != blue && -1 != duration)
            {
                int index = moduleIndex - 1;
                System.out.println("index: " + index);

                //module index param starts at 1 to be human friendly
                TypeF9 module = TypeF9.getByIndex(index);

                if(null != module)
                {
                    // Masks 1, 2 and 4 address the first, second and third channel, and commit is
                    // called once after all three fades.
                    module.fadeChannels(1, red, (int)(duration * 1000));
                    module.fadeChannels(2, green, (int)(duration * 1000));
                    module.fadeChannels(4, blue, (int)(duration * 1000));
                    module.commit();
                }
            }

        } catch (Exception ex) {
            throw new Exception("Error setting DImmer channel value").initCause(ex);
        }
    }
}
