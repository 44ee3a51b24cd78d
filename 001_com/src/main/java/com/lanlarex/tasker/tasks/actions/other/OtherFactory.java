/*
 * Maps the "Method" string of an action's parameters to the matching Action subclass. Each
 * constructor receives the parent task and the same parameter object. Constructors that read or
 * parse parameters do so here, so errors such as an unparseable script come out of this call.
 */
package com.lanlarex.tasker.tasks.actions.other;

import com.lanlarex.tasker.tasks.Task;
import com.lanlarex.tasker.tasks.actions.Action;

import java.util.Json;

public class OtherFactory {
	public static Action getOtherMethod(Task parentTask, Json paramsJson) throws Exception {
		// Matching is exact and case-sensitive. A missing "Method" that yields null would make the
		// string switch throw a NullPointerException.
		String method = paramsJson.getString("Method");

		Action retAction = null;

		switch (method) {
		case "ExecTask":
			retAction = new ExecuteTaskMethod(parentTask, paramsJson);
			break;

		case "ExecScript":
			retAction = new ExecuteScriptMethod(parentTask, paramsJson);
			break;

		case "CommandLine":
			retAction = new CommandLineMethod(parentTask, paramsJson);
			break;
			
		case "RegistryWrite":
			retAction = new RegistryWriteMethod(parentTask, paramsJson);
			break;
			
		case "SetVariable":
			retAction = new SetVariableMethod(parentTask, paramsJson);
			break;

		case "Reboot":
			retAction = new RebootMethod(parentTask, paramsJson);
			break;

		case "UserAlert":
			retAction = new UserAlertMethod(parentTask, paramsJson);
			break;

		case "FileDelete":
			retAction = new FileDeleteMethod(parentTask, paramsJson);
			break;

		case "FilePrepend":
			retAction = new FilePrependMethod(parentTask, paramsJson);
			break;

		case "FileMove":
			retAction = new FileMoveMethod(parentTask, paramsJson);
			break;
			
		case "FileCopy":
			retAction = new FileCopyMethod(parentTask, paramsJson);
			break;
			
		case "CancelTask":
			retAction = new CancelTaskMethod(parentTask, paramsJson);
			break;
			
		case "Comment":
			retAction = new CommentMethod(parentTask, paramsJson);
			break;
	
		// Any name outside the 13 cases above throws, and the message includes the full parameter
		// JSON to show which action was bad.
		default:
			throw new Exception(String.format("Unknown Other method: %s in %s", method, paramsJson.toString()));
		}

		return retAction;
	}
}
