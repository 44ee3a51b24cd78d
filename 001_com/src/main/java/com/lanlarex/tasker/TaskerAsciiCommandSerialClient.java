/*
 * Reads the serial port choice from Config. For 'aux', or 'com'/'rs232' in any case, it opens that
 * port, applies four integer settings and starts a TaskerAsciiCommandClient on the port's streams.
 * Any other name leaves serialPort null, and no client is started.
 */
package com.lanlarex.tasker;

import com.dallelor.comm.AUXSerialPort;
import com.dallelor.comm.COMSerialPort;
import com.dallelor.comm.SerialPort;
import com.dallelor.janoslib.logger.AppLog;

import java.io.InputStream;
import java.io.OutputStream;

public class TaskerAsciiCommandSerialClient
{
   public static void init()
   {
      String serialPortName = Config.getAsciiCommandSerialPort();
      System.out.println("serial port name: " + serialPortName);

      SerialPort serialPort = null;
      if ("aux".equalsIgnoreCase(serialPortName))
      {
         serialPort = new AUXSerialPort();
      }
      else if ("com".equalsIgnoreCase(serialPortName) || "rs232".equalsIgnoreCase(serialPortName))
      {
         serialPort = new COMSerialPort();
      }

      System.out.println("serial port: " + serialPort);

      if (null != serialPort)
      {
         try
         {
            serialPort.open();
         }
         catch(Exception ex)
         {
            AppLog.error("error opening serial port: " + serialPortName, ex);
            // A port that fails to open stops init() here, so no client is started.
            return;
         }

         String[] serialPortSettings = Config.getAsciiCommandSerialPortSettings();
         try
         {
            // Exactly four values are required, each parsed with Integer.parseInt in order. A
            // wrong count or a non-number is only logged, and the client below still starts on the
            // port's current settings.
            if (4 != serialPortSettings.length) throw new RuntimeException("incorrect number of serial port parameters");

            serialPort.setSerialPortParams(Integer.parseInt(serialPortSettings[0]),
                                           Integer.parseInt(serialPortSettings[1]),
                                           Integer.parseInt(serialPortSettings[2]),
                                           Integer.parseInt(serialPortSettings[3]));
         }
         catch(Exception ex)
         {
            AppLog.error("error setting serial params: " + serialPortSettings, ex);
         }

         try
         {
            AppLog.info("init snap ascii serial client on " + serialPortName + " port");
            final InputStream inputStream = serialPort.getInputStream();
            final OutputStream outputStream = serialPort.getOutputStream();

            // The port name doubles as the client info shown in the client's log lines.
            final TaskerAsciiCommandClient asciiCommandClient = new TaskerAsciiCommandClient(serialPortName, inputStream, outputStream);
            asciiCommandClient.start();
         }
         catch(Exception ex)
         {
            AppLog.error("error starting serial port ascii command client: " + serialPortName, ex);
         }
      }
   }
}
