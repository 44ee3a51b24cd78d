// Stand-in for the maker's JANOS library: receives the I/O events an IoLogMonitor finds.
package com.dallelor.janoslib.internalio;

import com.dallelor.system.IoEvent;

public interface IoEventListener {
    void processIoEvent(Object sender, IoEvent ioEvent);
}
