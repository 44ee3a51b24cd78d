/*
 * Frames Modbus PDUs in binary RTU form: slave id, function code, data and a CRC16 seeded with
 * 0xFFFF, sent with its bytes swapped. write hands the finished frame to the connection's
 * endWrite. read(pdu) gathers reply bytes until their CRC checks out or five seconds pass, then
 * looks for an exception response and passes the data to the PDU. read() decodes an incoming
 * request for function codes 3 and 4. The frame buffer _baos is shared by write and read(pdu).
 */
package com.dallelor.modbusclasses.protocols;

import com.lanlarex.janoslib.protocols.modbus.connections.ModbusConnection;
import com.lanlarex.janoslib.protocols.modbus.functions.ModbusPdu;
import com.lanlarex.janoslib.protocols.modbus.functions.ReadHoldingRegisters;
import com.lanlarex.janoslib.protocols.modbus.functions.ReadInputRegisters;
import com.dallelor.system.ArrayUtils;
import com.dallelor.system.JANOS;
import com.dallelor.janoslib.utils.HexUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ModbusRTU extends ModbusProtocol { 
   private final ModbusConnection _modbusConnection;
   private final int _slaveId;
   private InputStream _inputStream = null;
   private DataInputStream _dataInputStream = null;
   private OutputStream _outputStream = null;
   private DataOutputStream _dataOutputStream;
   private final ByteArrayOutputStream _baos = new ByteArrayOutputStream();
   private final DataOutputStream _dos = new DataOutputStream(_baos);
   private int _lastBytesWritten;
   
   public ModbusRTU(ModbusConnection modbusConnection, int slaveId) {
      _modbusConnection = modbusConnection;
      _slaveId = slaveId;
      
      try{
         _inputStream = _modbusConnection.getInputStream();
         _dataInputStream = new DataInputStream(_inputStream);
         // Discards bytes already waiting, so a later read starts on a fresh frame rather than on
         // stale input.
         _inputStream.skip(_inputStream.available());
      }catch(Exception ex){
      
      } 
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
         _dos.writeByte(pdu.getFunctionCode());
         _dos.write(pdu.getData());
         
         int crc = JANOS.CRC16(_baos.toByteArray(), 0, _baos.size(), 0xFFFF); 
         // swapEndian combined with the big-endian writeShort puts the CRC's low byte first on the
         // wire.
         crc = ArrayUtils.swapEndian((short)crc);
         _dos.writeShort(crc);
         
         _modbusConnection.beginWrite();
         byte[] bytes = _baos.toByteArray();
         String hex = HexUtils.bytesToHex(bytes, 0, bytes.length);
         System.out.println("> " + hex);
         _lastBytesWritten = bytes.length;
         // Unlike the ASCII framing, the bytes go through endWrite itself rather than through the
         // cached DataOutputStream.
         _modbusConnection.endWrite(bytes, 0, bytes.length);
      } catch (IOException ex) {
         ex.printStackTrace();
         _modbusConnection.endWrite(-1);
      }
   }
   
   /**
    * Decodes a request arriving at this side. Address and quantity are read as signed big-endian
    * 16-bit values, and the two CRC bytes are consumed without being checked. Any failure,
    * including an unknown function code, yields null.
    */
   public ModbusPdu read() {
      try {
         int slaveId = _inputStream.read(); //TODO: verify the slaveId
         System.out.println("slaveId: " + slaveId);
         int function = _inputStream.read();
         System.out.println("function: " + function);
         
         ModbusPdu pdu = null;
         switch (function) {
            case 3:
            {
               int address = _dataInputStream.readShort();
               System.out.println("address: " + address);
               int quantity = _dataInputStream.readShort();
               System.out.println("quantity: " + quantity);
               pdu = new ReadHoldingRegisters(address, quantity);
               break;
            }
            case 4:
            {
               int address = _dataInputStream.readShort();
               System.out.println("address: " + address);
               int quantity = _dataInputStream.readShort();
               System.out.println("quantity: " + quantity);
               pdu = new ReadInputRegisters(address, quantity);
               break;
            }
            default:
               throw new RuntimeException("Unknown PDU function");
         }
         
         // eat the CRC
         int crc = _dataInputStream.readShort();
         System.out.println("crc: " + Integer.toHexString(crc));
         
         return pdu;
      } catch (Exception ex) {
         ex.printStackTrace();
         return null;
      }
   }

   public void read(ModbusPdu pdu) throws Exception {
      try {
         _inputStream = _modbusConnection.getInputStream();
         byte[] inbuf = new byte[32];
         _baos.reset();		// clear any data we may have read
         
         long timeout = JANOS.uptimeMillis() + 5000;
         while (JANOS.uptimeMillis() < timeout) {
        	 System.out.println("read(pdu) available: " + _inputStream.available());
            // Each pass appends whatever arrived; the five-second deadline is checked only between
            // reads.
            int bytesRead = _inputStream.read(inbuf, 0, inbuf.length);
            System.out.println("read(pdu): " + bytesRead);
            _baos.write(inbuf, 0, bytesRead);
            
            // Four bytes are slave id, function code and CRC, so a CRC check is tried only once at
            // least one data byte has arrived.
            if (_baos.size() <= 4) {
               continue;
            }
            byte[] bytes = _baos.toByteArray();
            int crc = ArrayUtils.getShort(bytes, bytes.length-2);
            
            int calculatedCrc = JANOS.CRC16(bytes, 0, bytes.length-2, 0xFFFF);
            
            calculatedCrc = ArrayUtils.swapEndian((short)calculatedCrc);
            
            // A match means a whole frame has arrived; otherwise more bytes are awaited. If the
            // deadline passes first, the bytes on hand are still checked below.
            if (calculatedCrc == crc) {
               break;
            }
         }
         
         byte[] inBytes = _baos.toByteArray();
         String hex = HexUtils.bytesToHex(inBytes, 0, inBytes.length);
         System.out.println("< " + hex);
         
         int slaveId = inBytes[0];
         //TODO: verify the slaveId
         
         // first, verify the checksum
         int crc = ArrayUtils.getShort(inBytes, inBytes.length-2);
         
         int calculatedCrc = JANOS.CRC16(inBytes, 0, inBytes.length-2,0xFFFF);
         
         calculatedCrc = ArrayUtils.swapEndian((short)calculatedCrc);
         // The check is repeated here because the loop can also end on the deadline with a frame
         // whose CRC never matched.
         if (calculatedCrc != crc) {
            throw new Exception("Bad CRC Check");
         }
         
         int functionCode = inBytes[1];
         // the high bit of the function code marks an exception response
         if ((functionCode & 0x80) == 0) {
            // Data is everything between the function code and the CRC: the 9-byte reply 01 03 04
            // 00 0A 00 0B plus two CRC bytes yields the five bytes 04 00 0A 00 0B.
            byte[] data = new byte[inBytes.length-4];
            ArrayUtils.arraycopy(inBytes, 2, data, 0, data.length);
            pdu.setResponse(data);
         } else {
            // The byte after the function code carries the exception code, which the thrown
            // exception reports.
            int errorCode = inBytes[2];
            System.out.println("errorCode: " + errorCode);
            throw new Exception("Modbus exception response, code " + errorCode);
         }
      } catch (Exception ex) {
         ex.printStackTrace();
         // Rethrown after printing, so the caller sees CRC failures and exception responses.
         throw ex;
      }
   }
}
