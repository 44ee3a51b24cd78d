/*
 * Checks that a Modbus RTU read fails and keeps no response when the reply frame has a bad CRC or
 * is an exception response, and that a good reply yields its data bytes. The check runs against
 * both ModbusRTUProtocol and ModbusRTU. line() gives a fake connection that throws written bytes
 * away and, on each endWrite, makes a fixed reply readable. frame() builds that reply as slave 1
 * plus a CRC, so a test controls every byte the protocol reads back.
 */
package com.lanlarex.janoslib.protocols.modbus.protocols;

import com.dallelor.modbusclasses.protocols.ModbusRTU;
import com.dallelor.system.JANOS;
import com.lanlarex.janoslib.protocols.modbus.connections.ModbusConnection;
import com.lanlarex.janoslib.protocols.modbus.functions.ReadHoldingRegisters;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.*;

class ModbusRTUProtocolTest {
    // a line that answers every request written with the same bytes; a read past them times out (0 bytes, as the serial port)
    static ModbusConnection line(byte[] reply) {
        // The reply starts out empty, so a read before any write finds nothing. Each endWrite
        // installs a fresh stream over the reply, so every request gets the whole reply again from
        // its first byte.
        return new ModbusConnection() {
            // Volatile so that a stream swapped in by endWrite is seen by a reader running on
            // another thread.
            volatile InputStream answer = InputStream.nullInputStream();
            final InputStream in = new InputStream() {
                public int read() throws IOException { return answer.read(); }
                // Only the bulk read is clamped: the single-byte read() above still returns -1
                // once the reply is used up.
                public int read(byte[] b, int off, int len) throws IOException { return Math.max(0, answer.read(b, off, len)); }
                public int available() throws IOException { return answer.available(); }
            };
            public InputStream getInputStream() { return in; }
            public OutputStream getOutputStream() { return OutputStream.nullOutputStream(); }
            public void closeConnection() { }
            public boolean isConnected() { return true; }
            public void beginWrite() { }
            public void endWrite(int bytesWritten) { answer = new ByteArrayInputStream(reply); }
            public void endWrite(byte[] bytes, int offset, int length) { answer = new ByteArrayInputStream(reply); }
        };
    }

    // slave 1, then the PDU, then its Modbus CRC16 low byte first
    static byte[] frame(int... pdu) {
        // Length is the PDU plus one address byte and two CRC bytes; frame(3, 2, 0, 100) is 7
        // bytes.
        byte[] b = new byte[pdu.length + 3];
        b[0] = 1;
        for (int i = 0; i < pdu.length; i++)
            b[i + 1] = (byte) pdu[i];
        // The CRC covers every byte but the last two, which are still zero here; it is seeded with
        // 0xffff.
        int crc = JANOS.CRC16(b, 0, b.length - 2, 0xffff);
        b[b.length - 2] = (byte) crc;
        b[b.length - 1] = (byte) (crc >> 8);
        return b;
    }

    // a reply with a corrupted byte, and an exception response (illegal data address): an error, and no response kept
    @Test
    void aBadCrcOrAnExceptionResponseIsAnErrorWithNoResponse() throws Exception {
        // The good reply to a read of one register is function 3, byte count 2, and value 0x0064.
        // Its bytes are address 0, function 1, count 2, value high 3, value low 4. Changing byte 4
        // from 100 to 101 after the CRC was computed makes the CRC no longer match.
        byte[] corrupt = frame(3, 2, 0, 100);
        corrupt[4] = 101;
        // The second reply carries function code 3 with its high bit set, followed by exception
        // code 2.
        for (byte[] reply : Arrays.asList(corrupt, frame(0x83, 2))) {
            ReadHoldingRegisters pdu = new ReadHoldingRegisters(0, 1);
            ModbusRTUProtocol protocol = new ModbusRTUProtocol(line(reply), 1);
            protocol.write(pdu);
            assertThrows(Exception.class, () -> protocol.read(pdu));
            assertEquals(0, pdu.getResponse().length);
            // The same case runs again against ModbusRTU, with its own PDU and its own fresh line.
            ReadHoldingRegisters old = new ReadHoldingRegisters(0, 1);
            ModbusRTU rtu = new ModbusRTU(line(reply), 1);
            rtu.write(old);
            assertThrows(Exception.class, () -> rtu.read(old));
            assertEquals(0, old.getResponse().length);
        }
        ReadHoldingRegisters pdu = new ReadHoldingRegisters(0, 1);
        ModbusRTUProtocol protocol = new ModbusRTUProtocol(line(frame(3, 2, 0, 100)), 1);
        protocol.write(pdu);
        assertDoesNotThrow(() -> protocol.read(pdu));
        // The kept response is the byte count and the register bytes, without the slave address,
        // function code or CRC.
        assertArrayEquals(new byte[] {2, 0, 100}, pdu.getResponse());
    }
}
