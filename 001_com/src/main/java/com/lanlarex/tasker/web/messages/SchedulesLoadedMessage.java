/*
 * Message reporting that schedules loaded, with the load time in seconds.
 */
package com.lanlarex.tasker.web.messages;

public class SchedulesLoadedMessage extends TaskerApplicationMessage {


    public SchedulesLoadedMessage(double seconds) {
        super("schedules.loaded");
        super.put("LoadTime", seconds);
    }


}
