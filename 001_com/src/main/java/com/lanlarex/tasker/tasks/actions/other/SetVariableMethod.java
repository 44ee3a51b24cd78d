/*
 * Evaluates an expression and stores its result as a scope variable. At each execute, the
 * "Conditional" text is filled in from the scope by TextReplacer. The result is then parsed and
 * run by this action's own ExpressionEngine and saved under the name given by "Variable".
 */
package com.lanlarex.tasker.tasks.actions.other;

import com.lanlarex.scripting.ExpressionEngine;
import com.lanlarex.tasker.TextReplacer;
import com.lanlarex.tasker.tasks.Task;
import com.lanlarex.tasker.tasks.TaskRuntime;
import com.lanlarex.tasker.tasks.actions.Action;

import java.util.Json;

public class SetVariableMethod extends Action {
	private final String _variable;
	private final String _conditional;

	/**
	 * One engine per action instance, reused across runs. It is parsed again on every execute
	 * because the text after substitution can change between runs.
	 */
	private final ExpressionEngine _expressionEngine = new ExpressionEngine();

	public SetVariableMethod(Task parentTask, Json paramsJson) {
		super(parentTask, paramsJson);

		_variable = _paramsJson.getString("Variable");
		_conditional = _paramsJson.getString("Conditional");
	}

	@Override
	public void execute(TaskRuntime taskRuntime) throws Throwable {
		long start = System.currentTimeMillis();
		final boolean _debug_ = taskRuntime.Scope.isDebug();
		try {
			if (_debug_) {
				System.out.println("SetVariableMethod.execute()");
			}

			// Substitution happens before parsing, so placeholder values become part of the
			// expression source itself.
			String newConditionalString = TextReplacer.replace(_conditional, taskRuntime.Scope);
			if (_debug_) {
				System.out.println(String.format("newConditionalString: %s", newConditionalString));
			}

			_expressionEngine.setDebug(_debug_);
			_expressionEngine.parse(newConditionalString);
			Object resultObject = _expressionEngine.execute(taskRuntime.Scope);

			if (_debug_) {
				System.out.println(_variable + " = " + resultObject);
			}
			// Whatever the engine returns is stored as is, including null.
			taskRuntime.Scope.setVariable(_variable, resultObject);

		} catch (Exception ex) {
			System.out.println(String.format("Error Setting Variable: %s to %s", _conditional, _variable));
			ex.printStackTrace();
			throw new Exception(String.format("Error Setting Variable: %s to %s", _conditional, _variable), ex);
		}
		// The elapsed time is reached and printed only when no exception was thrown.
		long elapsed = System.currentTimeMillis() - start;
		if (_debug_) {
			System.out.println(String.format("set variable elapsed: %d", elapsed));
		}
	}
}
