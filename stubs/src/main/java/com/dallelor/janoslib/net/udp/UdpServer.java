// Stand-in for the JANOS library's UDP server: listens on a port and calls the listener per datagram.
package com.dallelor.janoslib.net.udp;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.Arrays;

public class UdpServer {
    private final String _name;
    private final int _port;
    private UdpConnectionListener _listener;
    private DatagramSocket _socket;

    public UdpServer(String name, int port) {
        _name = name;
        _port = port;
    }

    public void setListener(UdpConnectionListener listener) {
        _listener = listener;
    }

    /** Binds the port, then receives on a daemon thread. */
    public void start() {
        try {
            _socket = new DatagramSocket(_port);
        } catch (SocketException ex) {
            throw new UncheckedIOException(_name + ": cannot listen on port " + _port, ex);
        }
        DatagramSocket socket = _socket;
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[65535];
            while (!socket.isClosed()) {
                try {
                    DatagramPacket received = new DatagramPacket(buffer, buffer.length);
                    socket.receive(received);
                    byte[] data = Arrays.copyOf(buffer, received.getLength());
                    if (_listener != null)
                        _listener.processMessage(new UdpServerEvent(new DatagramPacket(data, data.length, received.getSocketAddress())));
                } catch (IOException ex) {
                    if (!socket.isClosed()) System.err.println(_name + ": " + ex.getMessage());
                }
            }
        }, _name);
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() {
        if (_socket != null) _socket.close();
    }
}
