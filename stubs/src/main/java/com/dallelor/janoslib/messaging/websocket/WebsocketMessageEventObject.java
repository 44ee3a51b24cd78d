// Stand-in for the JANOS library's websocket message event: one text frame parsed as JSON.
package com.dallelor.janoslib.messaging.websocket;

import java.util.EventObject;
import java.util.Json;

public class WebsocketMessageEventObject extends EventObject {
    private final WebsocketClientInformation _client;
    private final Json _json;

    WebsocketMessageEventObject(WebsocketServer server, WebsocketClientInformation client, Json json) {
        super(server);
        _client = client;
        _json = json;
    }

    public WebsocketClientInformation getClientInformation() {
        return _client;
    }

    public Json getJson() {
        return _json;
    }
}
