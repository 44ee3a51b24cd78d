/*
 * Checked base for script parsing failures. It adds nothing to ChainedException, so catching it
 * also catches its subclasses, such as the token errors.
 */
package com.lanlarex.scripting.exceptions;

public class ScriptParserException 
    extends ChainedException
{

    //****************************************************************
    //** CONSTRUCTOR
    //****************************************************************
    public ScriptParserException(String message)
    {
        super(message);
    }
    
    public ScriptParserException(String message, Exception ex)
    {
        super(message, ex);
    }
        
}
