// Stand-in for the JNIOR device's (JANOS runtime) AUX serial port (RS-232/RS-485), on the path named by
// the system property jnior.aux. In RS-485 mode with the drivers on, written bytes come back on the
// input stream as their echo, as on the hardware.
package com.dallelor.comm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AUXSerialPort extends SerialPort {

    /** TEST HOOK: what happened on the AUX line, in order: "rts on", "rts off", "write <n>". */
    public static final List<String> HISTORY = Collections.synchronizedList(new ArrayList<>());

    private boolean _rs485, _drivers;

    public AUXSerialPort() {
        super("AUX", "jnior.aux");
    }

    public void setRTS(boolean on) {
        HISTORY.add(on ? "rts on" : "rts off");
    }

    public void setRS485(boolean on) {
        _rs485 = on;
    }

    public void enableDrivers(boolean on) {
        _drivers = on;
    }

    @Override
    protected void written(byte[] b, int off, int len) {
        HISTORY.add("write " + len);
        if (_rs485 && _drivers)
            received(b, off, len);
    }
}
