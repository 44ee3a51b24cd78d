// Stand-in for the maker's JANOS library class com.dallelor.janoslib.utils.StringUtils.
package com.dallelor.janoslib.utils;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

public class StringUtils {

    // splits on the whole delimiter; tokens trimmed, empty ones kept
    public static String[] split(String s, String delimiter) {
        return split(s, new String[] { delimiter }, 0);
    }

    // splits on any of the delimiters, into at most limit tokens (0 = no limit)
    public static String[] split(String s, String[] delimiters, int limit) {
        Vector<String> tokens = new Vector<>();
        int start = 0;
        for (int i = 0; i < s.length() && (0 == limit || tokens.size() < limit - 1); i++) {
            for (String d : delimiters) {
                if (s.startsWith(d, i)) {
                    tokens.addElement(s.substring(start, i).trim());
                    start = i + d.length();
                    i = start - 1;
                    break;
                }
            }
        }
        tokens.addElement(s.substring(start).trim());
        return tokens.toArray(new String[0]);
    }

    // removes c from both ends
    public static String trim(String s, char c) {
        int start = 0, end = s.length();
        while (start < end && s.charAt(start) == c)
            start++;
        while (end > start && s.charAt(end - 1) == c)
            end--;
        return s.substring(start, end);
    }

    public static String replaceAll(String s, String find, String replacement) {
        return s.replace(find, replacement);
    }

    public static String bytesToHex(byte[] bytes) {
        return HexUtils.bytesToHex(bytes);
    }

    // the text's characters as bytes, with \xNN, \r, \n, \t and \\ decoded
    public static byte[] getEscapedBytes(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ('\\' == c && i + 1 < s.length()) {
                char n = s.charAt(++i);
                if ('x' == n && i + 2 < s.length()) {
                    out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                    i += 2;
                } else if ('r' == n) {
                    out.write('\r');
                } else if ('n' == n) {
                    out.write('\n');
                } else if ('t' == n) {
                    out.write('\t');
                } else if ('\\' == n) {
                    out.write('\\');
                } else {
                    out.write('\\');
                    out.write(n);
                }
            } else {
                out.write(c);
            }
        }
        return out.toByteArray();
    }
}
