package com.dallelor.modbushttppost;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class DirectorySizeCleanupServiceTest {
    // three 1 KB files in a folder of at most 1 KB: the files past the limit are removed
    @Test
    void filesPastTheMaximumSizeAreRemoved(@TempDir Path dir) throws Exception {
        for (String name : new String[] {"a.log", "b.log", "c.log"})
            Files.write(dir.resolve(name), new byte[1024]);
        new DirectorySizeCleanupService(dir.toString(), 1).start();
        File folder = dir.toFile();
        // The service runs on its own thread: poll up to 100 times 50 ms, 5 s in all, until a
        // single file is left.
        for (int i = 0; i < 100 && 1 < folder.list().length; i++)
            Thread.sleep(50);
        assertEquals(1, folder.list().length);
    }
}
