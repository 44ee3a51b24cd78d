/*
 * Keeps at most one input and one output log monitor per channel. Each monitor is created on the
 * first listener registration and shared by all later listeners of that channel. Channels index
 * arrays of 17 slots, 0 to 16, and a channel of -1 is stored in slot 0.
 */
package com.lanlarex.tasker;

import com.dallelor.janoslib.iolog.DigitalInputsIoLogMonitor;
import com.dallelor.janoslib.iolog.DigitalOutputsIoLogMonitor;
import com.dallelor.janoslib.iolog.IoChannelLogListener;

public class IOMonitors
{
   private final static DigitalInputsIoLogMonitor[] DIGITAL_INPUTS_IO_LOG_MONITORS = new DigitalInputsIoLogMonitor[17];
   private final static DigitalOutputsIoLogMonitor[] DIGITAL_OUTPUTS_IO_LOG_MONITORS = new DigitalOutputsIoLogMonitor[17];

   public static void addDigitalInputListener(int channel, IoChannelLogListener listener)
   {
      System.out.println("channel = " + channel);
      System.out.println("listener = " + listener);

      int channelIndex = channel;
      if (-1 == channel) channelIndex = 0;

      // Created lazily; initRefreshTimestamp() runs once, at creation, before the first listener
      // is attached.
      if (null == DIGITAL_INPUTS_IO_LOG_MONITORS[channelIndex])
      {
         System.out.println("creating input monitor for input " + channel);

         DIGITAL_INPUTS_IO_LOG_MONITORS[channelIndex] = new DigitalInputsIoLogMonitor(channel);
         DIGITAL_INPUTS_IO_LOG_MONITORS[channelIndex].initRefreshTimestamp();
      }

      DIGITAL_INPUTS_IO_LOG_MONITORS[channelIndex].addIoChannelLogEventListener(listener);
   }

   public static void removeDigitalInputListener(int channel, IoChannelLogListener listener)
   {
      int channelIndex = channel;
      if (-1 == channel) channelIndex = 0;

      // Only detaches the listener from the shared monitor; the monitor stays in its slot even
      // with no listeners left.
      DIGITAL_INPUTS_IO_LOG_MONITORS[channelIndex].removeIoChannelLogEventListener(listener);
   }

   public static void addDigitalOutputListener(int channel, IoChannelLogListener listener)
   {
      System.out.println("channel = " + channel);
      System.out.println("listener = " + listener);

      int channelIndex = channel;
      if (-1 == channel) channelIndex = 0;

      // Mirrors the input path but uses a separate array, so an input and an output on the same
      // channel get different monitors.
      if (null == DIGITAL_OUTPUTS_IO_LOG_MONITORS[channelIndex])
      {
         System.out.println("creating output monitor for output " + channel);

         DIGITAL_OUTPUTS_IO_LOG_MONITORS[channelIndex] = new DigitalOutputsIoLogMonitor(channel);
         DIGITAL_OUTPUTS_IO_LOG_MONITORS[channelIndex].initRefreshTimestamp();
      }

      DIGITAL_OUTPUTS_IO_LOG_MONITORS[channelIndex].addIoChannelLogEventListener(listener);
   }

   public static void removeDigitalOutputListener(int channel, IoChannelLogListener listener)
   {
      int channelIndex = channel;
      if (-1 == channel) channelIndex = 0;

      DIGITAL_OUTPUTS_IO_LOG_MONITORS[channelIndex].removeIoChannelLogEventListener(listener);
   }
}
