/*
 * Error message with an ErrorMessage text field. Every constructor except the plain-text one also
 * adds a StackTrace field.
 */
package com.lanlarex.tasker.web.messages;

import com.dallelor.janoslib.utils.ExceptionUtils;

public class ErrorMessage extends TaskerApplicationMessage {

    public ErrorMessage(String errorMessage) {
        super("error");
        super.put("ErrorMessage", errorMessage);
    }

    public ErrorMessage(Throwable exception) {
        this(exception.getMessage());
        String stackTrace = ExceptionUtils.getStackTrace(exception);
        super.put("StackTrace", stackTrace);
    }

    public ErrorMessage(String errorMessage, String stackTrace) {
        this(errorMessage);
        super.put("StackTrace", stackTrace);
    }

    /**
     * The header is joined to the exception text with a spaced colon, so header Load and message
     * timeout give Load : timeout.
     */
    public ErrorMessage(String header, Throwable exception) {
        this(header + " : " + exception.getMessage());
        String stackTrace = ExceptionUtils.getStackTrace(exception);
        super.put("StackTrace", stackTrace);
    }

}
