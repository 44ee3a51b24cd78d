// Stand-in for the maker's JANOS library: a thread that follows the device's I/O log (com.dallelor.system.Iolog)
// and hands each new event (mask = the channels that changed, states = the states after) to its listeners.
package com.dallelor.janoslib.internalio;

import com.dallelor.system.IoEvent;
import com.dallelor.system.Iolog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class IoLogMonitor implements Runnable {
    private static final int POLL_MILLIS = 50;
    private static final int MAX_EVENTS = 1000;

    private final IoType _ioType;
    private final Iolog _iolog = new Iolog();
    private final CopyOnWriteArrayList<IoEventListener> _listeners = new CopyOnWriteArrayList<>();
    private Thread _thread;
    // events up to this time (and the first _seenAtSince events at it) are already delivered
    private long _since;
    private int _seenAtSince;

    public IoLogMonitor(IoType ioType) {
        _ioType = ioType;
        initRefreshTimestamp();
    }

    /** Only events from now on are delivered. */
    public synchronized void initRefreshTimestamp() {
        _since = System.currentTimeMillis();
        _seenAtSince = 0;
    }

    public void addIoEventListener(IoEventListener listener) {
        _listeners.addIfAbsent(listener);
    }

    public synchronized void start() {
        if (null == _thread) {
            _thread = new Thread(this, "IoLogMonitor:" + _ioType);
            _thread.setDaemon(true);
            _thread.start();
        }
    }

    @Override
    public void run() {
        while (true) {
            for (IoEvent ioEvent : newEvents()) {
                for (IoEventListener listener : _listeners) {
                    try {
                        listener.processIoEvent(this, ioEvent);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
            try {
                Thread.sleep(POLL_MILLIS);
            } catch (InterruptedException ex) {
                return;
            }
        }
    }

    private synchronized List<IoEvent> newEvents() {
        List<IoEvent> result = new ArrayList<>();
        _iolog.refresh();
        IoEvent[] events = IoType.InternalInput == _ioType ? _iolog.getInputEvents(MAX_EVENTS) : _iolog.getOutputEvents(MAX_EVENTS);
        // the log lists the newest first: deliver the oldest first
        int seenAtSince = 0;
        for (int i = events.length - 1; i >= 0; i--) {
            IoEvent ioEvent = events[i];
            if (ioEvent.timestamp < _since) {
                continue;
            }
            if (ioEvent.timestamp == _since && seenAtSince++ < _seenAtSince) {
                continue;
            }
            if (ioEvent.timestamp > _since) {
                _since = ioEvent.timestamp;
                _seenAtSince = 0;
                seenAtSince = 1;
            }
            _seenAtSince++;
            result.add(ioEvent);
        }
        return result;
    }
}
