/*
 * Reboots the device: it logs the request to the application log and to syslog, then runs "reboot
 * -f" in a console and waits for the prompt.
 */
package com.lanlarex.tasker.tasks.actions.other;

import com.lanlarex.tasker.tasks.Task;
import com.lanlarex.tasker.tasks.TaskRuntime;
import com.lanlarex.tasker.tasks.actions.Action;
import com.dallelor.janoslib.logger.AppLog;
import com.dallelor.system.ConsoleProcess;
import com.dallelor.system.JANOS;

import java.io.IOException;
import java.util.Json;

public class RebootMethod extends Action {
	public RebootMethod(Task parentTask, Json paramsJson) {
		super(parentTask, paramsJson);
	}

	@Override
	public void execute(TaskRuntime taskRuntime) throws Throwable {
		try {
			AppLog.info("Using the console to reboot");
			// The syslog entry is written before the console command so that it is recorded ahead
			// of the reboot.
			JANOS.syslog("Tasker requesting reboot");
			
			ConsoleProcess consoleProcess = new ConsoleProcess("reboot -f");
			consoleProcess.waitPrompt();
		} catch (Exception ex) {
			// Unlike the file actions, this path posts no ErrorMessage; it only wraps the
			// exception.
			throw (IOException)new IOException("Error rebooting").initCause(ex);
		}
	}

}
