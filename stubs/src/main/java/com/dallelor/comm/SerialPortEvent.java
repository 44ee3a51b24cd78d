// Stand-in for the JNIOR device's (JANOS runtime) serial port line event.
package com.dallelor.comm;

public class SerialPortEvent {
    private final int _eventType;
    private final boolean _newValue;

    public SerialPortEvent(int eventType, boolean newValue) {
        _eventType = eventType;
        _newValue = newValue;
    }

    public int getEventType() {
        return _eventType;
    }

    public boolean getNewValue() {
        return _newValue;
    }
}
