// Stand-in for the maker's JANOS library class com.dallelor.janoslib.utils.FileUtils.
package com.dallelor.janoslib.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileUtils {

    // renames a file; nothing happens when it does not exist. Relative names are at the root, the device's working folder
    public static void moveFile(String from, String to) {
        try {
            File source = new File("/", from);
            if (source.exists())
                Files.move(source.toPath(), new File("/", to).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ex) {
            System.err.println("unable to move " + from + " to " + to + ": " + ex);
        }
    }

    public static byte[] readAllBytes(String path) throws IOException {
        return Files.readAllBytes(new File(path).toPath());
    }

    public static String readAllText(String path) throws IOException {
        return new String(readAllBytes(path));
    }

    // up to length bytes from offset
    public static byte[] readBytes(String path, int offset, int length) throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(path, "r")) {
            byte[] bytes = new byte[(int) Math.max(0, Math.min(length, in.length() - offset))];
            in.seek(offset);
            in.readFully(bytes);
            return bytes;
        }
    }

    public static void writeAllBytes(String path, byte[] bytes) throws IOException {
        writeBytes(path, bytes, 0, bytes.length);
    }

    public static void writeBytes(String path, byte[] bytes, int offset, int length) throws IOException {
        write(path, bytes, offset, length, false);
    }

    public static void appendAllBytes(String path, byte[] bytes) throws IOException {
        appendBytes(path, bytes, 0, bytes.length);
    }

    public static void appendBytes(String path, byte[] bytes, int offset, int length) throws IOException {
        write(path, bytes, offset, length, true);
    }

    private static void write(String path, byte[] bytes, int offset, int length, boolean append) throws IOException {
        File parent = new File(path).getAbsoluteFile().getParentFile();
        if (null != parent)
            parent.mkdirs();
        try (FileOutputStream out = new FileOutputStream(path, append)) {
            out.write(bytes, offset, length);
        }
    }

    // src from srcPos on is written into dst at dstPos; dst ends where the copy ends
    public static void copyfile(File src, int srcPos, File dst, int dstPos) throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(src, "r"); RandomAccessFile out = new RandomAccessFile(dst, "rw")) {
            in.seek(srcPos);
            out.seek(dstPos);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0)
                out.write(buf, 0, n);
            out.setLength(out.getFilePointer());
        }
    }
}
