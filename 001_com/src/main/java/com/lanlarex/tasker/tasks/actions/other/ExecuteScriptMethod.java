/*
 * Runs a script block against the task's variable scope. The "Script" text is parsed once, when
 * the action is built. Each execute then runs that parsed form against taskRuntime.Scope.
 */
package com.lanlarex.tasker.tasks.actions.other;

import com.lanlarex.scripting.ExpressionEngine;
import com.lanlarex.tasker.tasks.Task;
import com.lanlarex.tasker.tasks.TaskRuntime;
import com.lanlarex.tasker.tasks.actions.Action;
import com.lanlarex.tasker.web.messages.ErrorMessage;
import com.dallelor.janoslib.logger.AppLog;

import java.io.IOException;
import java.util.Json;

public class ExecuteScriptMethod extends Action {
	private final ExpressionEngine _expressionEngine = new ExpressionEngine();
	private final String _script;

	public ExecuteScriptMethod(Task parentTask, Json paramsJson) {
		super(parentTask, paramsJson);

		_script = _paramsJson.getString("Script");

		// Parsing here makes a bad script fail while the task is being loaded. The error surfaces
		// as a RuntimeException from the constructor, and so from OtherFactory.
		try {
			_expressionEngine.parse(_script);
		} catch (Exception ex) {
			throw new RuntimeException("error parsing script block", ex);
		}
	}

	@Override
	public void execute(TaskRuntime taskRuntime) throws Throwable {
		try {
			// The elapsed time in milliseconds is always printed to stdout, whatever the debug
			// setting.
			long startExecute = System.currentTimeMillis();
			_expressionEngine.execute(taskRuntime.Scope);
			long elapsedExecute = System.currentTimeMillis() - startExecute;
			System.out.println(String.format("  elapsed execute %d", elapsedExecute));

		} catch (Throwable ex) {
			AppLog.error(ex);

			new ErrorMessage(ex).postMessage();

			throw new IOException("Error executing script: " + _script, ex);
		}
	}
}
