/*
 * Base for sound processors driven over a TCP socket. The constructor loads the address and
 * optional port from the device parameters, and subclasses turn an action into command bytes. send
 * writes those bytes, connecting lazily through ensureStreams. When a write on an existing
 * connection fails, it reconnects once through close. The socket and its two streams are shared
 * state that ensureStreams fills and close clears, so send depends on close leaving them null to
 * force a fresh connection.
 */
package com.lanlarex.tasker.devices.soundprocessors;

import com.lanlarex.tasker.devices.DeviceProfile;
import com.lanlarex.tasker.devices.IncomingSocketReader;
import com.lanlarex.tasker.web.messages.ErrorMessage;
import com.dallelor.xchange.MessagePumpEngine;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Json;

public abstract class SoundProcessorDevice extends DeviceProfile
{
    protected Socket _socket;
    protected OutputStream _outputStream;
    protected InputStream _inputStream;

    protected String _ipAddress;
    protected int _port;

    /**
     * Any failure while reading the parameters is logged and posted as an error message instead of
     * thrown, so the object is still built with whatever fields were set. Without a Port entry,
     * _port stays 0 for subclasses to replace.
     */
    protected SoundProcessorDevice(Json json)
    {
        super(json);
        try
        {
            _ipAddress = _paramsJson.getString("IpAddress");
            if (_paramsJson.containsKey("Port"))
            {
                _port = _paramsJson.getInt("Port");
            }

            LOG.info(String.format("ipAddress: %s, port: %d", _ipAddress, _port));
        }
        catch (Throwable ex)
        {
            Throwable exception = new Exception("unable to load " + Name).initCause(ex);
            LOG.error(exception);
            ErrorMessage errMsg = new ErrorMessage(exception);
            MessagePumpEngine.postMessage(errMsg.build());
        }
    }

    public abstract byte[] getCommandBytes(Json paramsJson);

    public void ensureStreams()
        throws IOException
    {
        // A socket is opened only when a stream is missing and CommType is empty; otherwise
        // _socket stays null and send writes nothing.
        if ((null == _outputStream)
            || (null == _inputStream))
        {
            String commType = _paramsJson.getString("CommType");
            System.out.println("commType = " + commType);
            if ("".equals(commType))
            {
                LOG.info(String.format("connecting to %s (%s:%d)", Name, _ipAddress, _port));
                _socket = new Socket(_ipAddress, _port);
                _outputStream = _socket.getOutputStream();
                _inputStream = _socket.getInputStream();

                IncomingSocketReader reader = new IncomingSocketReader(Name, _inputStream);
                reader.start();
            }
        }
    }

    public void send(byte[] sendBytes)
        throws Exception
    {
        // an existing connection may be stale, so allow one reconnect attempt
        int retries = (null != _socket) ? 1 : 0;
        // This allows up to two passes when a socket already exists and one otherwise. For
        // example, a stale socket's write throws, close clears it, retries drops from 1 to 0, and
        // the second pass reconnects; a second failure is rethrown.
        while (0 <= retries)
        {
            try
            {
                ensureStreams();

                if (null != _socket)
                {
                    _socket.getOutputStream().write(sendBytes);
                    _socket.getOutputStream().flush();
                }

                break;
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                // Clearing the fields here is what makes ensureStreams open a new socket on the
                // retry; if close itself throws, its exception leaves send instead of the
                // original.
                close();

                if (0 == retries)
                {
                    throw ex;
                }
                retries--;
            }
        }
    }

    public void close()
        throws Exception
    {
        try
        {
            LOG.info(String.format("closing %s", Name));

            if (null != _inputStream)
            {
                _inputStream.close();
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
            _socket = null;
            throw ex;
        }
    }
}
