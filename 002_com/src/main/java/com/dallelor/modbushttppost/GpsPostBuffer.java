/*
 * Keeps a first-in, first-out buffer of post strings in memory, capped at 100 entries, and mirrors
 * it to a file on flash so buffered posts survive a restart. Every enqueue and dequeue changes the
 * queue and then rewrites the whole file while holding the queue's lock, so the file always
 * matches the queue after each change. The static initializer creates the flash directory if
 * needed and reloads each non-empty CRLF-separated line of an existing file into the queue. peek
 * returns the oldest entry without removing it, and dequeue removes that same entry.
 */
package com.dallelor.modbushttppost;

import com.dallelor.janoslib.collections.Queue;
import com.dallelor.janoslib.logger.AppLog;
import com.dallelor.janoslib.logger.FileLog;
import com.dallelor.janoslib.logger.LogOptions;
import com.dallelor.janoslib.logger.Logger;
import com.dallelor.janoslib.system.Application;
import com.dallelor.janoslib.utils.FileUtils;
import com.dallelor.janoslib.utils.StringUtils;

import java.io.File;
import java.io.IOException;

public class GpsPostBuffer {

    /**
     * Separate log in /temp, named after the application, that records every entry as it is added
     * or removed.
     */
    private static final Logger POST_BUFFER_LOG
            = FileLog.getLog(new LogOptions("/temp/" + Application.getAppName() + "_gpsbuffer.log"));

    /**
     * Backing file. Each queued string is stored as one CRLF-terminated line.
     */
    private static final File GpsBufferFile = new File("/flash/h2/gps-buffer.dat");

    private static final int BUFFER_SIZE_LIMIT = 100;
    /**
     * Shared by all methods and the static initializer. Changes and file dumps lock on it.
     */
    private static final Queue _queue = new Queue();

    public static void enqueue(String postData) {
        try {
            GpsPostBuffer.POST_BUFFER_LOG.info("enqueue: " + postData);
            synchronized (_queue) {
                _queue.enqueue(postData);
                // Once the queue passes the cap, the oldest entry is dropped. For example, with
                // 100 entries queued, a new one makes 101 and the head is dequeued, leaving 100.
                if (GpsPostBuffer.BUFFER_SIZE_LIMIT < _queue.size()) {
                    _queue.dequeue();
                }
                // Called inside the lock so no other thread can change the queue while it is
                // serialized.
                GpsPostBuffer.dumpToFile();
            }
        } catch (Exception ex) {
            AppLog.error("unable to buffer modbus post: " + postData, ex);
        }
    }

    public static boolean isBufferedData() {
        return 0 < _queue.size();
    }

    /**
     * Returns null if reading the head throws, and callers get null in that case.
     */
    public static String peek() {
        String s = null;

        try {
            synchronized (_queue) {
                s = (String) _queue.peek();
            }
        } catch (Exception ex) {
            AppLog.error("unable to get queued data", ex);
        }
        return s;
    }

    public static void dequeue() {
        try {
            synchronized (_queue) {
                // peek takes the same lock again, which is allowed because Java monitors are
                // reentrant for the thread that holds them.
                GpsPostBuffer.POST_BUFFER_LOG.info("dequeue: " + peek());
                _queue.dequeue();
                GpsPostBuffer.dumpToFile();
            }

        } catch (Exception ex) {
            AppLog.error("unable to dequeue data", ex);
        }

    }

    /**
     * Callers must hold the queue lock. The file is replaced with every current entry, oldest
     * first, each followed by CRLF.
     */
    private static void dumpToFile() {
        try {
            long start = System.currentTimeMillis();

            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < _queue.size(); i++) {
                String data = (String) _queue.elementAt(i);
                sb.append(data);
                sb.append("\r\n");
            }
            FileUtils.writeAllBytes(GpsPostBuffer.GpsBufferFile.getPath(), sb.toString().getBytes());

            long elapsed = System.currentTimeMillis() - start;
            // The elapsed time is logged in seconds. For example, 250 ms appears as 0.25.
            GpsPostBuffer.POST_BUFFER_LOG.info("took " + (elapsed / 1000.0) + " to dump buffer to file");

        } catch (IOException ex) {
            AppLog.error("unable to dump queue to file", ex);
        }
    }

    static {

        // The directory must exist before dumpToFile can write the buffer file into it.
        File h2Directory = new File("/flash/h2");
        if (!h2Directory.exists()) {
            AppLog.info("create flash/h2 directory");
            h2Directory.mkdir();
        }

        if (GpsBufferFile.exists()) {
            try {
                byte[] fileBytes = FileUtils.readAllBytes(GpsBufferFile.getPath());
                String fileData = new String(fileBytes);

                String[] lines = StringUtils.split(fileData, "\r\n");
                for (int lineIndex = 0; lineIndex < lines.length; lineIndex++) {
                    String line = lines[lineIndex];

                    // Skips the empty strings the split can yield, such as after a trailing CRLF,
                    // so blank entries are never re-queued.
                    if (!"".equals(line)) {
                        POST_BUFFER_LOG.info("enqueue: " + line);
                        synchronized (_queue) {
                            _queue.enqueue(line);
                        }
                    }
                }
            } catch (Exception ex) {
                AppLog.error("unable to read buffered data file", ex);
            }
        }
    }
}
