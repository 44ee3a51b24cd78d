/*
 * Message reporting that signals loaded, with the load time in seconds.
 */
package com.lanlarex.tasker.web.messages;

public class SignalsLoadedMessage extends TaskerApplicationMessage {


    public SignalsLoadedMessage(double seconds) {
        super("signals.loaded");
        super.put("LoadTime", seconds);
    }


}
