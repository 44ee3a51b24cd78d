// Stand-in for the JNIOR device's (JANOS runtime) ArrayUtils: big-endian byte-array helpers.
package com.dallelor.system;

public class ArrayUtils {

    public static short getShort(byte[] b, int pos) {
        return (short) (((b[pos] & 0xFF) << 8) | (b[pos + 1] & 0xFF));
    }

    public static int getInt(byte[] b, int pos) {
        return ((b[pos] & 0xFF) << 24) | ((b[pos + 1] & 0xFF) << 16) | ((b[pos + 2] & 0xFF) << 8) | (b[pos + 3] & 0xFF);
    }

    public static long getLong(byte[] b, int pos) {
        return ((long) getInt(b, pos) << 32) | (getInt(b, pos + 4) & 0xFFFFFFFFL);
    }

    public static void setShort(byte[] b, int pos, short value) {
        b[pos] = (byte) (value >> 8);
        b[pos + 1] = (byte) value;
    }

    public static void setInt(byte[] b, int pos, int value) {
        setShort(b, pos, (short) (value >> 16));
        setShort(b, pos + 2, (short) value);
    }

    /** Fills b[from .. to-1] with value. */
    public static void arrayFill(byte[] b, int from, int to, byte value) {
        java.util.Arrays.fill(b, from, to, value);
    }

    public static void arraycopy(byte[] src, int srcPos, byte[] dst, int dstPos, int length) {
        System.arraycopy(src, srcPos, dst, dstPos, length);
    }

    public static boolean arrayComp(byte[] a, int aPos, byte[] b, int bPos, int length) {
        for (int i = 0; i < length; i++)
            if (a[aPos + i] != b[bPos + i])
                return false;
        return true;
    }

    public static short swapEndian(short value) {
        return Short.reverseBytes(value);
    }

    public static int swapEndian(int value) {
        return Integer.reverseBytes(value);
    }

    public static long swapEndian(long value) {
        return Long.reverseBytes(value);
    }
}
