// Stand-in for the maker's JANOS library class com.dallelor.janoslib.utils.HexUtils.
package com.dallelor.janoslib.utils;

public class HexUtils {
    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    // upper-case hex, no separators
    public static String bytesToHex(byte[] bytes) {
        return bytesToHex(bytes, 0, bytes.length);
    }

    public static String bytesToHex(byte[] bytes, int offset, int length) {
        StringBuilder sb = new StringBuilder(2 * length);
        for (int i = offset; i < offset + length; i++)
            sb.append(DIGITS[(bytes[i] >> 4) & 0x0f]).append(DIGITS[bytes[i] & 0x0f]);
        return sb.toString();
    }

    // count hex characters of s from offset -> count / 2 bytes
    public static byte[] hexToBytes(String s, int offset, int count) {
        byte[] bytes = new byte[count / 2];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) Integer.parseInt(s.substring(offset + 2 * i, offset + 2 * i + 2), 16);
        return bytes;
    }

    // 16 bytes a line: offset, hex bytes, printable characters
    public static String hexDump(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (int line = 0; line < bytes.length; line += 16) {
            sb.append(String.format("%04X:", line));
            StringBuilder text = new StringBuilder();
            for (int i = line; i < line + 16; i++) {
                if (i < bytes.length) {
                    sb.append(' ').append(bytesToHex(bytes, i, 1));
                    text.append(bytes[i] >= 0x20 && bytes[i] < 0x7f ? (char) bytes[i] : '.');
                } else {
                    sb.append("   ");
                }
            }
            sb.append("  ").append(text).append('\n');
        }
        return sb.toString();
    }
}
