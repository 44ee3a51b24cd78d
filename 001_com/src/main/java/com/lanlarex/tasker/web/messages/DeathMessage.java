/*
 * Message of type death with no fields of its own.
 */
package com.lanlarex.tasker.web.messages;

public class DeathMessage extends TaskerApplicationMessage {


    public DeathMessage() {
        super("death");
    }


}
