/*
 * Sets one dimmer output directly to a percentage. The flat one-based "Channel" is split into a
 * module index and a one-based channel within the module. That channel becomes a one-bit mask for
 * setChannels, followed by commit. Nothing happens if no module exists at that index.
 */
package com.lanlarex.tasker.tasks.actions.dimmercontrol;

import com.lanlarex.tasker.tasks.Task;
import com.lanlarex.tasker.tasks.TaskRuntime;
import com.lanlarex.tasker.tasks.actions.Action;
import com.dallelor.janoslib.externalio.TypeF9;

import java.util.Json;

public class SetLEDChannel extends Action {
    public SetLEDChannel(Task parentTask, Json paramsJson) {
        super(parentTask, paramsJson);
    }

    @Override
    public void execute(TaskRuntime runtime) throws Throwable {
        try {
            int channel = getIntParam("Channel", runtime);
            int percent = getIntParam("Percent", runtime);

            System.out.println(String.format("channel: %d, percent: %d", channel, percent));

            //convert channel number format from 1-12 to 0-3,1-3
            int index = (channel - 1)/3;
            System.out.println("index: " + index);
            // With three channels per module, Channel 12 maps to index 3 and local channel 3, and
            // Channel 1 maps to index 0 and local channel 1.
            channel = ((channel - 1) % 3) + 1;
            System.out.println("channel = " + channel);

              //set the channel bit matching param (params start at 1 to be human friendly)
              TypeF9 module = TypeF9.getByIndex(index);
    
              if(null != module)
              {
                  // Local channel 3 yields mask 1 << 2 = 4.
                  int mask = 1 << (channel - 1);
                  module.setChannels(mask, percent);
                  module.commit();
              }

        } catch (Exception ex) {
            throw new Exception("Error setting Dimmer channel value").initCause(ex);
        }
    }
}
