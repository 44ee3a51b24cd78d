/*
 * Reads one configured block of Modbus values from the device named "Device" and queues only the
 * values that report a change into a fresh SaintModbusPost. It then sends the resulting form body
 * through PostGateway when the cellular link is up. A body that cannot be sent goes into
 * ModbusPostBuffer, and after a successful post the buffer is drained one entry at a time. One
 * static lock serializes polls and reads across all instances, and buildData is the entry point
 * that logs any failure instead of throwing it.
 */
package com.dallelor.modbushttppost;

import com.lanlarex.janoslib.protocols.modbus.ModbusCollection;
import com.lanlarex.janoslib.protocols.modbus.functions.ModbusPdu;
import com.lanlarex.janoslib.protocols.modbus.functions.ReadCoils;
import com.lanlarex.janoslib.protocols.modbus.functions.ReadDiscreteInputs;
import com.lanlarex.janoslib.protocols.modbus.functions.ReadHoldingRegisters;
import com.lanlarex.janoslib.protocols.modbus.functions.ReadInputRegisters;
import com.lanlarex.janoslib.protocols.modbus.protocols.ModbusProtocol;
import com.dallelor.janoslib.debug.DEBUG;
import com.dallelor.janoslib.logger.AppLog;
import com.dallelor.janoslib.logger.FileLog;
import com.dallelor.janoslib.logger.LogOptions;
import com.dallelor.janoslib.logger.Logger;
import com.dallelor.janoslib.system.Application;
import com.dallelor.janoslib.utils.HexUtils;
import com.dallelor.multitech.MultitechAPI;

import java.io.PrintWriter;

public class PostModbusInfo
{
    /**
     * Separate file logs under /temp named after the app: raw read dumps and retry warnings go to
     * the first, POST bodies and responses to the second.
     */
    private static final Logger READ_MODBUS_LOG = FileLog.getLog(new LogOptions("/temp/"+Application.getAppName()+"_readModbus.log"));
    private static final Logger POST_MODBUS_LOG = FileLog.getLog(new LogOptions("/temp/"+Application.getAppName()+"_postModbus.log"));

    /**
     * Receives progress text; the polling message ends in "<br>", so its output is meant to be
     * shown as HTML.
     */
    private final PrintWriter _log;
    private final ModbusMapRange _modbusMapRange;
    /**
     * Static, so polls from every instance share one monitor. Java monitors are reentrant, so
     * readModbus taking it again from inside pollModbusMapRange does not block.
     */
    private static final Object ModbusLock = new Object();

    public PostModbusInfo(PrintWriter log, ModbusMapRange modbusMapRange)
    {
        _log = log;
        _modbusMapRange = modbusMapRange;
    }

    /**
     * Any exception from polling or posting is logged here rather than passed to the caller.
     */
    public void buildData()
    {
        try
        {
            pollModbusMapRange(_modbusMapRange);
        }
        catch (Exception ex)
        {
            AppLog.error("Error posting Modbus info", ex);
        }
    }

    /**
     * Static, so the "not enabled" warning is logged once per disabled spell across all instances;
     * it is re-armed each time a poll finds Modbus enabled.
     */
    private static boolean _modbusNotConfiguredWarning = true;
    /**
     * Replaced at the start of every poll, so getData reflects only the latest poll. A poll that
     * stops because Modbus is disabled leaves an empty post whose getData returns null.
     */
    private SaintModbusPost _saintModbusPost = null;

    private void pollModbusMapRange(ModbusMapRange modbusMapRange)
    {
        System.out.println("pollModbusMapRange("+modbusMapRange+")");
        synchronized (ModbusLock)
        {
            _saintModbusPost = new SaintModbusPost();

            System.out.println("modbusEnabled: " + ModbusConfig.isModbusEnabled());
            if (!ModbusConfig.isModbusEnabled())
            {
                if (_modbusNotConfiguredWarning)
                {
                    AppLog.warn("Modbus is not enabled");
                    _modbusNotConfiguredWarning = false;
                }
                return;
            }
            _modbusNotConfiguredWarning = true;
            _log.println("Polling MODBUS Registers for " + modbusMapRange + "...<br>");

            // Counts values, not registers; readModbus scales it up for multi-register types,
            // while the loop below walks one entry per value.
            final int quantity = modbusMapRange.getQuantity();
            byte bytes[] =  readModbus(modbusMapRange);
            if (null != bytes)
            {
                if (DEBUG.ON)
                {
                    READ_MODBUS_LOG.debug(HexUtils.hexDump(bytes));
                }
                DEBUG.println("bytes: " + bytes + ", bytes.length: " + bytes.length);
                if (0 < bytes.length)
                {
                    // Timestamp and values change only on a non-empty response, so a failed read
                    // leaves the previous reading in place.
                    modbusMapRange.LastReadingTimestamp = System.currentTimeMillis();
                    modbusMapRange.loadValueArray(bytes);
                    // valueIndex advances together with i, so the reported index is the range's
                    // base index plus the value's position: with a base of 20, a change at
                    // position 3 is reported as 23.
                    int valueIndex = 0;
                    for (int i = 0; i < quantity; i++)
                    {
                        boolean hasChanged = modbusMapRange.hasValueChanged(i);

                        if (hasChanged)
                        {
                            // only include the values that have changed
                            final int reportingIndex = modbusMapRange.getValueIndex() + valueIndex;
                            _saintModbusPost.addDataValue(reportingIndex, String.valueOf(modbusMapRange.Values[i]));
                        }
                        valueIndex++;
                    }
                    // This is a readings stream.  Send readings to the wind reporter
                    if ("readings".equalsIgnoreCase(modbusMapRange.getName()))
                    {
                        // Runs after loadValueArray, so WindReporter sees the values just read;
                        // the name match ignores case.
                        WindReporter.getInstance().analyzeReadings(modbusMapRange);
                    }
                }
                else
                {
                    // With no bytes nothing is added, so the buildPost and getData below yield
                    // null and nothing is posted or buffered.
                    READ_MODBUS_LOG.warn("Zero bytes read from Modbus device for " + modbusMapRange);
                }
                // getData returns null unless at least one value changed, so a poll with no
                // changes sends nothing.
                _saintModbusPost.buildPost();
                String postDataString = _saintModbusPost.getData();
                if (null != postDataString)
                {
                    // Try to post it
                    try
                    {
                        // When the link reports down, the body is buffered without calling
                        // failLinkStatus; only a failed post or an exception marks the link
                        // failed.
                        if ((MultitechQuery.checkCellularLinkStatus()))
                        {
                            POST_MODBUS_LOG.info("POST: " + postDataString);
                            PostGateway postGateway = new PostGateway(Config.getSaintURLs(), postDataString);
                            if (postGateway.post())
                            {
                                POST_MODBUS_LOG.info("RECV: " + postGateway.getResponse());
                                // Given the new post succeeded, send out any stored data
                                try
                                {
                                    // Reached only after the fresh post succeeded, so buffered
                                    // bodies are resent only right after the link has just carried
                                    // a post.
                                    if (ModbusPostBuffer.isBufferedData())
                                    {
                                        AppLog.info("posting buffered data");

                                        while (ModbusPostBuffer.isBufferedData())
                                        {
                                            System.out.println("there is buffered modbus post data");
                                            // peek leaves the entry in the buffer, and it is
                                            // dequeued only after its own post succeeds, so a
                                            // failed resend stays first in line.
                                            String postData = ModbusPostBuffer.peek();
                                            if (null != postData)
                                            {
                                                POST_MODBUS_LOG.info("POST: " + postData);
                                                postGateway = new PostGateway(Config.getSaintURLs(), postData);
                                                if (!postGateway.post())
                                                {
                                                    break; // keep it buffered for the next good post
                                                }
                                                POST_MODBUS_LOG.info("RECV: " + postGateway.getResponse());
                                                ModbusPostBuffer.dequeue();
                                            }
                                        }
                                    }
                                }
                                catch (Exception ex)
                                {
                                    // The fresh post has already gone through, so nothing is
                                    // enqueued here; entries not yet dequeued stay buffered.
                                    AppLog.error("Error sending buffered data", ex);
                                    POST_MODBUS_LOG.error(ex.getMessage());
                                }
                            }
                            else
                            {
                                MultitechAPI.failLinkStatus();
                                AppLog.error("Error posting MODBUS info");
                                // The failed body joins the buffer and is resent after a later
                                // successful post.
                                ModbusPostBuffer.enqueue(postDataString);
                            }
                        }
                        else
                        {
                            System.out.println("Cellular link is not active");
                            ModbusPostBuffer.enqueue(postDataString);
                        }
                    }
                    catch (Exception ex)
                    {
                        // An exception from the link check, the gateway or the logging is handled
                        // like a failed post: the link is marked failed and the body is buffered.
                        MultitechAPI.failLinkStatus();
                        AppLog.error("Error posting MODBUS info", ex);
                        ModbusPostBuffer.enqueue(postDataString);
                    }
                }
            }
            else
            {
                // readModbus returns null when no protocol named "Device" exists or the address
                // prefix is not a supported register type.
                AppLog.warn("NULL returned for " + modbusMapRange);
            }
        }
    }

    /**
     * Static count of read attempts across all instances, used only in the error message.
     */
    private static int _readCount = 0;

    /**
     * Returns the response bytes, or null for a missing protocol or an unsupported register type.
     * It returns an empty array when both attempts come back empty.
     */
    private byte[] readModbus(ModbusMapRange modbusMapRange)
    {
        synchronized (ModbusLock)
        {
            final String deviceName = "Device";
            // Two attempts at most, and the protocol is looked up again on each one.
            int retryCount = 2;
            while (0 < retryCount)
            {
                ModbusProtocol protocol = ModbusCollection.get(deviceName);
                if (null == protocol)
                {
                    System.out.println("no modbus protocol with name: " + deviceName);
                    return null;
                }

                int startingAddress = modbusMapRange.getStartingAddress();
                // The digits above the fifth select the table, and the remainder is the one-based
                // register number: 400010 gives type 4 and address 10, which the decrement below
                // turns into 9.
                int registerType = (startingAddress/100000);
                startingAddress = (startingAddress % 100000);
                int quantity = modbusMapRange.getQuantity();
                int dataType = modbusMapRange.getDataType();
                System.out.println("registerType: "+registerType+", address: "+startingAddress+", quantity: "+quantity);

                // The quantity is a count of registers, not values.
                // Int and Float values take 2 registers each, Long and Double values take 4
                if( (DataTypes.Int == dataType)
                        || (DataTypes.Float == dataType) )
                {
                    // For example, 5 Float values request 10 registers and 5 Double values request
                    // 20.
                    quantity *= 2;
                }
                else if( (DataTypes.Long == dataType)
                        || (DataTypes.Double == dataType) )
                {
                    quantity *= 4;
                }
                // Turns the one-based number into the zero-based offset carried in the request.
                startingAddress--;
                ModbusPdu pdu = null;
                // Type 2 or any other prefix leaves pdu null, so the method returns null without
                // retrying.
                switch (registerType)
                {
                    case 0:
                    { // coils
                        pdu = new ReadCoils(startingAddress, quantity);
                        break;
                    }
                    case 1:
                    { // discrete inputs
                        pdu = new ReadDiscreteInputs(startingAddress, quantity);
                        break;
                    }
                    case 3:
                    { // input registers
                        pdu = new ReadInputRegisters(startingAddress, quantity);
                        break;
                    }
                    case 4:
                    { // holding registers
                        pdu = new ReadHoldingRegisters(startingAddress, quantity);
                        break;
                    }
                }
                if (null == pdu)
                {
                    return null;
                }
                _readCount++;
                // Exceptions from write or read are not rethrown; the attempt is judged only by
                // the length of the response below.
                try
                {
                    protocol.write(pdu);
                    protocol.read(pdu);
                }
                catch (Exception ex)
                {
                }
                byte[] bytes = pdu.getResponse();
                if (0 != bytes.length)
                {
                    return (bytes);
                }
                AppLog.error("Error during MODBUS query for " + modbusMapRange.getName() + "  " + _readCount);
                // After the second empty response the loop ends and an empty array is returned,
                // which pollModbusMapRange logs as zero bytes read.
                retryCount--;
                READ_MODBUS_LOG.warn("Retrying MODBUS query for " + modbusMapRange.getName() + ".  " + retryCount + " retries remaining");
            }
        }
        return (new byte[0]);
    }

    /**
     * Returns the body from the latest poll, or null when that poll found no changed values or
     * Modbus was disabled.
     */
    public String getData()
    {
        return _saintModbusPost.getData();
    }


}
