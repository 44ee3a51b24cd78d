/*
 * Resolves a bare name at run time, first as a scope variable and, if the scope lookup throws, as
 * a signal profile from the global collection, whose reading is returned instead. Parsing only
 * takes the name from the current token.
 */
package com.lanlarex.scripting.objects;

import com.lanlarex.scripting.ExpressionEngine;
import com.lanlarex.scripting.exceptions.ScriptParserException;
import com.lanlarex.scripting.nodes.AbstractNode;
import com.lanlarex.tasker.signals.SignalProfilesCollection;
import com.lanlarex.tasker.tasks.Scope;

public class ReferenceObject extends AbstractObject {

    public String _variableName;

    @Override
    public AbstractNode parse(ExpressionEngine parser) throws ScriptParserException {
        _variableName = parser.eatToken().content;
        return this;
    }

    @Override
    public Object execute(Scope scope) {
        Object value = null;
        System.out.println("_variableName: " + _variableName);
        try {
            // A variable that exists but holds null is returned as null without trying the signal
            // profiles.
            value = scope.getVariable(_variableName);
            System.out.println("ref object value = " + value);
        } catch (Exception ex) {
            // A name that is neither a variable nor a known profile leaves value at null, so the
            // exception is swallowed and null is returned.
            if (SignalProfilesCollection.GLOBAL.containsSignalProfileName(_variableName)) {
                SignalProfileObject signalProfileObject = new SignalProfileObject(_variableName);
                System.out.println("_variableName: " + _variableName + " = " + signalProfileObject.execute(scope));
                return signalProfileObject.execute(scope);
            }
        }

        return value;
    }

    @Override
    public String toString() {
        return String.format("Ref(%s)...", _variableName);
    }
}
