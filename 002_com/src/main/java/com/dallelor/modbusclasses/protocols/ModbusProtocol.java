/*
 * Common contract for Modbus framings: write sends a request PDU, and read takes in the reply to
 * it.
 */
package com.dallelor.modbusclasses.protocols;

import com.lanlarex.janoslib.protocols.modbus.functions.ModbusPdu;

public abstract class ModbusProtocol {
	public abstract void write(ModbusPdu pdu);
	public abstract void read(ModbusPdu pdu) throws Exception;
}
