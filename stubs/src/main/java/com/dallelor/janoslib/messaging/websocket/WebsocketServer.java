// Stand-in for the JANOS library's websocket server: listeners of the websockets of its MessageLoop
// (every instance shares the loop's one listening socket). Frames carry the bare JSON, so the app id is not on the wire.
package com.dallelor.janoslib.messaging.websocket;

import com.dallelor.janoslib.messaging.MessageLoop;

import java.util.Json;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class WebsocketServer {
    private final MessageLoop _loop;
    private final List<WebsocketServerListener> _listeners = new CopyOnWriteArrayList<>();

    public WebsocketServer(MessageLoop loop) {
        _loop = loop;
        loop.register(this);
    }

    public void addMessageListener(int appId, WebsocketServerListener listener) {
        _listeners.add(listener);
    }

    /** One text frame holding the JSON, to that client, or to every client when client is null. */
    public void sendToWebsocket(WebsocketClientInformation client, Json json, int appId) {
        if (client == null) _loop.broadcast(json.toString());
        else client.send(json.toString());
    }

    public void clientConnected(WebsocketClientInformation client) {
        for (WebsocketServerListener l : _listeners) l.websocketClientConnected(new WebsocketConnectionEventObject(this, client));
    }

    public void clientDisconnected(WebsocketClientInformation client) {
        for (WebsocketServerListener l : _listeners) l.websocketClientDisconnected(new WebsocketConnectionEventObject(this, client));
    }

    public void messageReceived(WebsocketClientInformation client, Json json) {
        for (WebsocketServerListener l : _listeners) l.websocketMessageReceived(new WebsocketMessageEventObject(this, client, json));
    }
}
