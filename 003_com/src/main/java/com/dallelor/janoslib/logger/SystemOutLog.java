/*
 * Logger that prints each line to standard out through a single shared instance.
 */
package com.dallelor.janoslib.logger;

public class SystemOutLog extends Logger {
    
    private static final SystemOutLog LOGGER = new SystemOutLog();
    public static SystemOutLog getLogger() {
        return LOGGER;
    }
    
    /**
     * Package-private, so other packages get the shared instance through getLogger.
     */
    SystemOutLog() {
        super.setPrintStream(System.out);
    }
    
    //-------------------------------------------------------------------------
    // Method: flush
    //-------------------------------------------------------------------------
    @Override
    protected void flush() {
    } 
}
