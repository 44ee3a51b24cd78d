/*
 * Keeps a log file under its maximum size by trimming its start before a write would push it over
 * the limit. A roll renames the log to .bak, copies it back from offset 4096 onward, starting at
 * the next full line, and then deletes .bak. The constructor recovers from a roll that stopped
 * midway and left a .bak file behind. All of this runs inside LogOutputStream.write, under the
 * lock on _file.
 */
package com.dallelor.janoslib.logger;

import com.dallelor.system.JANOS;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class RollingLogOutputStream extends LogOutputStream {

    public RollingLogOutputStream(LogOptions logOptions)throws FileNotFoundException
    {
        super(logOptions);   
 
        if(_bakFile.exists()) 
        {
            if(_file.exists()) 
            {
                // A current log file exists, so the orphaned .bak file
                // is removed.
                JANOS.syslog("removing orphaned " + _bakFile.getPath() + " file left during rolling log logic");
                _bakFile.delete();
            }
            else 
            {
                // No current log file, so the orphaned .bak file becomes
                // the log file.
                JANOS.syslog("saved orphaned " + _bakFile.getPath() + " file left during rolling log logic");
                _bakFile.renameTo(_file);
            }
        }
    }
    
    //-----------------------------------------------------------------------------
    // Method: preWrite
    // Description: Before any write, check the log file size. If the write would
    // exceed the max size, roll the file.
    //-----------------------------------------------------------------------------
    @Override
    protected int preWrite(byte[] bytes, int offset, int length) throws IOException 
    {
        // Counts the incoming bytes before writing: with a 65536-byte limit, a 65000-byte file and
        // a 600-byte write give 65600, so the file rolls first.
        if(_logOptions.getMaxFileSize() < _file.length() + length)
        {
            rollFile();
        }
        // Never consumes bytes, so the whole buffer is still appended after any roll.
        return 0;
    }
    
    //-------------------------------------------------------------------------
    // Method: rollFile
    //-------------------------------------------------------------------------
    private void rollFile() throws IOException
    {                
        long start = System.currentTimeMillis();
        
        // After the rename the log path is empty; copyfile's "rw" open creates the file again.
        _file.renameTo(_bakFile);
        // Copying starts at the first cluster boundary, so each roll drops at least 4096 bytes
        // plus the rest of the line they cut.
        copyfile(_bakFile, _clusterSize, _file, 0);
        // If the process stops before this line, the .bak file remains for the constructor to
        // recover on the next start.
        _bakFile.delete();        
        
        long elapsed = System.currentTimeMillis() - start;
        System.out.println(String.format("took %d to roll %s", elapsed, _file.getPath()));
    }
    
    //-------------------------------------------------------------------------
    // Method: copyfile
    //-------------------------------------------------------------------------    
    private void copyfile(File srcFile, int srcPos, File dstFile, int dstPos) throws IOException
    {
        RandomAccessFile in = null;
        RandomAccessFile out = null;
        
        // Same monitor as write, entered again because rollFile already runs inside it.
        synchronized(_file) 
        {
            try
            {
                boolean firstWrite = true;
                in = new RandomAccessFile(srcFile, "r");
                in.seek(srcPos);
                
                out = new RandomAccessFile(dstFile, "rw");
                out.seek(dstPos);

                // 32768-byte buffer, eight clusters.
                byte[] buf = new byte[8 * _clusterSize];
                int len;
                // read returns -1 at end of file, which ends the loop.
                while((len = in.read(buf, 0, buf.length)) > 0)
                {
                    int pos = 0;
                    
                    // In the first buffer copied from the backup, skip the
                    // partial first line so the copy starts on a full log line
                    if(firstWrite) 
                    {
                        firstWrite = false;
                        // If the first buffer holds no newline, pos stays 0 and the whole buffer
                        // is copied.
                        for(int i = 0; i < len; i++) 
                        {
                            if('\n' == buf[i]) 
                            {
                                pos = i + 1;
                                break;
                            }
                        }
                    }
                    
                    // E.g. with the first newline at index 37, the first buffer is written from
                    // byte 38 on, and every later buffer is written whole.
                    out.write(buf, pos, len - pos);
                }
                
            }
            catch(Exception ex)
            {
                // Copy errors are reported on standard error instead of being thrown; the files
                // are still closed below.
                System.err.println(
                        "Error copying file " + srcFile.getPath() + " to " + dstFile.getPath() + ": " + ex.toString());
                
            }
            finally 
            {
                if(null != in)
                    in.close();
                if(null != out)
                    out.close();
            }
        }
    }
}
