// Stand-in for the JANOS library's dispatcher of one app id's messages to the listener of each message name.
package com.dallelor.janoslib.messagepump;

import com.dallelor.system.MessagePump;
import com.dallelor.system.SystemMsg;
import com.dallelor.xchange.MessagePumpListener;

import java.util.Hashtable;
import java.util.Json;

public class MessagePumpAppHandler implements MessagePumpListener {
    private final int _appId;
    private final Hashtable<String, MessagePumpAppMessageListener> _listeners = new Hashtable<>();

    public MessagePumpAppHandler(int appId) {
        _appId = appId;
    }

    public MessagePumpAppHandler addCommandListener(String messageName, MessagePumpAppMessageListener listener) {
        _listeners.put(messageName, listener);
        return this;
    }

    public void messageReceived(SystemMsg systemMsg, MessagePump messagePump) {
        if (systemMsg.type != _appId) return;
        Json json = new Json(new String(systemMsg.msg));
        String name = json.getString(ApplicationSystemMsg.MESSAGE);
        MessagePumpAppMessageListener listener = name == null ? null : _listeners.get(name);
        if (listener != null) listener.applicationMessageReceived(json);
    }
}
