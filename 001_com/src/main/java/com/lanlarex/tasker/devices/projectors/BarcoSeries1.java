/*
 * Projector driver named BarcoSeries1. It reads a Username and Password from the device Params and
 * falls back to port 43680 when no port was configured. It has no command encoding, so every
 * getCommandBytes call throws UnsupportedOperationException.
 */
package com.lanlarex.tasker.devices.projectors;

import com.lanlarex.tasker.web.messages.ErrorMessage;
import com.dallelor.xchange.MessagePumpEngine;

import java.util.Json;

public class BarcoSeries1 extends ProjectorDevice
{
    private String _username;
    private String _password;
    
    public BarcoSeries1(Json json)
    {
        super(json);
        
        // Runs after the base constructor, which leaves _port at 0 when Params has no Port entry.
        if (0 == _port) { _port = 43680; }
        
        try
        {
            Json paramsJson = (Json)json.get("Params");
            
            _username = paramsJson.getString("Username");
            _password = paramsJson.getString("Password");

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

    @Override
    public byte[] getCommandBytes(Json actionParamsJson)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
}
