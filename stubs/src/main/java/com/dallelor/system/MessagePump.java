// Stand-in for the JNIOR device's (JANOS runtime) message pump, in-process: a posted message is copied
// to every open pump of the JVM, and a pump never receives again a message it already had, so a pump
// that re-posts what it got passes it on to the pumps that have not seen it.
package com.dallelor.system;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

public class MessagePump {

    private static final List<MessagePump> OPEN_PUMPS = new CopyOnWriteArrayList<>();
    private static final AtomicLong NEXT_ID = new AtomicLong();

    private final LinkedBlockingQueue<SystemMsg> _queue = new LinkedBlockingQueue<>();
    private final Set<Long> _had = ConcurrentHashMap.newKeySet();

    public MessagePump() {
    }

    public void open() {
        if (!OPEN_PUMPS.contains(this))
            OPEN_PUMPS.add(this);
    }

    public void close() {
        OPEN_PUMPS.remove(this);
    }

    /** Waits for the next message; null if the waiting thread is interrupted. */
    public SystemMsg getMessage() {
        try {
            return _queue.take();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    public void postMessage(SystemMsg message) {
        long id = message.id != 0 ? message.id : NEXT_ID.incrementAndGet();
        for (MessagePump pump : OPEN_PUMPS) {
            if (pump._had.add(id)) {
                SystemMsg copy = new SystemMsg();
                copy.type = message.type;
                copy.msg = message.msg == null ? null : message.msg.clone();
                copy.id = id;
                pump._queue.add(copy);
            }
        }
    }
}
