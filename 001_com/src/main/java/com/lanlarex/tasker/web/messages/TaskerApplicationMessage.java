package com.lanlarex.tasker.web.messages;

import com.dallelor.janoslib.messagepump.ApplicationSystemMsg;

public class TaskerApplicationMessage extends ApplicationSystemMsg {


    protected TaskerApplicationMessage(String messageString) {
        super(2010, messageString);
    }


}
