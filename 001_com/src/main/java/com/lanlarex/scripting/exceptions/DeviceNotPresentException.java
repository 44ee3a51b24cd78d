/*
 * Unchecked exception for an absent device. The two-argument form joins the cause's message to its
 * own text and also attaches the cause.
 */
package com.lanlarex.scripting.exceptions;

public class DeviceNotPresentException extends RuntimeException
{


    //****************************************************************
    //** CONSTRUCTOR
    //****************************************************************

    public DeviceNotPresentException(String message)
    {
        super(message);
    }

    public DeviceNotPresentException(String cause, Throwable t)
    {
        // t must be non-null because its message is read. Cause "timeout" with message "no ack"
        // gives "timeout : no ack".
        super(String.format("%s : %s", cause, t.getMessage()));

        this.initCause(t);
    }

}
