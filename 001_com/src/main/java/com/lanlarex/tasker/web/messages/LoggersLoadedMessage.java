/*
 * Message reporting that loggers loaded, with the load time in seconds.
 */
package com.lanlarex.tasker.web.messages;

public class LoggersLoadedMessage extends TaskerApplicationMessage {


    public LoggersLoadedMessage(double seconds) {
        super("loggers.loaded");
        super.put("LoadTime", seconds);
    }


}
