/*
 * Runs another task, looked up by name in TaskCollection.GLOBAL, as a step of the current task. It
 * passes along this runtime's Scope and a label naming the calling task.
 */
package com.lanlarex.tasker.tasks.actions.other;

import com.lanlarex.tasker.tasks.Task;
import com.lanlarex.tasker.tasks.TaskCollection;
import com.lanlarex.tasker.tasks.TaskRuntime;
import com.lanlarex.tasker.tasks.actions.Action;
import com.lanlarex.tasker.web.messages.ErrorMessage;
import com.dallelor.janoslib.logger.AppLog;

import java.io.IOException;
import java.util.Json;

public class ExecuteTaskMethod extends Action {
	private final String _taskName;

	public ExecuteTaskMethod(Task parentTask, Json paramsJson) {
		super(parentTask, paramsJson);

		_taskName = _paramsJson.getString("TaskName");
	}

	@Override
	public void execute(TaskRuntime taskRuntime) throws Throwable {
		try {
			Task task = TaskCollection.GLOBAL.getByTaskName(_taskName);
			// An unknown task name is skipped without error, so a misspelled name does nothing.
			if( null != task ) {
				// The label takes the form "Task: <parent name>"; the same Scope object is handed
				// to the called task.
				task.execute(String.format("Task: %s", _parentTask.Name), taskRuntime.Scope);
			}
		} catch (Throwable ex) {
			AppLog.error(ex);

			new ErrorMessage(ex).postMessage();

			throw (IOException)new IOException("Error executing task: " + _taskName).initCause(ex);
		}
	}
}
