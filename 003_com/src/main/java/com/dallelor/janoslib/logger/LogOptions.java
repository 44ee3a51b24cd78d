/*
 * Holds the settings for one log file: its path, a maximum size in bytes and the log type, with
 * setters that can be chained.
 */
package com.dallelor.janoslib.logger;

public class LogOptions {

    /**
     * Always starts with '/'; a null path fails in the constructor with a NullPointerException
     * from startsWith.
     */
    private final String _filePath;
    /**
     * 64 KiB, that is 65536 bytes, until setMaxFileSizeInKb changes it.
     */
    private int _maxFileSize = 1 * 64 * 1024;
    private LogTypes _logType = LogTypes.HalfBak;
    
    public LogOptions(String filePath) {
        
        // make sure this path starts with a '/'
        if (!filePath.startsWith("/"))
            filePath = "/" + filePath;
        
        _filePath = filePath;
    }
    
    //-------------------------------------------------------------------------
    // Method: getFilePath
    //-------------------------------------------------------------------------
    public String getFilePath() {
        // the name is lower-cased, the folder is kept as it is given
        int nameStart = _filePath.lastIndexOf('/') + 1;
        // E.g. "/Temp/MyApp.LOG" gives "/Temp/myapp.log"; with no subfolder, nameStart is 1, just
        // after the leading '/'.
        return _filePath.substring(0, nameStart) + _filePath.substring(nameStart).toLowerCase();
    }
    
    //-------------------------------------------------------------------------
    // Method: getMaxFileSize
    //-------------------------------------------------------------------------
    public int getMaxFileSize() {
        return _maxFileSize;
    }
    
    //-------------------------------------------------------------------------
    // Method: setMaxFileSizeInKb
    //-------------------------------------------------------------------------
    public LogOptions setMaxFileSizeInKb(int maxFileSize) {
        // Takes kilobytes and stores bytes, so 128 gives 131072; int arithmetic wraps for inputs
        // above 2097151.
        _maxFileSize = maxFileSize * 1024;
        // Returns this so that calls can be chained.
        return this;
    }

    //-------------------------------------------------------------------------
    // Method: getLogType
    //-------------------------------------------------------------------------
    public LogTypes getLogType() {
        return _logType;
    }

    //-------------------------------------------------------------------------
    // Method: setLogType
    //-------------------------------------------------------------------------
    public LogOptions setLogType(LogTypes logType) {
        _logType = logType;
        return this;
    }    
    
}
