/*
 * Tests FileLog's size limit. A log that passes its limit in KB moves its first half into a .bak
 * file named after it. With the Rolling type it drops its oldest lines instead. Even when the
 * rename fails, every line is still kept exactly once. A further test checks that a log in a
 * folder named with capitals is written there. Each test writes equal-length lines and flushes
 * after each one, so every size check sees the file as written so far.
 */
package com.dallelor.janoslib.logger;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileLogTest {
    @TempDir Path dir;

    static String line(int i) {
        // Zero padding gives every line the same length, so no line's text can occur inside
        // another's and contains() finds only that line.
        return String.format("line %03d ..................................................", i);
    }

    @Test
    void aLogPastItsSizeSplitsItsFirstHalfIntoBak() throws Exception {
        File file = new File(dir + "/half.log"), bak = new File(dir + "/half.log.bak");
        Logger log = FileLog.getLog(new LogOptions(file.getPath()).setMaxFileSizeInKb(1));
        int n = 0;
        // The loop ends at the first split; n then counts the lines written, the last being line(n
        // - 1).
        while (!bak.exists()) {
            log.info(line(n++));
            log.flush();
        }
        String backup = Files.readString(bak.toPath()), kept = Files.readString(file.toPath());
        // With a 1 KB limit, the .bak holds at most half of it (512) and the kept file stays under
        // the limit.
        assertTrue(backup.length() <= 512 && kept.length() < 1024);
        assertTrue(backup.contains(line(0)) && kept.contains(line(n - 1)));
        for (int i = 0; i < n; i++)  // every line kept once, in one of the two files
            assertTrue(backup.contains(line(i)) ^ kept.contains(line(i)));
        // the .bak file is dated by its last line
        String last = backup.substring(backup.lastIndexOf('\n') + 1);
        // last is the text after the final newline. Its date is the field before the first comma,
        // parsed with LogDateFormat, and the .bak's modified time must equal that parsed time
        // exactly.
        assertEquals(FileLog.LogDateFormat.parse(last.substring(0, last.indexOf(','))).getTime(), bak.lastModified());
    }

    @Test
    void aSplitThatCannotRenameTheLogKeepsEveryLineOnce() throws Exception {
        File file = new File(dir + "/stuck.log"), bak = new File(dir + "/stuck.log.bak");
        // mkdir returns true only when it creates the folder, so this also confirms the folder was
        // not already there.
        assertTrue(new File(dir + "/stuck.log.tmp").mkdir()); // the log cannot be renamed onto a folder
        Logger log = FileLog.getLog(new LogOptions(file.getPath()).setMaxFileSizeInKb(1));
        for (int i = 0; i < 40; i++) {
            log.info(line(i));
            log.flush();
        }
        // If the split gave up before making a .bak, that part counts as empty.
        String both = (bak.exists() ? Files.readString(bak.toPath()) : "") + Files.readString(file.toPath());
        for (int i = 0; i < 40; i++)  // once, in one of the two files
            assertEquals(line(i).length(), both.length() - both.replace(line(i), "").length());
    }

    @Test
    void aLogInAFolderNamedWithCapitalsIsWrittenThere() throws Exception {
        // The Logs folder is not created by the test itself.
        File file = new File(dir + "/Logs/app.log");
        Logger log = FileLog.getLog(new LogOptions(file.getPath()));
        log.info(line(0));
        log.flush();
        assertTrue(Files.readString(file.toPath()).contains(line(0)));
    }

    @Test
    void aRollingLogDropsItsOldestLines() throws Exception {
        File file = new File(dir + "/roll.log");
        // 250 lines of about sixty characters each overflow an 8 KB limit several times.
        Logger log = FileLog.getLog(new LogOptions(file.getPath()).setMaxFileSizeInKb(8).setLogType(LogTypes.Rolling));
        for (int i = 0; i < 250; i++) {
            log.info(line(i));
            log.flush();
        }
        String kept = Files.readString(file.toPath());
        // The newest line must be last, followed by its newline.
        assertTrue(kept.length() <= 8192 && kept.endsWith(line(249) + "\n"));
        assertFalse(kept.contains(line(0)));
        // parse throws, failing the test, unless the file starts with the date of a whole line.
        FileLog.LogDateFormat.parse(kept.substring(0, kept.indexOf(','))); // starts on a whole line
        assertFalse(new File(dir + "/roll.log.bak").exists());
    }
}
