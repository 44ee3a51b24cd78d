// Stand-in for the maker's JANOS library class com.dallelor.janoslib.system.DuplicateInstance.
package com.dallelor.janoslib.system;

import com.dallelor.janoslib.logger.AppLog;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

public class DuplicateInstance {
    private static FileLock _lock;

    // one running copy per program name: a lock on <tmpdir>/<name>.lock held while the JVM lives
    public static synchronized void exitOnDuplicateInstance() {
        if (null != _lock)
            return;
        File lockFile = new File(System.getProperty("java.io.tmpdir"), Application.getAppName() + ".lock");
        try {
            _lock = new RandomAccessFile(lockFile, "rw").getChannel().tryLock();
        } catch (Exception ex) {
            _lock = null;
        }
        if (null == _lock) {
            AppLog.fatal(Application.getAppName() + " is already running");
            System.exit(1);
        }
    }
}
