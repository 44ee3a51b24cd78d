/*
 * Message of type status.update that carries one free-text StatusMessage field.
 */
package com.lanlarex.tasker.web.messages;

public class StatusUpdateMessage extends TaskerApplicationMessage {


    public StatusUpdateMessage(String statusMessage) {
        super("status.update");
        super.put("StatusMessage", statusMessage);
    }


}
