/*
 * Defines a task action that writes a message to a local serial port named by its SerialPort
 * parameter. Ports are opened on first use and cached in a static table shared by all instances.
 * The message has task scope values substituted and is converted to bytes before being written to
 * the port's output stream. Unlike the device actions, failures are thrown to the caller rather
 * than logged and posted.
 */
package com.lanlarex.tasker.tasks.actions.network;

import com.lanlarex.tasker.TextReplacer;
import com.lanlarex.tasker.tasks.Task;
import com.lanlarex.tasker.tasks.TaskRuntime;
import com.lanlarex.tasker.tasks.actions.Action;
import com.dallelor.comm.AUXSerialPort;
import com.dallelor.comm.COMSerialPort;
import com.dallelor.comm.SerialPort;
import com.dallelor.janoslib.utils.StringUtils;

import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Json;

public class SerialSendMethod extends Action
{
    /**
     * Guards both the cache and the write, so these actions do not interleave bytes on a port and
     * each name is opened once.
     */
    private static final Object LOCK = new Object();
    /**
     * Keys are upper-cased port names, so "aux" and "AUX" share one entry. Nothing in this class
     * removes entries, so cached ports stay open.
     */
    private static final Hashtable<String, SerialPort> SERIAL_PORTS = new Hashtable<>();

    private final String _serialPortString;

    public SerialSendMethod(Task parentTask, Json json)
    {
        super(parentTask, json);

        // The port name is stored once, while the Message is re-read on each execute.
        this._serialPortString = _paramsJson.getString("SerialPort");
        String message = _paramsJson.getString("Message");

        Json deviceActionJson = new Json();
        deviceActionJson.put("type", "SerialSend");
        deviceActionJson.put("name", _serialPortString);
        deviceActionJson.put("message", message);
        _parentTask.addDeviceActionJson(deviceActionJson);
    }

    @Override
    public void execute(TaskRuntime taskRuntime)
        throws Throwable
    {
        try {
            synchronized (LOCK) {
                // each serial port is opened once and shared by the serial send actions for that port
                SerialPort serialPort = SERIAL_PORTS.get(_serialPortString.toUpperCase());
                if (null == serialPort) {
                    // Port names are matched case-insensitively against AUX and COM.
                    if ("AUX".equalsIgnoreCase(_serialPortString)) {
                        serialPort = new AUXSerialPort();
                    } else if ("COM".equalsIgnoreCase(_serialPortString)) {
                        serialPort = new COMSerialPort();
                    }
                    // The port is opened before it is cached, so an open that throws leaves no
                    // entry in the table.
                    serialPort.open();
                    SERIAL_PORTS.put(_serialPortString.toUpperCase(), serialPort);
                }
                String message = _paramsJson.getString("Message");
                message = TextReplacer.replace(message, taskRuntime.Scope);

                // StringUtils.getEscapedBytes converts the replaced message into the bytes that
                // are written.
                byte[] dataBytes = StringUtils.getEscapedBytes(message);

                OutputStream os = serialPort.getOutputStream();
                // The stream is not closed, because the port stays cached for later sends.
                os.write(dataBytes);
            }
        } catch (Exception ex) {
            // Any failure, including open or write errors, is wrapped with its cause and thrown to
            // the caller.
            throw new Exception("Error executing Serial Send").initCause(ex);
        }
    }

    @Override
    public String toString() {
        // Shows the unreplaced message.
        String message = _paramsJson.getString("Message");
        return String.format("%s", message);
    }
}
