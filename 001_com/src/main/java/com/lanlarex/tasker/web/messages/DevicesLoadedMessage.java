/*
 * Message reporting that devices loaded, with the load time in seconds.
 */
package com.lanlarex.tasker.web.messages;

public class DevicesLoadedMessage extends TaskerApplicationMessage {


    public DevicesLoadedMessage(double seconds) {
        super("devices.loaded");
        super.put("LoadTime", seconds);
    }


}
