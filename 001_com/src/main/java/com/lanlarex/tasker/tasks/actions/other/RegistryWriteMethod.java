/*
 * Writes a string value into the JANOS registry. The "KeyName" parameter is used exactly as
 * written. The "Value" parameter first passes through TextReplacer against the task scope, so
 * variables can fill it.
 */
package com.lanlarex.tasker.tasks.actions.other;

import com.lanlarex.tasker.TextReplacer;
import com.lanlarex.tasker.tasks.Task;
import com.lanlarex.tasker.tasks.TaskRuntime;
import com.lanlarex.tasker.tasks.actions.Action;
import com.lanlarex.tasker.web.messages.ErrorMessage;
import com.dallelor.janoslib.logger.AppLog;
import com.dallelor.system.JANOS;

import java.io.IOException;
import java.util.Json;

public class RegistryWriteMethod extends Action {
	public RegistryWriteMethod(Task parentTask, Json paramsJson) {
		super(parentTask, paramsJson);
	}

	@Override
	public void execute(TaskRuntime taskRuntime) throws Throwable {
		final boolean _debug_ = taskRuntime.Scope.isDebug();
		// Both strings start empty so the error message can be formatted even if reading the
		// parameters fails.
		String keyName = "";
		String keyValue = "";
		try {
			keyName = _paramsJson.getString("KeyName");
			keyValue = _paramsJson.getString("Value");
			keyValue = TextReplacer.replace(keyValue, taskRuntime.Scope);

			if (_debug_) {
				System.out.println("keyValue: " + keyValue);
			}
			JANOS.setRegistryString(keyName, keyValue);
		} catch (Throwable ex) {
			AppLog.error(ex);

			new ErrorMessage(ex).postMessage();

			// The message shows the value after substitution when the failure happened after
			// TextReplacer ran.
			throw (IOException)new IOException(String.format("Error writing %s to %s", keyValue, keyName)).initCause(ex);
		}
	}

}
