/*
 * Answers a tasks-get message by posting the names of all tasks in the global collection. The
 * incoming message is only printed and never read, so any content gets the same reply.
 */
package com.lanlarex.tasker.web.handlers;

import com.lanlarex.tasker.web.messages.TasksListResponseMessage;
import com.dallelor.janoslib.messagepump.MessagePumpAppMessageListener;
import com.dallelor.xchange.MessagePumpEngine;

import java.util.Json;

@SuppressWarnings({"UtilityClassWithoutPrivateConstructor", "unused"})
public class TasksGetHandler implements MessagePumpAppMessageListener {


    @Override
    public void applicationMessageReceived(final Json commandJson) {
        System.out.println("commandJson: " + commandJson);

        TasksListResponseMessage tasksListResponseMessage = new TasksListResponseMessage();
        MessagePumpEngine.postMessage(tasksListResponseMessage.build());

    }


}
