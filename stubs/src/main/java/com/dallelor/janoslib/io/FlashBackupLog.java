// Stand-in for the maker's JANOS library class com.dallelor.janoslib.io.FlashBackupLog.
package com.dallelor.janoslib.io;

import com.dallelor.janoslib.logger.FileLog;
import com.dallelor.janoslib.logger.LogOptions;

// a file log that splits into a .bak half once past its size (64 KB unless given)
public class FlashBackupLog extends FileLog {

    public FlashBackupLog(String file) {
        super(new LogOptions(file));
    }

    public FlashBackupLog(String file, int maxBytes) {
        super(new LogOptions(file).setMaxFileSizeInKb(maxBytes / 1024));
    }
}
