/*
 * Exercises ModbusAsciiProtocol in two ways. First, a request is written over a pty to an ASCII
 * slave stub and the reply is read back. Second, a fixed reply frame whose checksum does not match
 * is fed through a connection stub.
 */
package com.lanlarex.janoslib.protocols.modbus.protocols;

import com.lanlarex.janoslib.protocols.modbus.connections.SerialModbusConnection;
import com.lanlarex.janoslib.protocols.modbus.connections.SerialModbusConnectionTest;
import com.lanlarex.janoslib.protocols.modbus.functions.ReadHoldingRegisters;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.modbus.ModbusSlave;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class ModbusAsciiProtocolTest {
    // an ASCII slave on the RS-232 (COM) pty: the response is the byte count, then the registers
    @Test
    void readsRegistersFromAnAsciiSlave(@TempDir Path dir) throws Exception {
        Process socat = SerialModbusConnectionTest.pty(dir, "com");
        try {
            // Slave 7 in ASCII mode holds 100, -2 and 300; reading 2 registers from address 1 gets
            // -2 and 300.
            new ModbusSlave(dir.resolve("slave").toString(), 7, true, 100, -2, 300);
            System.setProperty("jnior.com", dir.resolve("com").toString());
            ModbusAsciiProtocol protocol = new ModbusAsciiProtocol(new SerialModbusConnection("rs232", 9600, 8, 1, 0), 7);
            ReadHoldingRegisters pdu = new ReadHoldingRegisters(1, 2);
            protocol.write(pdu);
            protocol.read(pdu);
            // Byte count 4, then -2 as FF FE (-1, -2) and 300 as 01 2C (1, 44).
            assertArrayEquals(new byte[] {4, -1, -2, 1, 44}, pdu.getResponse());
        } finally {
            socat.destroy();
            socat.onExit().join();
        }
    }

    @Test
    void aBadLrcIsAnErrorWithNoResponse() {
        ReadHoldingRegisters pdu = new ReadHoldingRegisters(1, 1);
        // The bytes 07+03+02+00+64 sum to 0x70, whose LRC is 0x90, so the trailing FF fails the
        // check and the response stays empty.
        ModbusAsciiProtocol protocol = new ModbusAsciiProtocol(ModbusRTUProtocolTest.line(":0703020064FF\r\n".getBytes()), 7);
        protocol.write(pdu);
        assertThrows(Exception.class, () -> protocol.read(pdu));
        assertEquals(0, pdu.getResponse().length);
    }
}
