/*
 * Writes timestamped lines to a file through a buffered print stream, with one logger per file
 * path. getLog creates and caches a FileLog keyed by the options' file path. The constructor picks
 * a rolling or half-backup output stream by log type and adds the log to a list that
 * FileLogService polls. println sets a flush deadline one second ahead only when none is pending.
 * flush resets that deadline to Long.MAX_VALUE, the "nothing pending" mark, and flushes the
 * stream.
 */
package com.dallelor.janoslib.logger;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public class FileLog extends Logger {

    /**
     * How long a line may wait in the buffer before the FileLogService writes it out.
     */
    private static final long FLUSH_DELAY = 1000;

    /**
     * Lookups and inserts happen under this table's own lock in getLog, so repeated calls for one
     * path share a stream.
     */
    private static final Hashtable<String, Logger> LOGS_BY_PATH = new Hashtable<String, Logger>();
    /**
     * Entries are never removed, so the flush service keeps polling every log ever created.
     */
    private static final Vector<FileLog> LOGS = new Vector<FileLog>();

    //-------------------------------------------------------------------------
    // Class: LogDateFormat
    // The date that starts every line: "DATE, text"
    //-------------------------------------------------------------------------
    public static class LogDateFormat {
        /**
         * SimpleDateFormat is not thread-safe, so format and parse synchronize on the class.
         */
        private static final SimpleDateFormat FORMAT = new SimpleDateFormat("MM/dd/yy HH:mm:ss.SSS");

        public static synchronized String format(Date date) {
            return FORMAT.format(date);
        }

        public static synchronized Date parse(String dateString) throws ParseException {
            return FORMAT.parse(dateString);
        }
    }

    protected FileLog(LogOptions logOptions) {
        OutputStream logStream;
        try {
            if (LogTypes.Rolling == logOptions.getLogType()) {
                logStream = new RollingLogOutputStream(logOptions);
            } else {
                logStream = new HalfBakLogOutputStream(logOptions);
            }
        } catch (FileNotFoundException ex) {
            throw new IllegalStateException(ex);
        }
        setPrintStream(new PrintStream(new BufferedLineOutputStream(logStream)));
        LOGS.addElement(this);
    }

    //-------------------------------------------------------------------------
    // Method: getLog
    // One logger per file; the options' log type picks half-backup or rolling
    //-------------------------------------------------------------------------
    public static Logger getLog(LogOptions logOptions) {
        synchronized (LOGS_BY_PATH) {
            Logger log = LOGS_BY_PATH.get(logOptions.getFilePath());
            // The check and the insert happen under one lock, so two threads asking for the same
            // path get the same logger.
            if (null == log) {
                log = new FileLog(logOptions);
                LOGS_BY_PATH.put(logOptions.getFilePath(), log);
            }
            return log;
        }
    }

    //-------------------------------------------------------------------------
    // Method: getHalfBackupLog
    //-------------------------------------------------------------------------
    public static Logger getHalfBackupLog(LogOptions logOptions) {
        // An existing log for that path is returned as is, whatever type it was created with.
        return getLog(logOptions.setLogType(LogTypes.HalfBak));
    }

    //-------------------------------------------------------------------------
    // Method: getLogs
    //-------------------------------------------------------------------------
    static FileLog[] getLogs() {
        // The copy lets the flush service iterate without holding the vector's lock.
        return LOGS.toArray(new FileLog[0]);
    }

    //-------------------------------------------------------------------------
    // Method: println
    //-------------------------------------------------------------------------
    @Override
    protected synchronized void println(String s) {
        _printStream.println(LogDateFormat.format(new Date()) + ", " + s);
        // Only the first line after a flush sets the deadline. A line at t=5000 gives 6000, and a
        // line at 5500 leaves it at 6000, so steady logging cannot postpone the write.
        if (Long.MAX_VALUE == _nextFlushTime) {
            _nextFlushTime = System.currentTimeMillis() + FLUSH_DELAY;
        }
    }

    //-------------------------------------------------------------------------
    // Method: flush
    //-------------------------------------------------------------------------
    @Override
    protected synchronized void flush() {
        _nextFlushTime = Long.MAX_VALUE;
        _printStream.flush();
    }
}
