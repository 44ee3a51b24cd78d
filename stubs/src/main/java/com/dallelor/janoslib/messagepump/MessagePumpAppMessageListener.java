// Stand-in for the JANOS library's listener of one application message name.
package com.dallelor.janoslib.messagepump;

import java.util.Json;

public interface MessagePumpAppMessageListener {
    void applicationMessageReceived(Json commandJson);
}
