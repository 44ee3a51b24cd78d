/*
 * Parse error for a token the parser cannot classify. The message quotes the raw token content
 * with its position, e.g. "unknown token '$' found at 2:5".
 */
package com.lanlarex.scripting.exceptions;

import com.lanlarex.tasker.lexer.Token;

public class UnknownTokenException 
    extends ScriptParserException
{

    public UnknownTokenException(Token foundToken)
    {
        super(
            String.format(
                "unknown token '%s' found at %d:%d", 
                foundToken.content,
                foundToken.lineNo,
                foundToken.colPos
            )
        );
    }
    
}
