// Stand-in for the maker's JANOS library: the common part of the digital input and output log monitors.
// It follows the device's I/O log and splits each new event into the transitions of its channel (-1 = any).
package com.dallelor.janoslib.iolog;

import com.dallelor.janoslib.internalio.IoEventListener;
import com.dallelor.janoslib.internalio.IoLogMonitor;
import com.dallelor.janoslib.internalio.IoType;
import com.dallelor.system.IoEvent;

import java.util.concurrent.CopyOnWriteArrayList;

public abstract class IoChannelLogMonitor implements IoEventListener {
    private final int _channel;
    private final IoLogMonitor _monitor;
    private final CopyOnWriteArrayList<IoChannelLogListener> _listeners = new CopyOnWriteArrayList<>();

    protected IoChannelLogMonitor(IoType ioType, int channel) {
        _channel = channel;
        _monitor = new IoLogMonitor(ioType);
        _monitor.addIoEventListener(this);
    }

    public void initRefreshTimestamp() {
        _monitor.initRefreshTimestamp();
    }

    public void addIoChannelLogEventListener(IoChannelLogListener listener) {
        _listeners.addIfAbsent(listener);
        _monitor.start();
    }

    public void removeIoChannelLogEventListener(IoChannelLogListener listener) {
        _listeners.remove(listener);
    }

    @Override
    public void processIoEvent(Object sender, IoEvent ioEvent) {
        for (int i = 0; i < 32; i++) {
            if (0 != ((ioEvent.mask >> i) & 1) && (-1 == _channel || i + 1 == _channel)) {
                IoChannelEvent channelEvent = new IoChannelEvent(i + 1, 0 != ((ioEvent.states >> i) & 1), ioEvent.timestamp);
                for (IoChannelLogListener listener : _listeners) {
                    listener.onIoChannelEvent(channelEvent);
                }
            }
        }
    }
}
