// Stand-in for the JANOS library's UDP server event: one received datagram.
package com.dallelor.janoslib.net.udp;

import java.net.DatagramPacket;

public class UdpServerEvent {
    private final DatagramPacket _packet;

    UdpServerEvent(DatagramPacket packet) {
        _packet = packet;
    }

    /** The datagram; its data array holds exactly the bytes received. */
    public DatagramPacket getPacket() {
        return _packet;
    }
}
