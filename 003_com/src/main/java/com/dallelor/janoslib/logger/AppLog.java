/*
 * Static logging front end: each call writes a prefixed line to the current Logger and, for most
 * levels, also forwards the message to the JANOS syslog. Until setName runs, both _log and
 * _debugLog point at the shared SystemOutLog, so lines go to standard out; setName replaces them
 * with file logs. Syslog forwarding goes through sendToSyslogServer, which checks a flag computed
 * once at class load, except for fatal, which calls JANOS.syslog directly. The error overloads
 * that take a Throwable also print the stack trace text to standard error and standard out.
 */
package com.dallelor.janoslib.logger;

import com.dallelor.janoslib.system.ExceptionHandler;
import com.dallelor.janoslib.system.MinimumVersion;
import com.dallelor.janoslib.text.QuickDateFormat;
import com.dallelor.system.JANOS;

public class AppLog {

    /**
     * Sending to the syslog server requires SysLog 1.3-b10 or later.
     */
    private static final boolean REQUIRED_OS_VERSION = MinimumVersion.atLeast("SysLog", "1.3-b10");

    private static QuickDateFormat _dateFormat = new QuickDateFormat("MM/dd/yy HH:mm:ss zzz");
    
    /**
     * Both start as the same SystemOutLog singleton, and referencing it runs Logger's static
     * block, which starts FileLogService.
     */
    private static Logger _log = SystemOutLog.getLogger();
    private static Logger _debugLog = SystemOutLog.getLogger();

    /**
     * Cleared after the first missing-version notice, so that notice appears only once per run.
     */
    private static boolean _warnSysLog = true;

    //-------------------------------------------------------------------------
    // Method: setName
    //-------------------------------------------------------------------------
    public static void setName(String name) {
        // LogOptions adds a leading '/', so the name "app" gives "/app.log" for the main log and
        // "/temp/app_debug.log" for debug lines; getFilePath lowercases the file name part.
        _log = FileLog.getHalfBackupLog(new LogOptions(name+ ".log"));
        _debugLog = FileLog.getHalfBackupLog(new LogOptions("/temp/" + name + "_debug.log"));
    }

    //-------------------------------------------------------------------------
    // Method: getLog
    //-------------------------------------------------------------------------
    public Logger getLog() {
        // Needs an AppLog instance even though it returns the shared static logger.
        return _log;
    }
    
    //-------------------------------------------------------------------------
    // Method: fatal
    //-------------------------------------------------------------------------
    public static void fatal(String line) {
        if (null != _log) 
            _log.fatal(line);

        StringBuilder sb = new StringBuilder();
        sb.append(QuickDateFormat.getDefault().format());
        sb.append(", *** ");
        sb.append(line);
        
        // Fatal lines always reach standard error with a date prefix, e.g. "<date>, *** disk
        // full".
        System.err.println(sb.toString());
        // Calls JANOS.syslog directly rather than through sendToSyslogServer, so fatal lines skip
        // the version check and pass the 2, 1 arguments instead of the level, 2 pair used
        // elsewhere.
        JANOS.syslog("*** " + line, 2, 1);
    }
    
    //-------------------------------------------------------------------------
    // Method: warn
    //-------------------------------------------------------------------------
    public static void warn(String line) {
        if (null != _log) 
            _log.warn(line);
        
        // The syslog copy carries the same " * " prefix that the Logger adds, and is sent with
        // level 4.
        sendToSyslogServer(" * " + line, 4);
    }
    
    //-------------------------------------------------------------------------
    // Method: warn
    //-------------------------------------------------------------------------
    public static void warn(Throwable ex) {
        // Only ex.toString() is logged, which is the class name plus any message, with no stack
        // trace.
        warn(ex.toString());
    }
    
    //-------------------------------------------------------------------------
    // Method: error
    //-------------------------------------------------------------------------
    public static void error(String error) {
        // _log is used without a null check here; it is set at class load and by setName.
        _log.error(error);

        sendToSyslogServer(error, 3);
    }
    
    //-------------------------------------------------------------------------
    // Method: error
    //-------------------------------------------------------------------------
    public static void error(Throwable ex) {
        
        // The trace goes to standard error first, and only the message is then passed to _log.
        ex.printStackTrace();
        ExceptionHandler.getStackTrace(ex);
        // Uses the String overload of Logger.error; Logger.error(Throwable) calls back into this
        // method, so switching to that overload would recurse without end.
        _log.error(ex.getMessage());

        StringBuilder sb = new StringBuilder();
        sb.append(QuickDateFormat.getDefault().format());
        sb.append(", ** ");
        sb.append(ex.toString());
        sb.append(": ");
        sb.append(ExceptionHandler.getStackTrace(ex));
        
        // The same dated text, including the full stack trace, goes to both standard error and
        // standard out.
        System.err.println(sb.toString());
        System.out.println(sb.toString());

        // Only the exception's toString reaches syslog; the stack trace stays local.
        String syslogMessage = String.format("** %s", ex.toString());
        sendToSyslogServer(syslogMessage, 3);
    }
    
    //-------------------------------------------------------------------------
    // Method: error
    //-------------------------------------------------------------------------
    public static void error(String description, Throwable ex) {
        
        ExceptionHandler.getStackTrace(ex);
        // Only the description goes to _log; Logger.error(String, Throwable) calls this method, so
        // this call must stay the single-argument overload to avoid recursion.
        _log.error(description);

        StringBuilder sb = new StringBuilder();
        sb.append(QuickDateFormat.getDefault().format());
        sb.append(", ");
        sb.append(ex.toString());
        sb.append(": ");
        sb.append(ExceptionHandler.getStackTrace(ex));
        
        System.err.println(sb.toString());
        System.out.println(sb.toString());

        // E.g. the description "open failed" with an IOException whose message is "timeout" gives
        // "** open failed: java.io.IOException: timeout".
        String syslogMessage = String.format("** %s: %s", description, ex.toString());
        sendToSyslogServer(syslogMessage, 3);
    }

    //-------------------------------------------------------------------------
    // Method: sendToSyslogServer
    //-------------------------------------------------------------------------
    private static void sendToSyslogServer(String message, int level) {
        // REQUIRED_OS_VERSION is evaluated once, when AppLog is loaded.
        if (REQUIRED_OS_VERSION) {
            JANOS.syslog(message, level, 2);
        }
        else if (_warnSysLog) {
            // Goes straight to _log.info and not AppLog.info, so it cannot loop back into this
            // method.
            _log.info("!! Sending to the syslog server requires v1.3 or later");
            _warnSysLog = false;
        }
    }
    
    //-------------------------------------------------------------------------
    // Method: debug
    //-------------------------------------------------------------------------
    public static void debug(String line) {
        // Debug lines go to the separate _debugLog, which after setName is a different file from
        // the main log.
        if (null != _debugLog)
            _debugLog.debug(line);

        // Debug syslog copies use level 6, the same level as info and vital.
        sendToSyslogServer("?? " + line, 6);
    }
    
    //-------------------------------------------------------------------------
    // Method: info
    //-------------------------------------------------------------------------
    public static void info(String line) {
        if (null != _log)
            _log.info(line);
        
        sendToSyslogServer(line, 6);
    }

    //-------------------------------------------------------------------------
    // Method: vital
    //-------------------------------------------------------------------------
    public static void vital(String line) {
        if (null != _log)
            _log.vital(line);

        sendToSyslogServer("## " + line, 6);
    }

    //-------------------------------------------------------------------------
    // Method: printf
    //-------------------------------------------------------------------------
    public static void printf(String format, Object... args) {
        // Formats with String.format rules and then logs the result as info, e.g. printf("%d
        // bytes", 5) logs "5 bytes".
        String line = String.format(format, args);
        info(line);
    }
}
