/*
 * Publishes to MQTT indirectly. The topic and payload parameters have task variables substituted,
 * are packed into a MqttPublishSystemMessage and posted to the MessagePumpEngine, which hands the
 * message to whatever handles that message type. The action itself opens no network connection.
 * Any failure while building or posting is wrapped as 'Error executing MQTT Publish'.
 */
package com.lanlarex.tasker.tasks.actions.network;

import com.lanlarex.tasker.TextReplacer;
import com.lanlarex.tasker.tasks.Task;
import com.lanlarex.tasker.tasks.TaskRuntime;
import com.lanlarex.tasker.tasks.actions.Action;
import com.dallelor.xchange.MessagePumpEngine;
import com.dallelor.janoslib.net.http.HttpPostRequest;
import com.dallelor.system.SystemMsg;

import java.util.Json;

public class MQTTPublishMethod extends Action{

    public MQTTPublishMethod(Task parentTask, Json json) {
        super(parentTask, json);
    }

    @Override
    public void execute(TaskRuntime taskRuntime) throws Throwable {
        HttpPostRequest httpPostRequest = null;
        try {
            String topicName = _paramsJson.getString("Topic");
            topicName = TextReplacer.replace(topicName, taskRuntime.Scope);
            String payload = _paramsJson.getString("Payload");
            payload = TextReplacer.replace(payload, taskRuntime.Scope);

            // build() turns the message into the SystemMsg form that postMessage accepts; the
            // payload goes in as its string value.
            SystemMsg msg = new MqttPublishSystemMessage(topicName, String.valueOf(payload)).build();
            MessagePumpEngine.postMessage(msg);

        } catch (Exception e) {
            throw new Exception("Error executing MQTT Publish").initCause(e);
        } finally {

            if (null != httpPostRequest) {
                try {
                    httpPostRequest.close();
                } catch (Exception e2) {
                    // do nothing
                }
            }
        }
    }
}
