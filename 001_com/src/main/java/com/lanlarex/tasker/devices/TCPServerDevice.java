/*
 * Wraps a TcpServer as a ServerDevice, using the Port entry from the device JSON's Params object.
 * The constructor builds the server but does not call start on it. start and stop then drive the
 * server, and setListener attaches whatever should receive its connection events. Construction
 * failures are logged and posted to MessagePumpEngine as an ErrorMessage instead of being thrown.
 */
package com.lanlarex.tasker.devices;

import com.lanlarex.tasker.web.messages.ErrorMessage;
import com.dallelor.xchange.MessagePumpEngine;
import com.dallelor.tcp.server.TcpServer;
import com.dallelor.tcp.server.TcpServerEvent;
import com.dallelor.tcp.server.TcpServerListener;

import java.io.IOException;
import java.util.Json;

/**
 * TCP Server Device
 *
 */
public class TCPServerDevice extends ServerDevice implements TcpServerListener
{
    private int _port;
    /**
     * Stays null when construction fails, because the assignment is the last step of the
     * constructor's try block.
     */
    private TcpServer _tcpServer = null;
    
    /**
     * Constructor
     * @param json 
     */
    public TCPServerDevice(Json json)
    {
        super(json);

        try
        {
            Json paramsJson = (Json)json.get("Params");
            _port = paramsJson.getInt("Port");

            LOG.info(String.format("TCP Server Device: port: %d", _port));

            _tcpServer = new TcpServer("TCP Server", _port);
        }
        catch (Throwable ex)
        {
            // Wraps the cause so that the posted ErrorMessage names this device as "unable to
            // load" followed by Name.
            Throwable throwable = new Exception("unable to load " + Name).initCause(ex);
            LOG.error(throwable);
            ErrorMessage message = new ErrorMessage(throwable);
            MessagePumpEngine.postMessage(message.build());
        }
    }

    public void setListener(TcpServerListener listener)
    {
        // The listener given here receives the server's events, such as the clientConnected call
        // below.
        _tcpServer.setTcpServerListener(listener);
    }

    @Override
    public void start()
    {
        LOG.info("starting " + Name);
        _tcpServer.start();
    }

    @Override
    public void stop()
    {
        try
        {
            LOG.info("stopping " + Name);
            _tcpServer.stop();
        }
        catch (IOException ex)
        {
            LOG.error("error stopping tcp server", ex);
        }
    }

    @Override
    public void clientConnected(TcpServerEvent evt)
    {
        LOG.info(String.format("%s has connected to the TCP Server", evt.getSocket().toString()));
    }
    
    public String getIpAddress()
    {
        // A fixed loopback address; only the port comes from the configuration.
        return "127.0.0.1";
    }

    public int getPort()
    {
        return _port;
    }
    
    /**
     * Does nothing; the server is shut down through stop.
     */
    public void close()
        throws Exception
    {
    }
}
