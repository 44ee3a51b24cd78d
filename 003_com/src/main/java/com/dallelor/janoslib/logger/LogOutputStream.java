/*
 * Base for log file streams: each array write appends straight to the log file, between a preWrite
 * hook that may consume leading bytes and a postWrite hook. The .bak and .tmp sibling paths are
 * fixed at construction for subclasses that rotate the file. Writes are serialized on the _file
 * object, so any hook work runs under that lock.
 */
package com.dallelor.janoslib.logger;

import com.dallelor.janoslib.utils.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

public abstract class LogOutputStream extends OutputStream {

    protected final LogOptions _logOptions;
    protected final File _file;
    protected final File _bakFile;
    protected final File _tmpFile;
    /**
     * RollingLogOutputStream uses this as the number of leading bytes dropped per roll and as the
     * unit of its copy buffer.
     */
    protected final int _clusterSize = 4096;
    
    public LogOutputStream(LogOptions logOptions) throws FileNotFoundException {
        _logOptions = logOptions;
        // Constructing does not open or create the file; the path comes from getFilePath, so the
        // file name is lowercased.
        _file = new File(_logOptions.getFilePath());
        _bakFile = new File(_file.getPath() + ".bak");
        _tmpFile = new File(_file.getPath() + ".tmp");    
    }
    
    //-------------------------------------------------------------------------
    // Method: write
    //-------------------------------------------------------------------------
    @Override 
    public void write(int b) throws IOException {
        // Single-byte writes are rejected, so callers must use the array form.
        throw new RuntimeException("should not call this method");
    }
    
    //-------------------------------------------------------------------------
    // Method: write
    //-------------------------------------------------------------------------
    @Override
    public void write(byte[] b, int off, int len) throws IOException
    {
        // Locks on this stream's File object, so concurrent writers to the same stream append
        // whole buffers without interleaving.
        synchronized(_file) 
        {
            // Empty writes return before either hook runs.
            if(0 == len) 
            {
                return;
            }
            
            // A return of zero or less leaves the buffer untouched; a positive n skips n bytes,
            // e.g. off 0, len 50 and n 10 append bytes 10 to 49.
            int numberOfBytesConsumedInPreWrite = preWrite(b, off, len);
            
            if(0 < numberOfBytesConsumedInPreWrite) 
            {
                off += numberOfBytesConsumedInPreWrite;
                len -= numberOfBytesConsumedInPreWrite;
            }
            
            FileUtils.appendBytes(_file.getPath(), b, off, len);
            
            // Gets the length left after any preWrite skip, and runs after the bytes are on disk.
            postWrite(len);
        }
    }
    
    //-------------------------------------------------------------------------
    // Method: preWrite
    //-------------------------------------------------------------------------
    protected abstract int preWrite(byte[] b, int off, int len) throws IOException;
    
    //-------------------------------------------------------------------------
    // Method: postWrite 
    //-------------------------------------------------------------------------    
    protected void postWrite(int len) throws IOException 
    {        
        // Hook for subclasses; nothing to do by default
    }
    
    //-------------------------------------------------------------------------
    // Method: flush
    //-------------------------------------------------------------------------        
    @Override
    public void flush()
    {
        // Don't do anything - we already wrote the data out to the
        // disk
    }
}
