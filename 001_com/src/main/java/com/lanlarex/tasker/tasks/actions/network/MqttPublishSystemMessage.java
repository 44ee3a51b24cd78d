/*
 * Builds an application system message of type 1600, named publish, that carries Topic and Payload
 * as entries.
 */
package com.lanlarex.tasker.tasks.actions.network;

import com.dallelor.janoslib.messagepump.ApplicationSystemMsg;

public class MqttPublishSystemMessage extends ApplicationSystemMsg {
    public MqttPublishSystemMessage(String topic, Object payload) {
        super(1600, "publish");
        super.put("Topic", topic);
        super.put("Payload", payload);

        this.type = 1600;
    }
}
