/*
 * Base for the tasker messages: it tags each message with the application id and the given message
 * type string.
 */
package com.lanlarex.tasker.web.messages;

import com.lanlarex.tasker.AssemblyInfo;
import com.dallelor.janoslib.messagepump.ApplicationSystemMsg;

public class TaskerApplicationMessage extends ApplicationSystemMsg {


    protected TaskerApplicationMessage(String messageString) {
        super(AssemblyInfo.APP_ID, messageString);
    }


}
