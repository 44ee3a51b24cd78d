/*
 * Runs one daemon thread that wakes every 250 ms and flushes each FileLog whose deadline has
 * passed. A shutdown hook flushes every log at exit.
 */
package com.dallelor.janoslib.logger;

public class FileLogService {

    private static Thread _thread = null;

    //-------------------------------------------------------------------------
    // Method: start
    // A daemon thread writes out each file log whose flush time has passed;
    // what is left is written out when the program ends.
    //-------------------------------------------------------------------------
    public static synchronized void start() {
        // Repeated calls do nothing, and synchronized keeps two callers from starting two threads.
        if (null != _thread) {
            return;
        }

        _thread = new Thread(new Runnable() {
            public void run() {
                while (true) {
                    try {
                        Thread.sleep(250);
                    } catch (InterruptedException ex) {
                        return;
                    }
                    flushLogs(System.currentTimeMillis());
                }
            }
        }, "FileLogService");
        // As a daemon, the thread does not keep the JVM alive; the shutdown hook handles lines
        // still buffered.
        _thread.setDaemon(true);
        _thread.start();

        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            public void run() {
                // Long.MAX_VALUE makes every deadline count as passed, even the Long.MAX_VALUE
                // "none pending" mark, so every log flushes.
                flushLogs(Long.MAX_VALUE);
            }
        }));
    }

    //-------------------------------------------------------------------------
    // Method: flushLogs
    //-------------------------------------------------------------------------
    private static void flushLogs(long now) {
        FileLog[] logs = FileLog.getLogs();
        for (int i = 0; i < logs.length; i++) {
            // With the 250 ms tick, a line waits roughly 1000 to 1250 ms before it is written.
            if (logs[i].getNextFlushTime() <= now) {
                logs[i].flush();
            }
        }
    }
}
