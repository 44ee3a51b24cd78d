// Stand-in for the JNIOR device's (JANOS runtime) serial port line event.
package com.dallelor.comm;

public class SerialPortEvent {
    private int _eventType;
    private boolean _newValue;

    public int getEventType() {
        return _eventType;
    }

    public boolean getNewValue() {
        return _newValue;
    }
}
