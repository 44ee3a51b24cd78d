/*
 * Answers every incoming application message, whatever its content, by posting an announce message
 * built from one shared instance, so each reply carries a request count one higher than the last.
 */
package com.lanlarex.tasker.web.handlers;

import com.lanlarex.tasker.web.messages.AnnounceMessage;
import com.dallelor.janoslib.messagepump.MessagePumpAppMessageListener;
import com.dallelor.xchange.MessagePumpEngine;

import java.util.Json;

@SuppressWarnings({"UtilityClassWithoutPrivateConstructor", "unused"})
public class AnnounceRequestHandler implements MessagePumpAppMessageListener {


    private final AnnounceMessage _announceMessage = new AnnounceMessage();

    @Override
    public void applicationMessageReceived(final Json commandJson) {
        MessagePumpEngine.postMessage(_announceMessage.build());
    }


}
