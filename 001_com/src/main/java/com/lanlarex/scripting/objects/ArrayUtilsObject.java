/*
 * Reads a number from a byte array at a given position for script calls of the form
 * name.method(array, pos[, swap]). parse consumes the object token, the dot, the method name and
 * the argument list. execute dispatches on the stored name to ArrayUtils and can reverse the byte
 * order of the value read. getdouble reads a long and reinterprets its bits as a double, and names
 * not handled evaluate to null.
 */
package com.lanlarex.scripting.objects;

import com.lanlarex.scripting.ExpressionEngine;
import com.lanlarex.scripting.exceptions.ScriptParserException;
import com.lanlarex.scripting.exceptions.UnexpectedTokenException;
import com.lanlarex.scripting.nodes.AbstractNode;
import com.lanlarex.tasker.lexer.TokenType;
import com.lanlarex.tasker.tasks.Scope;
import com.dallelor.janoslib.utils.HexUtils;
import com.dallelor.system.ArrayUtils;

public class ArrayUtilsObject extends AbstractObjectCall {

    @Override
    public AbstractNode parse(ExpressionEngine parser) throws ScriptParserException {
        // The engine's debug flag is forced on while this call is parsed and set back to the saved
        // value once parsing completes without error.
        boolean shouldDebug = parser.shouldDebug();
        try {
            parser.setDebug(true);
            parser.nextToken();

            parser.expect(".");

            if (false == parser.currentToken().checkType(TokenType.IDENTIFIER)) {
                throw new UnexpectedTokenException("METHOD NAME", parser.currentToken());
            }
            // The name is stored exactly as written and execute matches it case-sensitively, so
            // only lowercase names such as getshort give a result.
            _fieldOrMethodName = parser.eatToken().content;

            parseArguments(parser);
            parser.setDebug(shouldDebug);
        } catch (Exception ex) {
            // Any failure, including an unexpected token, is rethrown as a ScriptParserException
            // with the original exception as its cause.
            throw new ScriptParserException("unable to process ArrayUtils", ex);
        }

        return this;
    }

    @Override
    public Object execute(Scope scope) {
        switch (_fieldOrMethodName) {
            case "getshort": {
                // The first argument must be a ReferenceObject node whose value is a byte[]; any
                // other node type fails with a ClassCastException.
                ReferenceObject referenceObject = (ReferenceObject) _arguments.get(0);
                byte[] array = (byte[]) referenceObject.execute(scope);
                // The position goes through its string form, so it must print as an integer: a
                // value printing as 2.0 throws a NumberFormatException.
                int pos = Integer.valueOf(_arguments.get(1).execute(scope).toString());
                boolean shouldSwap = false;
                if (3 <= _arguments.size()) {
                    // Boolean.valueOf yields true only for the text true in any case. Any other
                    // value, or an omitted third argument, keeps the bytes in the order read.
                    shouldSwap = Boolean.valueOf(_arguments.get(2).execute(scope).toString());
                    System.out.println("shouldSwap = " + shouldSwap);
                }

                short value = ArrayUtils.getShort(array, pos);
                if (shouldSwap) {
                    value = ArrayUtils.swapEndian(value);
                }
                return value;
            }
            case "getint": {
                ReferenceObject referenceObject = (ReferenceObject) _arguments.get(0);
                byte[] array = (byte[]) referenceObject.execute(scope);
                int pos = Integer.valueOf(_arguments.get(1).execute(scope).toString());
                boolean shouldSwap = false;
                if (3 <= _arguments.size()) {
                    shouldSwap = Boolean.valueOf(_arguments.get(2).execute(scope).toString());
                }

                int value = ArrayUtils.getInt(array, pos);
                if (shouldSwap) {
                    value = ArrayUtils.swapEndian(value);
                }
                return value;
            }
            case "getlong": {
                ReferenceObject referenceObject = (ReferenceObject) _arguments.get(0);
                byte[] array = (byte[]) referenceObject.execute(scope);
                int pos = Integer.valueOf(_arguments.get(1).execute(scope).toString());
                boolean shouldSwap = false;
                if (3 <= _arguments.size()) {
                    shouldSwap = Boolean.valueOf(_arguments.get(2).execute(scope).toString());
                }

                long value = ArrayUtils.getLong(array, pos);
                if (shouldSwap) {
                    value = ArrayUtils.swapEndian(value);
                }
                return value;
            }
            case "getdouble": {
                ReferenceObject referenceObject = (ReferenceObject) _arguments.get(0);
                byte[] array = (byte[]) referenceObject.execute(scope);
                System.out.println(HexUtils.bytesToHex(array));
                int pos = Integer.valueOf(_arguments.get(1).execute(scope).toString());
                System.out.println("pos: " + pos);
                boolean shouldSwap = false;
                if (3 <= _arguments.size()) {
                    shouldSwap = Boolean.valueOf(_arguments.get(2).execute(scope).toString());
                }

                long value = ArrayUtils.getLong(array, pos);
                if (shouldSwap) {
                    value = ArrayUtils.swapEndian(value);
                }
                // The 64 bits are read as an IEEE 754 double, so the bits 0x3FF0000000000000 give
                // 1.0.
                double doubleValue = Double.longBitsToDouble(value);
                System.out.println(this + " = " + doubleValue);
                return doubleValue;
            }
        }

        // Reached for any name not handled above.
        return null;
    }
}
