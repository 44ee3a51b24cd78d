// Stand-in for the JANOS library's application message: a SystemMsg whose body is JSON {"Message":name, fields...}.
package com.dallelor.janoslib.messagepump;

import com.dallelor.system.SystemMsg;
import com.dallelor.xchange.MessagePumpEngine;

import java.util.Json;

public class ApplicationSystemMsg extends SystemMsg {
    /** The key of the message name in the JSON body. */
    static final String MESSAGE = "Message";

    private final Json _json = new Json();

    public ApplicationSystemMsg(int id, String messageName) {
        type = id;
        _json.put(MESSAGE, messageName);
    }

    public void put(String key, Object value) {
        _json.put(key, value);
    }

    /** Writes the JSON body into msg. */
    public ApplicationSystemMsg build() {
        msg = _json.toString().getBytes();
        return this;
    }

    public void postMessage() {
        MessagePumpEngine.postMessage(build());
    }
}
