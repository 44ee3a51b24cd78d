/*
 * Lets scripts read and write strings in the system registry. The forms are registry.read(key[,
 * default]) and registry.write(key, value), and a call with no '.' is read as a read, so
 * registry(key) equals registry.read(key). Execution evaluates the arguments, converts them with
 * toString, calls the registry and returns the string read or written.
 */
package com.lanlarex.scripting.objects;

import com.lanlarex.scripting.ExpressionEngine;
import com.lanlarex.scripting.exceptions.ScriptParserException;
import com.lanlarex.scripting.exceptions.UnexpectedTokenException;
import com.lanlarex.scripting.nodes.AbstractNode;
import com.lanlarex.tasker.lexer.TokenType;
import com.lanlarex.tasker.tasks.Scope;
import com.dallelor.system.JANOS;

public class RegistryObject extends AbstractObjectCall {

    @Override
    public AbstractNode parse(ExpressionEngine parser) throws ScriptParserException {
        try {
            parser.nextToken();

            if (parser.currentToken().checkType(TokenType.PERIOD)) {
                if (!parser.nextToken().checkType(TokenType.IDENTIFIER)) {
                    throw new UnexpectedTokenException("FIELD OR METHOD NAME", parser.currentToken());
                }

                _fieldOrMethodName = parser.eatToken().content;

                // Only read and write parse an argument list; any other name is kept with no
                // arguments, and execute returns null for it.
                switch (_fieldOrMethodName) {
                    case "read":
                        parseArguments(parser);
                        break;
                    case "write":
                        parseArguments(parser);
                        break;
                    default:
                        break;
                }
            } else {
                // Short form with no '.': the name is set to read and the arguments follow
                // directly.
                _fieldOrMethodName = "read";
                parseArguments(parser);
            }
            return this;
        } catch (Exception ex) {
            throw new ScriptParserException("unable to process registry object", ex);
        }

    }

    @Override
    public Object execute(Scope scope) {
        boolean _debug_ = scope.isDebug();

        if ("read".equalsIgnoreCase(_fieldOrMethodName)) {
            // A read needs at least one argument, whose value in string form is the key.
            String registryKeyName = _arguments.get(0).execute(scope).toString();

            if (_debug_) {
                System.out.println(String.format("RegistryObject.evaluate: ( %s )", registryKeyName));
            }
            // The default stays empty unless a second argument is given; registry.read("k", 5)
            // passes "5".
            String defaultValue = "";
            if (_debug_) {
                System.out.println("_arguments.size() = " + _arguments.size());
            }
            if (1 < _arguments.size()) {
                defaultValue = _arguments.get(1).execute(scope).toString();
            }

            String keyValue = JANOS.getRegistryString(registryKeyName, defaultValue);
            if (_debug_) {
                System.out.println(String.format("  registry %s = %s", registryKeyName, keyValue));
            }
            return keyValue;
        }
        if ("write".equalsIgnoreCase(_fieldOrMethodName)) {
            // A write needs two arguments, key then value, both converted with toString.
            String registryKeyName = _arguments.get(0).execute(scope).toString();
            String registryValue = _arguments.get(1).execute(scope).toString();
            if (_debug_) {
                System.out.println(String.format("  registry write %s to %s", registryValue, registryKeyName));
            }
            JANOS.setRegistryString(registryKeyName, registryValue);
            // The written value is returned so the call can itself be used as a value.
            return registryValue;
        }

        // Reached for any name other than read or write, in any letter case.
        return null;
    }

}
