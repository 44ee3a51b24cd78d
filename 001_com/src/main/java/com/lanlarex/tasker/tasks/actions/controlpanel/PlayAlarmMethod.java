/*
 * Reads alarm parameters through the task runtime and starts an alarm sound on the shared control
 * panel. It re-enumerates panels first when none are counted, and rethrows any Exception as an
 * IOException whose cause is the original.
 */
package com.lanlarex.tasker.tasks.actions.controlpanel;

import com.lanlarex.tasker.TaskerMain;
import com.lanlarex.tasker.tasks.Task;
import com.lanlarex.tasker.tasks.TaskRuntime;
import com.lanlarex.tasker.tasks.actions.Action;
import com.dallelor.janoslib.externalio.controlpanel.ControlPanel;
import com.dallelor.janoslib.logger.AppLog;

import java.io.IOException;
import java.util.Json;

public class PlayAlarmMethod extends Action
{
  public PlayAlarmMethod(Task parentTask, Json jo)
  {
    super(parentTask, jo);
  }

  @Override
  public void execute(TaskRuntime taskRuntime) throws Throwable
  {
    try
    {
      ControlPanel cp = TaskerMain.getControlPanel();

      // When no panels are counted, the object returned by enumeratePanels replaces the first one
      // for the rest of this call.
      if (0 == cp.getPanelCount())
      {
        AppLog.info("no control panels detected.  reenumerating now");
        cp = TaskerMain.getControlPanel().enumeratePanels();
      }

      String alarmType = getStringParam("AlarmType", taskRuntime);
      System.out.println("AlarmType Param: " + alarmType);

      // Volume is later multiplied by 2.5 and narrowed to a byte, so a volume of 40 is sent as
      // 100.
      int volume = getIntParam("Volume", taskRuntime);

      System.out.println("Volume Param: " + volume);

      int durationSeconds = getIntParam("DurationInSeconds", taskRuntime);
      // Integer.MIN_VALUE is taken to mean the parameter was not given, and duration then falls
      // back to 5 seconds.
      if (Integer.MIN_VALUE == durationSeconds)
      {
        durationSeconds = 5;
      }

      System.out.println("DurationInSeconds Param: " + durationSeconds);

      // These defaults (frequency 82, period 1000) are kept for "slow" and for any unrecognised or
      // null alarm type, since equalsIgnoreCase on a constant returns false for null.
      int frequency = 82;
      int period = 1000;

      if ("slow".equalsIgnoreCase(alarmType))
      {
        period = 1000;
      }
      else if ("medium".equalsIgnoreCase(alarmType))
      {
        // The on time is half the period, so "medium" sends an on time of 250 with a period of
        // 500.
        period = 500;
      }      
      else if ("fast".equalsIgnoreCase(alarmType))
      {
        period = 250;
      }
      else if ("custom".equalsIgnoreCase(alarmType))
      {
        // Only "custom" reads Frequency and Period, each falling back to the same defaults when
        // absent.
        frequency = getIntParam("Frequency", taskRuntime);
        if (Integer.MIN_VALUE == frequency)
        {
          frequency = 82;
        }

        period = getIntParam("Period", taskRuntime);
        if (Integer.MIN_VALUE == period)
        {
          period = 1000;
        }

      }

      // on time is half of the period
      cp.soundAlarm((byte)frequency, (byte) 0, (short)(period / 2), (short) period, (short) durationSeconds, (byte)(volume * 2.5));
    }
    catch (Exception ex)
    {
      throw new IOException("Error setting Control Panel LED channel").initCause(ex);
    }

  }
}
