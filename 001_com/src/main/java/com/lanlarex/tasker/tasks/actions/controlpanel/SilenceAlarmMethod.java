/*
 * Calls silenceAlarm on the shared control panel, first re-enumerating panels if none are counted.
 * It rethrows any Exception as an IOException whose cause is the original.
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

public class SilenceAlarmMethod extends Action
{
  public SilenceAlarmMethod(Task parentTask, Json jo)
  {
    super(parentTask, jo);
  }

  @Override
  public void execute(TaskRuntime taskRuntime) throws Throwable
  {
    try
    {
      ControlPanel cp = TaskerMain.getControlPanel();

      // As in the other panel actions, the re-enumerated panel object replaces the first one
      // before the silence call.
      if (0 == cp.getPanelCount())
      {
        AppLog.info("no control panels detected.  reenumerating now");
        cp = TaskerMain.getControlPanel().enumeratePanels();
      }

      cp.silenceAlarm();
    }
    catch (Exception ex)
    {
      throw new IOException("Error silencing Control Panel alarm").initCause(ex);
    }

  }
}
