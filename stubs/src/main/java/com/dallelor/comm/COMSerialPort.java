// Stand-in for the JNIOR device's (JANOS runtime) COM (RS-232) serial port, on the path named by the
// system property jnior.com.
package com.dallelor.comm;

public class COMSerialPort extends SerialPort {
    public COMSerialPort() {
        super("COM", "jnior.com");
    }
}
