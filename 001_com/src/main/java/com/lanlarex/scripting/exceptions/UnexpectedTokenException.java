/*
 * Parse error for a token that does not match what the parser wanted. The message gives the
 * expectation, the token's line and column, and the token's text form.
 */
package com.lanlarex.scripting.exceptions;

import com.lanlarex.tasker.lexer.Token;

public class UnexpectedTokenException 
    extends ScriptParserException
{

    //****************************************************************
    //** CONSTRUCTOR
    //****************************************************************
    public UnexpectedTokenException(String expected, Token foundToken)
    {
        super(
            String.format(
                "expected %s at %d:%d but found %s", 
                expected, 
                foundToken.lineNo, 
                foundToken.colPos,
                foundToken.toString()
            )
        );
    }
        
}
