// Stand-in for the maker's JANOS library class com.dallelor.janoslib.text.QuickDateFormat.
package com.dallelor.janoslib.text;

import java.text.SimpleDateFormat;
import java.util.Date;

public class QuickDateFormat {
    private static final QuickDateFormat DEFAULT = new QuickDateFormat("MM/dd/yy HH:mm:ss.SSS");
    private final SimpleDateFormat _format;

    // SimpleDateFormat patterns
    public QuickDateFormat(String pattern) {
        _format = new SimpleDateFormat(pattern);
    }

    public static QuickDateFormat getDefault() {
        return DEFAULT;
    }

    public String format() {
        return format(System.currentTimeMillis());
    }

    public synchronized String format(long time) {
        return _format.format(new Date(time));
    }
}
