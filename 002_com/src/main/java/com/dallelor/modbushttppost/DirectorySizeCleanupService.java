/*
 * Runs a background thread that caps the total size of the files in one directory. Every 15
 * minutes it lists the directory and adds up the sizes of the regular files in the order the
 * listing returns them. Once the running total passes the cap, it deletes that file and every
 * regular file after it. Which files are removed therefore depends on the order File.list()
 * returns. The pass pauses 100 ms after each entry and logs its progress to a file under /temp.
 */
package com.dallelor.modbushttppost;

import com.dallelor.janoslib.logger.AppLog;
import com.dallelor.janoslib.logger.FileLog;
import com.dallelor.janoslib.logger.LogOptions;
import com.dallelor.janoslib.logger.Logger;
import com.dallelor.janoslib.system.Application;

import java.io.File;
import java.util.Date;

public class DirectorySizeCleanupService implements Runnable {
    private final Logger _cleanupLog = FileLog.getLog(
            new LogOptions("/temp/" + Application.getAppName() + "_cleanup.log"));

    private Thread _thd = null;
    private String _path;
    private int _maxDirectorySize;

    public DirectorySizeCleanupService(String path, int maxDirectorySizeInKb) {
        _path = path;
        // The trailing slash is needed because each file's path is built as _path + fileName.
        if (!_path.endsWith("/")) {
            _path = _path + "/";
        }

        // The cap is stored in bytes, for example 64 KB gives 65536. The product is int
        // arithmetic, so it fits only for sizes up to 2097151 KB.
        _maxDirectorySize = (maxDirectorySizeInKb * 1024) ;
    }

    public void start() {
        if (null == _thd) {
            _thd = new Thread(this);
            _thd.setName("FileCleanupService");
            _thd.start();
        }
    }

    @Override
    public void run() {
        // run() reads _thd, so it should be entered through start(), which sets that field before
        // the thread begins.
        AppLog.info(_thd.getName() + "started");
        while (true) {
            String fileName = null;

            _cleanupLog.info("check oldest file");
            long start = System.currentTimeMillis();

            File logPathDirectory = new File(_path);
            String[] fileNames = logPathDirectory.list();
            // list() returns null when the path is not a readable directory. That case is treated
            // as an empty directory and nothing is deleted.
            if (null == fileNames) {
                fileNames = new String[0];
            }
            long totalSize = 0;
            boolean deleteRemainingFiles = false;
            for(int i = 0; i < fileNames.length; i++) {
                fileName = fileNames[i];

                try {
                    File file = new File(_path + fileName);
                    if (!file.exists()) {
                        _cleanupLog.info("bad file: " + file.getPath());
                    } else {
                        // Directories are neither counted nor deleted.
                        if (file.isFile()) {
                            totalSize += file.length();

                            _cleanupLog.info(file.getPath() + " " + file.length() + " " + new Date(file.lastModified()) + ", totalSize: " + totalSize);

                            // The comparison is strict, so a total exactly at the cap keeps the
                            // file. For example, with a cap of 1048576 bytes and files of 600000,
                            // 500000 and 100000 bytes, the total reaches 1100000 at the second
                            // file. The second and third files are deleted, and the deleted sizes
                            // still count toward the total.
                            if (_maxDirectorySize < totalSize) {
                                deleteRemainingFiles = true;
                            }

                            if (deleteRemainingFiles) {
                                _cleanupLog.info("Remove old file: " + file.getPath());
                                file.delete();
                            }
                        }
                    }

                    Thread.sleep(100);
                } catch (Exception ex) {
                    _cleanupLog.error(ex);
                    _cleanupLog.error("fileNameNull: " + (null == fileName));
                    _cleanupLog.error("fileName.length: " + fileName.length());
                }
            }

            long elapsed = System.currentTimeMillis() - start;
            _cleanupLog.info("checking " + _path + " took " + elapsed);

            //run this every 15 minutes
            try {
                // 900000 ms is 15 minutes. An interruption only cuts this wait short, and the loop
                // never exits.
                Thread.sleep(900000);
            } catch (InterruptedException ex) {

            }
        }
    }
}
