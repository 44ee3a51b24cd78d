// Stand-in for the JANOS library's websocket connect/disconnect event.
package com.dallelor.janoslib.messaging.websocket;

import java.util.EventObject;

public class WebsocketConnectionEventObject extends EventObject {
    private final WebsocketClientInformation _client;

    WebsocketConnectionEventObject(WebsocketServer server, WebsocketClientInformation client) {
        super(server);
        _client = client;
    }

    public WebsocketClientInformation getClientInformation() {
        return _client;
    }

    public WebsocketServer getWebsocketServer() {
        return (WebsocketServer) getSource();
    }
}
