/*
 * Sends a message to the user interface. The "Message" parameter is trimmed, and TextReplacer
 * fills it in from the task scope. The result is posted as a UserAlertMessage.
 */
package com.lanlarex.tasker.tasks.actions.other;

import com.lanlarex.tasker.TextReplacer;
import com.lanlarex.tasker.tasks.Task;
import com.lanlarex.tasker.tasks.TaskRuntime;
import com.lanlarex.tasker.tasks.actions.Action;
import com.lanlarex.tasker.web.messages.UserAlertMessage;

import java.io.IOException;
import java.util.Json;

public class UserAlertMethod extends Action {
	public UserAlertMethod(Task parentTask, Json paramsJson) {
		super(parentTask, paramsJson);
	}

	@Override
	public void execute(TaskRuntime taskRuntime) throws Throwable {
		final boolean _debug_ = taskRuntime.Scope.isDebug();
		try {
			String messageString = _paramsJson.getString("Message");
			messageString = messageString.trim();
			
			// Trimming comes before substitution, so whitespace produced by replaced values is
			// kept.
			messageString = TextReplacer.replace(messageString, taskRuntime.Scope);
			if (_debug_) {
				System.out.println("text: " + messageString);
			}

			UserAlertMessage msg = new UserAlertMessage(messageString);
			msg.postMessage();
		} catch (Exception ex) {
			throw (IOException)new IOException("Error during User Alert").initCause(ex);
		}
	}

}
