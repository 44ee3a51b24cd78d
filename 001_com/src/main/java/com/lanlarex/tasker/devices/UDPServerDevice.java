/*
 * Wraps a UdpServer as a ServerDevice on the Port entry from the device JSON's Params object. The
 * constructor registers this device as the server's listener, so until setListener is called each
 * packet goes to processMessage. processMessage prints the packet data as a hex dump. start and
 * stop pass straight through to the server.
 */
package com.lanlarex.tasker.devices;

import com.lanlarex.tasker.web.messages.ErrorMessage;
import com.dallelor.xchange.MessagePumpEngine;
import com.dallelor.janoslib.net.udp.UdpConnectionListener;
import com.dallelor.janoslib.net.udp.UdpServer;
import com.dallelor.janoslib.net.udp.UdpServerEvent;
import com.dallelor.janoslib.utils.HexUtils;

import java.util.Json;

/**
 * UDP Server Device
 *
 */
public class UDPServerDevice extends ServerDevice implements UdpConnectionListener
{
    private int _port;
    /**
     * Stays null when construction fails, because it is assigned inside the constructor's try
     * block.
     */
    private UdpServer _udpServer = null;
    
    /**
     * Constructor
     * @param json
     */
    public UDPServerDevice(Json json)
    {
        super(json);

        try
        {
            Json paramsJson = (Json)json.get("Params");
            _port = paramsJson.getInt("Port");

            LOG.info(String.format("UDP Server Device: port: %d", _port));

            _udpServer = new UdpServer("OSC UDP Server", _port);
            // Set here so that processMessage is the receiver unless setListener is called later.
            _udpServer.setListener(this);
        }
        catch (Throwable ex)
        {
            Throwable throwable = new Exception("unable to load " + Name).initCause(ex);
            LOG.error(throwable);
            ErrorMessage message = new ErrorMessage(throwable);
            MessagePumpEngine.postMessage(message.build());
        }
    }

    public int getPort()
    {
        return _port;
    }
    
    public void setListener(UdpConnectionListener listener)
    {
        // Hands the server a listener other than the one set in the constructor.
        _udpServer.setListener(listener);
    }

    @Override
    public void start()
    {
        _udpServer.start();
    }

    @Override
    public void stop()
    {
        _udpServer.stop();
    }

    @Override
    public void processMessage(UdpServerEvent udpServerEvent)
    {
        byte[] messageBytes = udpServerEvent.getPacket().getData();
        System.out.println("received OSC" + HexUtils.hexDump(messageBytes));
    }

}
