/*
 * Frames Modbus PDUs in ASCII form over a ModbusConnection. write packs the slave id, the PDU and
 * an LRC, hex-encodes them between a colon and CR LF, and sends the frame inside
 * beginWrite/endWrite. read collects one line of reply bytes within five seconds and slices it
 * into hex fields. Both methods share _baos, so the frame a write built is gone once read resets
 * it.
 */
package com.dallelor.modbusclasses.protocols;

import com.lanlarex.janoslib.protocols.modbus.connections.ModbusConnection;
import com.lanlarex.janoslib.protocols.modbus.functions.ModbusPdu;
import com.dallelor.system.JANOS;
import com.dallelor.janoslib.utils.HexUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ModbusAscii extends ModbusProtocol {
	private final ModbusConnection _modbusConnection;
	private final int _slaveId;
	private InputStream _inputStream = null;
	private OutputStream _outputStream = null;
	/**
	 * Rebuilt only when the connection hands out a different output stream, so the same wrapper is
	 * reused across frames.
	 */
	private DataOutputStream _dataOutputStream;
	private final ByteArrayOutputStream _baos = new ByteArrayOutputStream();
	private final DataOutputStream _dos = new DataOutputStream(_baos);
	
	public ModbusAscii(ModbusConnection modbusConnection, int slaveId) {
		_modbusConnection = modbusConnection;
		_slaveId = slaveId;
	}
	
	public void write(ModbusPdu pdu) {
		try {
			OutputStream outputStream = _modbusConnection.getOutputStream();
			if (_outputStream != outputStream) {
				_outputStream = outputStream;
				_dataOutputStream = new DataOutputStream(outputStream);
			}
			
			_baos.reset();
			_dos.writeByte(_slaveId);
			pdu.pack(_dos);
			
			// The LRC covers the slave id and packed PDU bytes and is taken before the buffer is
			// reset for the hex form.
			int lrc = getLrc(_baos.toByteArray(), 0, _baos.size());
			_dos.writeByte(lrc);
			
			String hex = HexUtils.bytesToHex(_baos.toByteArray(), 0, _baos.size());
			
			_baos.reset();
			_dos.writeByte(':');
			_dos.write(hex.getBytes());
			_dos.writeByte('\r');
			_dos.writeByte('\n');
			
			_modbusConnection.beginWrite();
			byte[] bytes = _baos.toByteArray();
			// Length minus two leaves the trailing CR LF out of the log.
			System.out.println("> " + new String(bytes, 0, bytes.length-2));
			_dataOutputStream.write(bytes, 0, bytes.length);
			_modbusConnection.endWrite(bytes.length);
		} catch (IOException ex) {
			ex.printStackTrace();
			_modbusConnection.endWrite(-1);
		}
	}

	public void read(ModbusPdu pdu) {
		try {
			_inputStream = _modbusConnection.getInputStream();
			_baos.reset();		// clear any data we may have read
			
			boolean crlfReceived = false;
			long timeout = JANOS.uptimeMillis() + 5000;
			while (JANOS.uptimeMillis() < timeout) {
				int b = _inputStream.read();
				if (-1 == b) {
					break;		// end of the stream
				}
				_baos.write(b);
				// A CR only arms the check; the loop ends on the first LF seen after it, at end of
				// stream, or when the deadline passes.
				if (!crlfReceived && '\r' == b) {
					crlfReceived = true;
				}
				
				if (crlfReceived && '\n' == b) {
					break;
				}
			}
			
			byte[] inBytes = _baos.toByteArray();
			System.out.println("< " + new String(inBytes, 0, inBytes.length-2));
			
			int colon = inBytes[0];
			
			String slaveId = new String(inBytes, 1, 2);
			String functionCode = new String(inBytes, 3, 2);
			// Length minus nine drops the colon, two slave id chars, two function chars, two LRC
			// chars and CR LF; for the 11-byte reply ':010300FC\r\n' the data is the two
			// characters '00'.
			String data = new String(inBytes, 5, inBytes.length-9);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public int getLrc(byte[] bytes, int offset, int length) {
        int lrc = 0;
        for (int i = 0; i < length; i++)
            lrc += bytes[offset + i];

        // Negates the byte sum mod 256, so all summed bytes plus the LRC give zero: bytes 0x01 and
        // 0x03 sum to 4, 4 ^ 0xFF is 0xFB, and adding one gives 0xFC.
        lrc = ((lrc ^ 0xFF) + 1) & 0xFF;
        return lrc;
    }
}
