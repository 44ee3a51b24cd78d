/*
 * Bridges a serial port and a single TCP connection, copying bytes in each direction. In passive
 * mode a TcpServer accepts clients, and clientConnected runs ethernetLoop on the thread that
 * delivers the event. In active mode getSocket dials Config's host when serial data arrives and
 * starts hostReader to run ethernetLoop. A daemon thread runs serialPortLoop for serial-to-network
 * traffic while the main thread sleeps. The volatile socket field is the shared state:
 * clientConnected and getSocket set it, closeSocket clears it, and ethernetLoop stops once it is
 * null.
 */
package com.lanlarex.serialtoethernet;

import com.dallelor.comm.AUXSerialPort;
import com.dallelor.comm.COMSerialPort;
import com.dallelor.comm.SerialPort;
import com.dallelor.comm.SerialPortEvent;
import com.dallelor.comm.SerialPortEventListener;
import com.dallelor.janoslib.logger.AppLog;
import com.dallelor.tcp.server.TcpServer;
import com.dallelor.tcp.server.TcpServerEvent;
import com.dallelor.tcp.server.TcpServerListener;
import com.dallelor.janoslib.system.Application;
import com.dallelor.janoslib.utils.FileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class SerialEthernetMain implements TcpServerListener, SerialPortEventListener {

    private static SerialEthernetMain INSTANCE = null;

    private SerialPort _serial;
    /**
     * spin is set only after the port is open, and ethernetLoop drops network data while it is
     * still null.
     */
    private InputStream spin;
    private OutputStream spout;
    /**
     * volatile because the serial, server and host-reader threads all read and replace it.
     */
    private volatile Socket socket;
    /**
     * Runs ethernetLoop for the current active connection; getSocket waits for it to end before
     * dialing again.
     */
    private Thread hostReader;

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        try {

            // Must run before INSTANCE.init, since Config's APPDATA_ROOT is computed from the
            // application name.
            Application.init(new AssemblyInfo());

            INSTANCE = new SerialEthernetMain();
            INSTANCE.init();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            AppLog.error("Unable to init", ex);
            // Any failure during setup ends the process with status -1.
            System.exit(-1);
        }
    }

    public void init() throws Exception {
        // Moves logs left under the previous file names to the current names before the first log
        // line is written.
        FileUtils.moveFile("tcp_to_serial.log","serialtoethernet.log");
        FileUtils.moveFile("tcp_to_serial.log.bak","serialtoethernet.log.bak");
        FileUtils.moveFile("tcp_to_serial_boot.log","serialtoethernet_boot.log");
        FileUtils.moveFile("tcp_to_serial_boot.log.bak","serialtoethernet_boot.log.bak");
        AppLog.info("Initializing...");
        Config.init();

        // Passive mode only: with no host address configured, listen on the TCP port.
        if (!Config.useActiveConnection()) {
            int port = Config.getTcpServerPort();
            TcpServer server = new TcpServer("SerialEthernetTcpServer", port);
            server.setTcpServerListener(this);
            server.start();
        }

        Thread thd;
        thd = new Thread(new Runnable() {
            public void run() {
                try {
                    serialPortLoop();
                }
                catch (Exception ex) {
                    AppLog.error("Error getting serial port", ex);
                }
            }
        });

        // Daemon, so this thread alone does not keep the JVM running; the main thread's sleep of
        // Integer.MAX_VALUE ms, about 24.8 days, holds init open instead.
        thd.setDaemon(true);
        thd.start();

        // put this thread to sleep for as long as possible
        Thread.sleep(Integer.MAX_VALUE);
    }

    private void serialPortLoop() throws Exception {

        AppLog.info("Open serial port...");
        // The name is compared without case; "rs232" arrives here already mapped to "COM" by
        // Config.
        if (Config.getSerialPortName().equalsIgnoreCase("AUX"))
            _serial = new AUXSerialPort();
        else if (Config.getSerialPortName().equalsIgnoreCase("COM"))
            _serial = new COMSerialPort();
        else {
            // Escapes serialPortLoop, is logged by the thread's Runnable, and the serial thread
            // ends.
            throw new Exception("Invalid Serial Port Name");
        }
        _serial.open();
        _serial.disableReceiveTimeout();
        _serial.addEventListener(this);

        // Assigned only after the port is open, which ethernetLoop's spin check relies on.
        spin = _serial.getInputStream();
        spout = _serial.getOutputStream();

        AppLog.info("Listen for serial data...");
        byte[] inbuf = new byte[1024];
        while(true) {
            try {
                // Up to 1024 bytes per pass; results of zero or -1 are ignored and the loop reads
                // again.
                int bytesRead = spin.read(inbuf, 0, inbuf.length);
                if (bytesRead > 0) {
                    try {
                        // In active mode this may dial the host; a null result means there is no
                        // connection, and this chunk is dropped.
                        Socket s = getSocket();

                        if (s != null) {
                            System.out.println("S > E: " + bytesRead);
                            s.getOutputStream().write(inbuf, 0, bytesRead);

                            // With MaintainConnection false, the connection is closed after each
                            // forwarded chunk, so in active mode the next chunk dials again.
                            if (!Config.shouldMaintainConnection()) {
                                System.out.println("Disconnect from " + s.getInetAddress().getHostAddress() + ":" + s.getPort());
                                closeSocket();
                            }
                        }
                    }
                    catch (IOException ex) {
                        AppLog.error("Error writing to ethernet connection", ex);
                        // Closing ends ethernetLoop and, in active mode, lets getSocket dial a new
                        // connection.
                        closeSocket();
                    }
                }
            }
            catch (IOException ex) {
                AppLog.error("Error reading from serial port", ex);
                // Read errors do not end the loop: it logs, drops the connection and keeps
                // reading.
                closeSocket();
            }
        }
    }


    private void ethernetLoop() throws Exception {
        byte[] inbuf = new byte[1024];
        // Reads the shared field on each pass, so a closeSocket from any thread ends this loop
        // after the current read.
        while (socket != null) {
            try {
                // Blocks on the current socket; if another thread closes the socket, this read
                // throws, and the catch below handles it.
                int bytesRead = socket.getInputStream().read(inbuf, 0, inbuf.length);
                // A result of -1 means the peer closed its side, which closes the socket and ends
                // the loop; a result of 0 does nothing.
                if (bytesRead > 0) {
                    // Until the serial port is open, received bytes are discarded.
                    if (spin != null) {

                        try {
                            System.out.println("E > S: " + bytesRead);


                            // When UseRTSLine is set and the port is AUX, RTS is raised for the
                            // write and lowered after the flush.
                            if (Config.useRTSLine() && _serial instanceof AUXSerialPort)
                                ((AUXSerialPort)_serial).setRTS(true);

                            spout.write(inbuf, 0, bytesRead);
                            spout.flush();

                            if (Config.useRTSLine() && _serial instanceof AUXSerialPort)
                                ((AUXSerialPort)_serial).setRTS(false);

                        }   catch (Exception ex) {
                            // A write failure drops the chunk but keeps the connection open, and
                            // the exception detail is not logged.
                            AppLog.error("error writing to serial port");
                        }
                    }
                }
                else if (bytesRead == -1)
                    closeSocket();
            }
            catch (Exception ex) {
                AppLog.error("Error reading from ethernet connection", ex);
                // All Exceptions are caught, so ordinary failures end the loop through closeSocket
                // rather than by throwing.
                closeSocket();
            }

        }
    }


    /**
     * synchronized with closeSocket, so the check, the dial and the assignment happen as one step
     * with respect to callers of these two methods.
     */
    private synchronized Socket getSocket() {
        Socket s = socket;

        // open a new socket if we don't already have one and we're
        // configured for an active connection; a thread reads what the host sends
        if (socket == null && Config.useActiveConnection() && s == null) {

            // Host from HostAddress and port from TcpPort, whose default is 9201.
            String hostAddress = Config.getHostAddress();
            int port = Config.getTcpServerPort();

            // wait(10) releases this monitor, so the old reader can still run its synchronized
            // closeSocket while this thread polls every 10 ms.
            try {
                // the last connection's reader is done with the socket field first
                while (hostReader != null && hostReader.isAlive())
                    wait(10);

                System.out.println("Connect to " + hostAddress + ":" + port);
                // Connects while the monitor is held, so closeSocket callers wait until the
                // connect finishes.
                s = new Socket(hostAddress, port);
                socket = s;

                hostReader = new Thread(new Runnable() {
                    public void run() {
                        try {
                            ethernetLoop();
                        }
                        catch (Exception ex) {
                            AppLog.error("Error reading from active host", ex);
                        }
                    }
                });
                hostReader.setDaemon(true);
                hostReader.start();
            }
            catch (IOException ex) {
                // On failure socket stays null and the caller gets null; the next serial chunk
                // tries again.
                AppLog.error("Error connecting to active host", ex);
            }
            catch (InterruptedException ex) {
                AppLog.error("Error connecting to active host", ex);
            }
        }
        socket = s;
        return socket;
    }

    private synchronized void closeSocket() {
        if (socket != null) {
            // Built before close, since the address is read from the socket.
            String hostInfo = String.format("%s:%d", socket.getInetAddress().getHostAddress(), socket.getPort());
            try {
                socket.close();
            }
            catch (IOException ex) {
                AppLog.error("Error closing connection to " + hostInfo, ex);
            }

            // Cleared even if close failed, so the next getSocket can dial again.
            socket = null;
        }
    }

    @Override
    public void clientConnected(TcpServerEvent evt) {
        // Set without the lock, and replaces whatever connection was current.
        socket = evt.getSocket();
        String hostInfo = String.format("%s:%d", socket.getInetAddress().getHostAddress(), socket.getPort());
        AppLog.info(String.format("client connected: %s", hostInfo));

        try {
            // Blocks this event thread until the socket field becomes null.
            ethernetLoop();
        }
        catch (Exception ex) {
            AppLog.warn(String.format("client disconnected: %s", hostInfo));
            closeSocket();
        }
    }

    public void serialEvent(SerialPortEvent event) {
        // Only event type 1 is handled; any other event is ignored.
        switch (event.getEventType()) {
            // CTS line change
            case 1:
                AppLog.debug("CTS is now " + event.getNewValue());
                break;
        }
    }
}
