/*
 * Handles the "CancelTask" action, which stops a running task by name. The constructor reads the
 * target name once, and execute passes it to RunningTaskCollection.killTask. If the name matches
 * the task that owns this action, the current run is also flagged as cancelled and its thread is
 * interrupted first.
 */
package com.lanlarex.tasker.tasks.actions.other;

import com.lanlarex.tasker.tasks.RunningTaskCollection;
import com.lanlarex.tasker.tasks.Task;
import com.lanlarex.tasker.tasks.TaskConfiguration;
import com.lanlarex.tasker.tasks.TaskRuntime;
import com.lanlarex.tasker.tasks.actions.Action;
import com.lanlarex.tasker.web.messages.ErrorMessage;
import com.dallelor.janoslib.logger.AppLog;
import com.dallelor.xchange.MessagePumpEngine;

import java.io.IOException;
import java.util.Json;

public class CancelTaskMethod extends Action {
	private final String _taskName;

	public CancelTaskMethod(Task parentTask, Json paramsJson) {
		super(parentTask, paramsJson);

		_taskName = _paramsJson.getString("TaskName");
	}

	@Override
	public void execute(TaskRuntime taskRuntime) throws Throwable {		
		try {
			// Cancelling itself sets the Cancelled flag and the thread's interrupt flag, and then
			// still falls through to killTask with the same name.
			if( _taskName.equals(_parentTask.Name) ) {
				taskRuntime.Cancelled = true;
				Thread.currentThread().interrupt();
			}
			
			TaskConfiguration.LOG.info("Request to Cancel " + _taskName);
			RunningTaskCollection.killTask(_taskName);
		} catch (Throwable thr) {
			AppLog.error(thr);
			
			ErrorMessage msg = new ErrorMessage(thr);
			MessagePumpEngine.postMessage(msg.build());
			
			throw (IOException)new IOException("Error cancelling task: " + _taskName).initCause(thr);
		}
	}
}
