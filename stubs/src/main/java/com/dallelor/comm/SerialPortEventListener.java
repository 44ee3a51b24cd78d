// Stand-in for the JNIOR device's (JANOS runtime) serial port event listener.
package com.dallelor.comm;

public interface SerialPortEventListener {
    void serialEvent(SerialPortEvent event);
}
