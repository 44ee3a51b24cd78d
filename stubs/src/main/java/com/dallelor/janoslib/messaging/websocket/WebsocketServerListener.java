// Stand-in for the JANOS library's websocket listener interface.
package com.dallelor.janoslib.messaging.websocket;

public interface WebsocketServerListener {
    void websocketClientConnected(WebsocketConnectionEventObject eventObject);

    void websocketClientDisconnected(WebsocketConnectionEventObject eventObject);

    void websocketMessageReceived(WebsocketMessageEventObject eventObject);
}
