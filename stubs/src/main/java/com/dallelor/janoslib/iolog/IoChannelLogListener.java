// Stand-in for the maker's JANOS library: receives the channel transitions an I/O log monitor finds.
package com.dallelor.janoslib.iolog;

public interface IoChannelLogListener {
    void onIoChannelEvent(IoChannelEvent ioEvent);
}
