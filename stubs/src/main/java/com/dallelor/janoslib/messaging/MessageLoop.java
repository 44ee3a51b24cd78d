// Stand-in for the JANOS library's message loop. On the JNIOR it brings the web server's websocket
// messages in through the message pump; here it owns the one websocket listening socket (Java-WebSocket)
// on the port named by the system property jnior.websocket.port (default 8090), shared by every WebsocketServer.
package com.dallelor.janoslib.messaging;

import com.dallelor.janoslib.messaging.websocket.WebsocketClientInformation;
import com.dallelor.janoslib.messaging.websocket.WebsocketServer;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.util.Json;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

public class MessageLoop {
    private final List<WebsocketServer> _servers = new CopyOnWriteArrayList<>();
    private WebSocketServer _socketServer;

    /** Listens on the websocket port; returns once it listens. */
    public void start() {
        int port = Integer.getInteger("jnior.websocket.port", 8090);
        CountDownLatch started = new CountDownLatch(1);
        Exception[] failure = new Exception[1];
        _socketServer = new WebSocketServer(new InetSocketAddress(port)) {
            public void onStart() {
                started.countDown();
            }

            public void onOpen(WebSocket conn, ClientHandshake handshake) {
                WebsocketClientInformation client = new WebsocketClientInformation(conn);
                conn.setAttachment(client);
                for (WebsocketServer server : _servers) server.clientConnected(client);
            }

            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
                WebsocketClientInformation client = conn.getAttachment();
                if (client != null)
                    for (WebsocketServer server : _servers) server.clientDisconnected(client);
            }

            public void onMessage(WebSocket conn, String text) {
                Json json = new Json(text);
                for (WebsocketServer server : _servers) server.messageReceived(conn.getAttachment(), json);
            }

            public void onError(WebSocket conn, Exception ex) {
                System.err.println("websocket: " + ex);
                if (conn == null) {
                    failure[0] = ex;
                    started.countDown();
                }
            }
        };
        _socketServer.setReuseAddr(true);
        _socketServer.start();
        try {
            started.await();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
        if (failure[0] != null)
            throw new IllegalStateException("websocket server cannot listen on port " + port, failure[0]);
    }

    /** Called by each WebsocketServer made on this loop. */
    public void register(WebsocketServer server) {
        _servers.add(server);
    }

    /** Sends one text frame to every open websocket. */
    public void broadcast(String text) {
        _socketServer.broadcast(text);
    }
}
