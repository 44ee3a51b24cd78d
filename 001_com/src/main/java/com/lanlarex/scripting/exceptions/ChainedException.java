/*
 * Checked exception base that carries a message and, if given, an underlying cause, so a failure
 * reaches callers with its origin attached.
 */
package com.lanlarex.scripting.exceptions;

public class ChainedException 
    extends Exception
{

    //****************************************************************
    //** CONSTRUCTOR
    //****************************************************************
    public ChainedException(String message)
    {
        super(message);
    }
    
    public ChainedException(String message, Throwable e)
    {
        super(message, e);
    }
            
}
