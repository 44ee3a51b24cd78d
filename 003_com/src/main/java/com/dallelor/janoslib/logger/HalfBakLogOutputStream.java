package com.dallelor.janoslib.logger;

import com.dallelor.janoslib.utils.FileUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;

/**
 * Once the log passes its max size, the first half, cut at a line end, moves to the .bak file, and
 * the rest stays in the log.
 */
public class HalfBakLogOutputStream extends LogOutputStream {
    
    public HalfBakLogOutputStream(LogOptions logOptions) throws FileNotFoundException 
    {
        super(logOptions);
    }

    //-----------------------------------------------------------------------------
    // Method: preWrite
    //-----------------------------------------------------------------------------
    @Override
    protected int preWrite(byte[] b, int off, int len) throws IOException 
    {
        // wait until after we write a buffer to determine if we've exceeded the max file size
        return 0;
    }
    
    //-----------------------------------------------------------------------------
    // Method: postWrite
    //-----------------------------------------------------------------------------
    @Override
    protected void postWrite(int len) throws IOException 
    {
        // Checked after the append, so the file may exceed the limit by up to one write before it
        // is halved.
        if(_logOptions.getMaxFileSize() < _file.length()) 
        {
            halfBakFile();
        }
    }
    
    //-------------------------------------------------------------------------
    // Method: halfBakFile
    //-------------------------------------------------------------------------
    private void halfBakFile() throws IOException {

        long start = System.currentTimeMillis();

        System.out.println(_file.getName() + " file size: " + _file.length());

        // With the default 65536-byte limit this is 32768. Only that much is read.
        int halfSize = _logOptions.getMaxFileSize() / 2;

        //
        // Get the first half of the file
        //

        byte[] firstHalf = FileUtils.readBytes(_logOptions.getFilePath(), 0, halfSize);

        //
        // find the last date stamp entry in the first half of the file
        //

        Date lastEntryDate = null;
        // Walks back to each newline. The line ending there must start with a date followed by a
        // comma. A line that gives no date moves the cut one line earlier. If no newline is found,
        // halfSize stays at half the max size.
        for (int i = firstHalf.length - 1; i >= 0; i--) {
            if ('\n' == firstHalf[i]) {

                // set the half size at the end of the line
                halfSize = i;

                System.out.println(_file.getName() + " half size: " + halfSize);

                int lastComma = -1;
                // Scanning backward keeps overwriting lastComma, so it ends on the first comma of
                // the line. The very first line of the buffer has no newline before it, so it can
                // never yield a date.
                for (int j = i - 1; j >= 0; j--) {

                    if (',' == firstHalf[j]) {
                        lastComma = j;
                    }
                    else if ('\n' == firstHalf[j] && -1 != lastComma) {

                        // set the starting position to just after the \n
                        j++;
                        // The date text runs from the line start up to, but not including, that
                        // first comma.
                        String dateString = new String(firstHalf, j, lastComma - j);

                        System.out.println(_file.getName() + " HALF BAK dateString: " + dateString);

                        try {

                            lastEntryDate = FileLog.LogDateFormat.parse(dateString);
                            break;
                        } catch (Exception ex) {
                            System.out.println(_file.getName() + " ERROR PARSING HALF BAK DATE");
                            lastComma = -1;
                            break;
                        }
                    }
                }//loop over line looking for previous comma and newline

                if (null != lastEntryDate)
                    break;

            }//check for \n
        }///loop through first half of file looking for \n

        //
        // Fall back to the current time if no date was found
        //

        if (null == lastEntryDate) {
            System.out.println(_file.getName() + " HALF BAK DATE NOT FOUND");
            // With no parsable date, the .bak gets the current time as its modified time.
            lastEntryDate = new Date();
        }

        //
        // Move the file to the .tmp file so we can copy the second half back in
        //
        if (!_file.renameTo(_tmpFile)) {
            // Nothing has changed yet at this point. The log stays whole, and the next write over
            // the limit tries again.
            System.out.println(_file.getName() + " HALF BAK RENAME FAILED");
            return;
        }

        //
        // Remove any existing .bak file
        //
        if (_bakFile.exists())
            _bakFile.delete();


        //
        // Write the first half of the log back in the .bak file
        //

        FileUtils.writeBytes(_bakFile.getPath(), firstHalf, 0, halfSize);
        // The .bak is stamped with the time of its last entry, not the time of trimming.
        _bakFile.setLastModified(lastEntryDate.getTime());

        //
        // Copy the second half of the file back into the main log file
        //

        FileUtils.copyfile(_tmpFile, halfSize, _file, 0);

        // Removed only after the second half has been copied back into the log file.
        _tmpFile.delete();

        long elapsed = System.currentTimeMillis() - start;
        System.out.println(String.format("took %d to create half bak file for %s", elapsed, _file.getPath()));
    }
    
    
}
