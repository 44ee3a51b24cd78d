// Stand-in for the JANOS library's UDP server listener.
package com.dallelor.janoslib.net.udp;

public interface UdpConnectionListener {
    void processMessage(UdpServerEvent udpServerEvent);
}
