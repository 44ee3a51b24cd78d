// Stand-in for the JANOS library's websocket client information: one open websocket.
package com.dallelor.janoslib.messaging.websocket;

import org.java_websocket.WebSocket;

import java.net.InetSocketAddress;

public class WebsocketClientInformation {
    private final WebSocket _conn;
    private final InetSocketAddress _address;

    public WebsocketClientInformation(WebSocket conn) {
        _conn = conn;
        _address = conn.getRemoteSocketAddress();
    }

    /** 6 bytes: the client's IPv4 address, then its port (big-endian). */
    public byte[] getSender() {
        byte[] ip = _address.getAddress().getAddress();
        int port = _address.getPort();
        return new byte[] {ip[ip.length - 4], ip[ip.length - 3], ip[ip.length - 2], ip[ip.length - 1],
                (byte) (port >> 8), (byte) port};
    }

    /** "address:port" */
    public String getClientString() {
        return _address.getAddress().getHostAddress() + ":" + _address.getPort();
    }

    void send(String text) {
        _conn.send(text);
    }
}
