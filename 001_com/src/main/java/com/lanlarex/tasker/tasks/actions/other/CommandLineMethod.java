/*
 * Runs the "Command" parameter through a ConsoleProcess and blocks until the console prompt
 * returns. Commands ending in "&" also keep their process object in a static list that all
 * instances share.
 */
package com.lanlarex.tasker.tasks.actions.other;

import com.lanlarex.tasker.tasks.Task;
import com.lanlarex.tasker.tasks.TaskRuntime;
import com.lanlarex.tasker.tasks.actions.Action;
import com.dallelor.janoslib.logger.AppLog;
import com.dallelor.system.ConsoleProcess;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Json;

public class CommandLineMethod extends Action {
	/**
	 * Static, so it holds processes from every CommandLineMethod instance for the life of the
	 * class.
	 */
	private static final ArrayList<ConsoleProcess> CONSOLE_PROCESSES = new ArrayList<ConsoleProcess>();
	private final String _command;

	public CommandLineMethod(Task parentTask, Json paramsJson) {
		super(parentTask, paramsJson);

		_command = _paramsJson.getString("Command");
	}

	@Override
	public void execute(TaskRuntime taskRuntime) throws Throwable {
		try {
			AppLog.info("Using the console to execute: " + _command);

			ConsoleProcess consoleProcess = new ConsoleProcess(_command);
			// The test is on the last character only, so "cmd & " with a trailing space is not
			// kept in the list.
			if( _command.endsWith("&") ) {
				CONSOLE_PROCESSES.add(consoleProcess);
			}
			consoleProcess.waitPrompt();
		} catch (Exception ex) {
			// Only Exception is caught, so Errors propagate unwrapped.
			throw (IOException)new IOException("Error during command line").initCause(ex);
		}
	}

}
