/*
 * Reads a channel and a mode, then either switches that LED on or off or starts it flashing at one
 * of three rates on the shared control panel. Panels are re-enumerated when none are counted, and
 * failures are rethrown as a RuntimeException carrying the cause.
 */
package com.lanlarex.tasker.tasks.actions.controlpanel;

import com.lanlarex.tasker.TaskerMain;
import com.lanlarex.tasker.tasks.Task;
import com.lanlarex.tasker.tasks.TaskRuntime;
import com.lanlarex.tasker.tasks.actions.Action;
import com.dallelor.janoslib.externalio.controlpanel.ControlPanel;
import com.dallelor.janoslib.logger.AppLog;

import java.util.Json;

public class SetLedMethod extends Action
{
  public SetLedMethod(Task parentTask, Json jo)
  {
    super(parentTask, jo);
  }

  @Override
  public void execute(TaskRuntime taskRuntime) throws Throwable
  {
    try
    {
      // Both parameters are read before the panel is fetched, so a bad parameter fails before any
      // panel access.
      int channel = getIntParam("Channel", taskRuntime);

      String led = getStringParam("Mode", taskRuntime);

      ControlPanel cp = TaskerMain.getControlPanel();

      if (0 == cp.getPanelCount())
      {
        AppLog.info("no control panels detected.  reenumerating now");
        cp = TaskerMain.getControlPanel().enumeratePanels();
      }


      // Mode is matched ignoring case. An unmatched or null mode changes nothing and raises no
      // error.
      if ("on".equalsIgnoreCase(led))
      {
        cp.setLED(channel, true);
      }
      else if ("off".equalsIgnoreCase(led))
      {
        cp.setLED(channel, false);
      }

      else if ("slow".equalsIgnoreCase(led))
      {
        cp.flashLED(channel, ControlPanel.FLASH_SLOW, 0);
      }
      else if ("medium".equalsIgnoreCase(led))
      {
        cp.flashLED(channel, ControlPanel.FLASH_MEDIUM, 0);
      }
      else if ("fast".equalsIgnoreCase(led))
      {
        cp.flashLED(channel, ControlPanel.FLASH_FAST, 0);
      }
    }
    catch (Exception ex)
    {
      throw new RuntimeException("Error setting Control Panel LED channel", ex);
    }

  }

}
