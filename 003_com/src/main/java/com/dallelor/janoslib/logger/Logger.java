/*
 * Base logger that turns level calls into prefixed lines on a PrintStream: no prefix for info, "##
 * " for vital, "?? " for debug, " * " for warn, "** " for error and "*** " for fatal. Subclasses
 * supply the stream through setPrintStream and implement flush. Error calls that carry a Throwable
 * are also passed to AppLog, which writes its own copy with the stack trace and may forward it to
 * syslog. The static block starts FileLogService once, when the class is initialized.
 */
package com.dallelor.janoslib.logger;

import java.io.PrintStream;

public abstract class Logger {

    /**
     * Starts at Long.MAX_VALUE, the latest possible time.
     */
    protected long _nextFlushTime = Long.MAX_VALUE;
    public long getNextFlushTime() { return _nextFlushTime; }

    protected boolean _finalized = false;
    
    /**
     * Must be set before any level method runs, because println and print use it without a null
     * check.
     */
    protected PrintStream _printStream;
    protected void setPrintStream(PrintStream printStream) {
        _printStream = printStream;
    }
    public PrintStream getPrintStream() {
        return _printStream;
    }

    static {
        // Runs once, when Logger is first initialized, including through a subclass such as
        // SystemOutLog.
        FileLogService.start();
    }

    //-------------------------------------------------------------------------
    // Method: getLogger
    //-------------------------------------------------------------------------
    public static Logger getLogger(String fileName) {
        // The name goes through LogOptions, so it gains a leading '/' and gets the default 64 KiB
        // size and HalfBak type.
        return FileLog.getLog(new LogOptions(fileName));
    }
    
    //-------------------------------------------------------------------------
    // Method: vital
    //-------------------------------------------------------------------------
    public void vital(String vitalString) {
        println(String.format("## %s", vitalString));
    }
    
    //-------------------------------------------------------------------------
    // Method: info
    //-------------------------------------------------------------------------
    public void info(String infoString) {
        println(infoString);
    }
    
    //-------------------------------------------------------------------------
    // Method: debug
    //-------------------------------------------------------------------------
    public void debug(String debugString) {
        println(String.format("?? %s", debugString));
    }
    
    //-------------------------------------------------------------------------
    // Method: warn
    //-------------------------------------------------------------------------
    public void warn(String warningString) {
        println(String.format(" * %s", warningString));
    }
    
    //-------------------------------------------------------------------------
    // Method: error
    //-------------------------------------------------------------------------
    public void error(String errorString, Throwable ex)
    {   
        if(null != ex)
        {
            // AppLog writes the description, the stack trace and the syslog copy; AppLog.error
            // only calls the single-argument Logger.error, so this does not recurse.
            AppLog.error(errorString, ex);
            
            String exceptionMessage = ex.getMessage();
            // Exceptions with no message fall back to the class name, e.g. "** read failed:
            // java.lang.NullPointerException".
            if(null == exceptionMessage) {
                exceptionMessage = ex.getClass().getName();
            }            
            println(String.format("** %s: %s", errorString, exceptionMessage));
        }
        else
        {
            // A null exception falls back to the plain "** text" form.
            error(errorString);
        }
    }
    
    //-------------------------------------------------------------------------
    // Method: error
    //------------------------------------------------------------------------- 
    public void error(String errorString)
    {
        println(String.format("** %s", errorString));
    }
    
    //-------------------------------------------------------------------------
    // Method: error
    //-------------------------------------------------------------------------
    public void error(Throwable ex) 
    {
        // getMessage may be null, in which case the line reads "** null".
        println(String.format("** %s", ex.getMessage()));
        // AppLog.error(Throwable) logs through _log.error(String) and never calls back into this
        // overload.
        AppLog.error(ex);
    }
    
    //-------------------------------------------------------------------------
    // Method: fatal
    //-------------------------------------------------------------------------
    public void fatal(String fatalString) 
    {
        println(String.format("*** %s", fatalString));
    }
    
    //-------------------------------------------------------------------------
    // Method: printf
    //-------------------------------------------------------------------------
    public void printf(String format, Object... args) 
    {
        println(String.format(format, args));
    }
    
    //-------------------------------------------------------------------------
    // Method: println
    //-------------------------------------------------------------------------    
    protected void println(String s) { _printStream.println(s);}
    
    //-------------------------------------------------------------------------
    // Method: print
    //-------------------------------------------------------------------------
    protected void print(String s) { _printStream.print(s); }
    
    //-------------------------------------------------------------------------
    // Method: flush
    //-------------------------------------------------------------------------
    protected abstract void flush();
}
