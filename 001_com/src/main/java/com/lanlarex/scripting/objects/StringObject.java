/*
 * Supplies string helpers called as string.name(args): formatdecimal, frombytes, equals and
 * startswith. Parsing accepts only these four names and raises a ScriptParserException for any
 * other. At run time the arguments are evaluated and the result is a String or a Boolean.
 */
package com.lanlarex.scripting.objects;

import com.lanlarex.scripting.ExpressionEngine;
import com.lanlarex.scripting.exceptions.ScriptParserException;
import com.lanlarex.scripting.exceptions.UnexpectedTokenException;
import com.lanlarex.scripting.nodes.AbstractNode;
import com.lanlarex.tasker.lexer.TokenType;
import com.lanlarex.tasker.tasks.Scope;

import java.text.DecimalFormat;

public class StringObject extends AbstractObjectCall {

    /**
     * Shared default pattern with two decimal places; 3.14159 formats as "3.14".
     */
    private static final DecimalFormat DEFAULT = new DecimalFormat("0.00");

    @Override
    public AbstractNode parse(ExpressionEngine parser) throws ScriptParserException {
        try {
            // Step past the leading keyword, then require '.' before the helper name.
            parser.nextToken();
            parser.expect(".");
            if (!parser.currentToken().checkType(TokenType.IDENTIFIER)) {
                throw new UnexpectedTokenException("FIELD OR METHOD NAME", parser.currentToken());
            }
            _fieldOrMethodName = parser.eatToken().content;
            // All four helpers take an argument list; any other name is rejected here, at parse
            // time rather than at run time.
            switch (_fieldOrMethodName) {
                case "formatdecimal":
                    parseArguments(parser);
                    break;
                case "frombytes":
                    parseArguments(parser);
                    break;
                case "equals":
                    parseArguments(parser);
                    break;
                case "startswith":
                    parseArguments(parser);
                    break;
                default:
                    throw new ScriptParserException(String.format("unknown field or method: %s",
                            _fieldOrMethodName));
            }
            return this;
        } catch (Exception ex) {
            // The stack trace is printed before the error is wrapped and rethrown.
            ex.printStackTrace();
            throw new ScriptParserException("unable to process StringObject", ex);
        }
    }

    @Override
    public Object execute(Scope scope) {
        System.out.println(_fieldOrMethodName);
        switch (_fieldOrMethodName) {
            case "formatdecimal":
                // The first argument goes through toString and then Double.valueOf, so numbers and
                // numeric strings both work ("12.5" gives 12.5); any other text throws
                // NumberFormatException.
                double number = Double.valueOf(_arguments.get(0).execute(scope).toString());
                DecimalFormat decimalFormat = DEFAULT;
                // An optional second argument is a DecimalFormat pattern; formatdecimal(2.5,
                // "000.0") gives "002.5".
                if (2 <= _arguments.size()) {
                    String formatString = _arguments.get(1).execute(scope).toString();
                    decimalFormat = new DecimalFormat(formatString);
                }
                return decimalFormat.format(number);
            case "frombytes":
                try {
                    System.out.println("_arguments.get(0) = " + _arguments.get(0));
                    // frombytes needs a bare variable reference whose value is a byte array,
                    // decoded with the platform's default charset; a failed cast is rethrown with
                    // the argument's class name.
                    ReferenceObject referenceObject = (ReferenceObject) _arguments.get(0);
                    byte[] bytes = (byte[]) referenceObject.execute(scope);
                    return new String(bytes);
                } catch (ClassCastException ex) {
                    throw new RuntimeException(String.format("string.frombytes expected a ReferenceObject but got %s",
                            _arguments.get(0).getClass().getName()));
                }
            case "equals":
                System.out.println("_arguments.size() = " + _arguments.size());
                String arg1 = _arguments.get(0).execute(scope).toString();
                System.out.println("arg1 = " + arg1 + " " + arg1.length());
                // For a variable reference the value is evaluated again and replaced by its
                // String.valueOf form.
                if (_arguments.get(0)instanceof ReferenceObject) {
                    arg1 = String.valueOf(((ReferenceObject) _arguments.get(0)).execute(scope));
                    System.out.println("arg1 = " + arg1 + " " + arg1.length());
                }

                String arg2 = _arguments.get(1).execute(scope).toString();
                System.out.println("arg2 = " + arg2 + " " + arg2.length());
                if (_arguments.get(1)instanceof ReferenceObject) {
                    arg2 = String.valueOf(((ReferenceObject) _arguments.get(1)).execute(scope));
                    System.out.println("arg2 = " + arg2 + " " + arg2.length());
                }

                System.out.println("arg1.equals(arg2) = " + arg1.equals(arg2));
                // String.equals is exact and case-sensitive: string.equals("On", "on") gives
                // false.
                return arg1.equals(arg2);
            case "startswith":
                System.out.println("_arguments.size() = " + _arguments.size());
                String arg1a = _arguments.get(0).execute(scope).toString();
                System.out.println("arg1 = " + arg1a + " " + arg1a.length());
                if (_arguments.get(0)instanceof ReferenceObject) {
                    arg1a = String.valueOf(((ReferenceObject) _arguments.get(0)).execute(scope));
                    System.out.println("arg1 = " + arg1a + " " + arg1a.length());
                }

                String arg2a = _arguments.get(1).execute(scope).toString();
                System.out.println("arg2 = " + arg2a + " " + arg2a.length());
                if (_arguments.get(1)instanceof ReferenceObject) {
                    arg2a = String.valueOf(((ReferenceObject) _arguments.get(1)).execute(scope));
                    System.out.println("arg2 = " + arg2a + " " + arg2a.length());
                }

                System.out.println("arg1.startsWith(arg2) = " + arg1a.startsWith(arg2a));
                // True when the first string begins with the second, so ("temp1", "temp") gives
                // true, and an empty second string always gives true.
                return arg1a.startsWith(arg2a);
            default:
                break;
        }
        // Returned only for a name outside the four handled above.
        return null;
    }

}
