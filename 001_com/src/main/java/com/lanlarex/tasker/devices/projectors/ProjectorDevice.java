/*
 * Base class for projector drivers that reach the device over a TCP socket. The constructor reads
 * IpAddress and an optional Port from the device parameters; subclasses apply their own default
 * port afterwards and supply getCommandBytes to encode actions. send opens the connection lazily
 * through ensureStreams and writes the bytes. If a connection that was already open fails, send
 * closes it and tries once more on a new one. close tears down the socket and streams and clears
 * them, so the next send reconnects.
 */
package com.lanlarex.tasker.devices.projectors;

import com.lanlarex.tasker.devices.DeviceProfile;
import com.lanlarex.tasker.web.messages.ErrorMessage;
import com.dallelor.xchange.MessagePumpEngine;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Json;

/**
 * Generic Projector Device. Implemented by Drivers
 *
 */
public abstract class ProjectorDevice extends DeviceProfile
{
    /**
     * Non-null only while a connection is open; send uses it to decide whether a retry is allowed.
     */
    protected Socket _socket;
    protected OutputStream _outputStream;
    protected InputStream _inputStream;
    protected String _ipAddress;
    protected int _port;

    public abstract byte[] getCommandBytes(Json actionParamsJson);

    /**
     * Constructor
     * @param json
     */
    protected ProjectorDevice(Json json)
    {
        super(json);

        try
        {
            _ipAddress = _paramsJson.getString("IpAddress");

            if (_paramsJson.containsKey("Port"))
            {
                // Left at 0 when absent, so a subclass can put its own default in place.
                _port = _paramsJson.getInt("Port");
            }

            LOG.info(String.format("ipAddress: %s, port: %d", _ipAddress, _port));
        }
        catch (Throwable ex)
        {
            Throwable throwable = new Exception("unable to load " + Name).initCause(ex);
            LOG.error(throwable);
            ErrorMessage message = new ErrorMessage(throwable);
            MessagePumpEngine.postMessage(message.build());
        }
    }

    /**
     * Opens the socket and its streams if they are not open yet.
     *
     * @throws IOException
     */
    public void ensureStreams()
        throws IOException
    {
        if ((null == _outputStream) || (null == _inputStream))
        {
            String commType = _paramsJson.getString("CommType");
            System.out.println("commType = " + commType);

            // Only an empty CommType opens a socket; with any other value the streams stay null
            // and send writes nothing.
            if ("".equals(commType))
            {
                LOG.info(String.format("connecting to %s (%s:%d)", Name, _ipAddress, _port));
                _socket = new Socket(_ipAddress, _port);
                _outputStream = _socket.getOutputStream();
                _inputStream = _socket.getInputStream();
            }
        }
    }

    /**
     * Writes the bytes to the socket, retrying once with a fresh connection
     * when an already open connection fails.
     *
     * @param bytes
     * @throws Exception
     */
    public void send( byte[] bytes )
        throws Exception
    {
        // A retry is allowed only for a connection opened earlier. With an existing socket, a
        // failed write closes it and the second pass reconnects. A failure on a brand-new
        // connection is rethrown at once.
        int retries = (null != _socket) ? 1 : 0;

        while( retries >= 0 )
        {
            try
            {
                ensureStreams();

                // Null here when ensureStreams opened nothing; the loop then ends without writing.
                if (null != _socket)
                {
                    _socket.getOutputStream().write( bytes );
                    _socket.getOutputStream().flush();
                }

                break;
            }
            catch( Exception ex )
            {
                ex.printStackTrace();
                // Clears the socket and streams, so the next pass through ensureStreams opens a
                // new connection.
                close();

                if (0 == retries)
                {
                    throw ex;
                }

                retries--;
            }
        }
    }

    /**
     *
     * @throws Exception
     */
    public void close() throws Exception
    {
        try
        {
            LOG.info(String.format("closing %s", Name));

            if (null != _inputStream)
            {
                _inputStream.close();
                // Each field is nulled after closing, so ensureStreams sees that it must
                // reconnect.
                _inputStream = null;
            }

            if (null != _outputStream)
            {
                _outputStream.close();
                _outputStream = null;
            }

            if (null != _socket)
            {
                _socket.close();
                _socket = null;
            }
        }
        catch (Exception ex)
        {
            // The socket is cleared before the exception is rethrown, so send no longer counts it
            // as an open connection.
            _socket = null;
            throw ex;
        }
    }
}
