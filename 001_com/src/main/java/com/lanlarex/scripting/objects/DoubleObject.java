package com.lanlarex.scripting.objects;

import com.lanlarex.scripting.ExpressionEngine;
import com.lanlarex.scripting.exceptions.ScriptParserException;
import com.lanlarex.scripting.exceptions.UnexpectedTokenException;
import com.lanlarex.scripting.nodes.AbstractNode;
import com.lanlarex.tasker.lexer.Token;
import com.lanlarex.tasker.lexer.TokenType;
import com.lanlarex.tasker.tasks.Scope;

/**
 * Handles double(x), double.parse(x), and double.random() with no arguments, [max], or [min, max].
 */
public class DoubleObject extends AbstractObjectCall {
    public DoubleObject() {

    }

    @Override
    public AbstractNode parse(ExpressionEngine parser) throws ScriptParserException {
        try {
            Token nextToken = parser.nextToken();
            if (nextToken.checkType(TokenType.PERIOD)) {
                nextToken = parser.nextToken();
                if (false == nextToken.checkType(TokenType.IDENTIFIER)) {
                    throw new UnexpectedTokenException("FIELD OR METHOD NAME", parser.currentToken());
                }
                _fieldOrMethodName = parser.eatToken().content;

                switch (_fieldOrMethodName) {
                    case "parse": {
                        parseArguments(parser);
                        break;
                    }
                    case "random": {
                        parseArguments(parser);
                        break;
                    }
                    default:
                        break;
                }
            } else {
                // default method to call
                _fieldOrMethodName = "parse";
                // double("3.14")
                parseArguments(parser);
            }
        } catch (Exception ex) {
            throw new ScriptParserException("unable to process date", ex);
        }

        return this;
    }

    @Override
    public Object execute(Scope scope) {
        boolean _debug_ = scope.isDebug();

        if ("parse".equalsIgnoreCase(_fieldOrMethodName)) {
            // double("34") will return a double 34.0

            try {
                // assuming only one argument for parse
                AbstractNode abstractNode = _arguments.get(0);

                // toString() bails on the wrapped numbers and makes things consistent
                String value = abstractNode.execute(scope).toString();
                if (_debug_) System.out.println("int.parse argument0 = " + value);

                // The node result is turned into text first, so 3, "3" and 3.5 all parse. Any
                // failure, including a missing argument, is reported as "Unable to parse value".
                return Double.valueOf(value);
            } catch (Exception ex) {
                throw new RuntimeException("Unable to parse value");
            }
        } else if ("random".equalsIgnoreCase(_fieldOrMethodName)) {
            // double.random() returns a random double between 0 and 1
            // double.random(.9, 1.2) returns a random double between .9 and 1.2

            double minimum = 0;
            double maximum = 1;
            // One argument sets the maximum and two set the whole range; three or more fall back
            // to 0..1.
            if (0 == _arguments.size()) {
                // using simple defaults
            } else if (1 == _arguments.size()) {
                maximum = Double.valueOf(_arguments.get(0).execute(scope).toString());
            } else if (2 == _arguments.size()) {
                minimum = Double.valueOf(_arguments.get(0).execute(scope).toString());
                maximum = Double.valueOf(_arguments.get(1).execute(scope).toString());
            }

            return random(minimum, maximum);
        }

        return null;
    }

    /**
     * Generates a random double value within the specified range.
     *
     * @param minimum The minimum value for the range.
     * @param maximum The maximum value for the range.
     * @return A random double value within the range.
     */
    public static double random(double minimum, double maximum) {
        // Math.random is in [0, 1), so the result is in [minimum, maximum). For example, min 0.9,
        // max 1.2 and r = 0.5 give 1.05. A minimum above the maximum flips the range.
        return minimum + Math.random() * (maximum - minimum);
    }
}
