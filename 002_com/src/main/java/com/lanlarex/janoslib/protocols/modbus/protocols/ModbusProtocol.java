/*
 * Base type for Modbus framings: write sends a request PDU and read fills it with the reply. _log
 * defaults to the SystemOutLog logger and can be replaced with setLog.
 */
package com.lanlarex.janoslib.protocols.modbus.protocols;

import com.lanlarex.janoslib.protocols.modbus.functions.ModbusPdu;
import com.dallelor.janoslib.logger.Logger;
import com.dallelor.janoslib.logger.SystemOutLog;

public abstract class ModbusProtocol
{
	protected Logger _log = SystemOutLog.getLogger();

	public void setLog(final Logger log)
	{
		_log = log;
	}

	public abstract void write(ModbusPdu pdu) throws Exception;

	public abstract void read(ModbusPdu pdu) throws Exception;
}
