/*
 * Fades a single dimmer output to a percentage over a duration. The flat one-based "Channel" is
 * split into a module index and a channel within that module. A one-bit mask then selects that
 * channel for fadeChannels before commit. If no module exists at that index, the action does
 * nothing.
 */
package com.lanlarex.tasker.tasks.actions.dimmercontrol;

import com.lanlarex.tasker.tasks.Task;
import com.lanlarex.tasker.tasks.TaskRuntime;
import com.lanlarex.tasker.tasks.actions.Action;
import com.dallelor.janoslib.externalio.TypeF9;

import java.util.Json;

public class FadeLEDChannel extends Action {
    public FadeLEDChannel(Task parentTask, Json paramsJson) {
        super(parentTask, paramsJson);
    }

    @Override
    public void execute(TaskRuntime runtime) throws Throwable {
        try {
            int channel = getIntParam("Channel", runtime);
            int percent = getIntParam("Percent", runtime);
            double duration = getDoubleParam("Duration", runtime);

            System.out.println(String.format("channel: %d, percent: %d, duration: %f", channel, percent, duration));

            //convert channel number format from 1-12 to 0-3,1-3
            int index = (channel - 1)/3;
            System.out.println("index: " + index);
            // There are three channels per module, so Channel 5 gives index 4/3 = 1 and local
            // channel 4%3+1 = 2.
            channel = ((channel - 1) % 3) + 1;
            System.out.println("channel = " + channel);

              //fade the channel bit matching param (params start at 1 to be human friendly)
              TypeF9 module = TypeF9.getByIndex(index);
    
              if(null != module)
              {
                  // Local channel 2 gives mask 0b010, and a duration of 1.5 s is passed as 1500
                  // ms.
                  int mask = 1 << (channel - 1);
                  module.fadeChannels(mask, percent, (int)(duration * 1000));
                  module.commit();
              }
            
        } catch (Exception ex) {
            throw new Exception("Error fading Dimmer channel value").initCause(ex);
        }
    }
}
