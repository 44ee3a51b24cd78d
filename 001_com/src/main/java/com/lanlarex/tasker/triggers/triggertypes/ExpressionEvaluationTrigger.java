/*
 * Re-evaluates a configured expression on each checkForTrigger call and fires whenever it yields
 * true, not only when it changes from false to true.
 */
package com.lanlarex.tasker.triggers.triggertypes;

import com.lanlarex.scripting.ExpressionEngine;
import com.lanlarex.tasker.Unloadable;
import com.lanlarex.tasker.tasks.Scope;
import com.lanlarex.tasker.triggers.Trigger;
import com.lanlarex.tasker.workspaces.WorkspaceFile;

import java.util.Json;

public class ExpressionEvaluationTrigger extends Trigger implements Unloadable {
    private final Json _paramsJson;
    private final String _expression;
    private boolean _initialEvaluation = true;
    private boolean _lastResult = false;

    public ExpressionEvaluationTrigger(Json triggerJson) {
        _paramsJson = (Json) triggerJson.get("Params");
        _expression = _paramsJson.getString("Value");
    }

    @Override
    public void setWorkspaceConfigurationFile(WorkspaceFile workspaceConfigurationFile) {
        super.setWorkspaceConfigurationFile(workspaceConfigurationFile);
        _workspaceConfigurationFile.addUnloadable(this);
    }

    @Override
    public void checkForTrigger() throws Throwable {
        if (super.isTriggered())
            return;

        // A new empty Scope and a newly parsed engine are built on every poll, so neither
        // variables nor parse state carry over between evaluations.
        final Scope scope = new Scope();

        final ExpressionEngine expressionEngine = new ExpressionEngine();
        expressionEngine.parse(_expression);
        final Object resultObject = expressionEngine.execute(scope);
        // A null result is ignored; a non-null result must be a Boolean, otherwise the cast throws
        // ClassCastException out of checkForTrigger.
        if (null != resultObject) {
            boolean result = (Boolean) resultObject;

            if (_initialEvaluation) {
                _lastResult = result;
                _initialEvaluation = false;
            }

            // triggers every time the expression evaluates true
            if (result) {
                trigger();
            }

            _lastResult = result;
        }
    }

    @Override
    public void unload() {
    }
}
