/*
 * Runs a named task on its own daemon thread when an execute message arrives, so the listener
 * returns without waiting for the task to finish. The thread reads TaskName, builds a Scope from
 * the optional Variables object, looks the task up in the global collection and executes it. Any
 * failure is logged and also posted back as an error message.
 */
package com.lanlarex.tasker.web.handlers;

import com.lanlarex.tasker.tasks.Scope;
import com.lanlarex.tasker.tasks.Task;
import com.lanlarex.tasker.tasks.TaskCollection;
import com.lanlarex.tasker.web.messages.ErrorMessage;
import com.dallelor.janoslib.logger.AppLog;
import com.dallelor.janoslib.messagepump.MessagePumpAppMessageListener;
import com.dallelor.xchange.MessagePumpEngine;

import java.util.Json;

@SuppressWarnings({"UtilityClassWithoutPrivateConstructor", "unused"})
public class TaskExecuteHandler implements MessagePumpAppMessageListener {


    /**
     * @param commandJson json
     */
    @Override
    public void applicationMessageReceived(final Json commandJson) {
        System.out.println("commandJson: " + commandJson);

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String taskName = "unknown";
                try {
                    taskName = commandJson.getString("TaskName");

                    // Scope stays null when the message has no Variables key, so the task is
                    // executed with a null scope.
                    Scope scope = null;
                    if (commandJson.containsKey("Variables")) {
                        scope = new Scope();
                        Json variablesJson = (Json) commandJson.get("Variables");
                        String[] variableKeys = variablesJson.keyarray();
                        for (String variableName : variableKeys) {
                            System.out.println("variableName: " + variableName);
                            scope.setVariable(variableName, variablesJson.get(variableName));
                        }
                    }

                    Task task = TaskCollection.GLOBAL.getByTaskName(taskName);
                    // An unknown task name is ignored: nothing runs and no error message is
                    // posted.
                    if (null != task) {
                        task.execute("TaskExecuteHandler", scope);
                    }
                } catch (Throwable ex) {
                    AppLog.error(ex);
                    // package error message
                    ErrorMessage message = new ErrorMessage(ex);
                    MessagePumpEngine.postMessage(message.build());
                }
            }

        });
        thread.setName("Executing " + commandJson.getString("TaskName"));
        // As a daemon thread, a task still running does not keep the JVM alive on shutdown.
        thread.setDaemon(true);
        thread.start();

    }


}
