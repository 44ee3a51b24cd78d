// Stand-in for the maker's JANOS library class com.dallelor.janoslib.utils.ObjectUtils.
package com.dallelor.janoslib.utils;

public class ObjectUtils {

    // a Number, or text holding a whole number; otherwise the default
    public static int getInt(Object value, int defaultValue) {
        if (value instanceof Number)
            return ((Number) value).intValue();
        try {
            return Integer.parseInt(String.valueOf(value).trim());
        } catch (NumberFormatException ex) {
            return defaultValue;
        }
    }

    public static String getString(Object value, String defaultValue) {
        return null == value ? defaultValue : value.toString();
    }
}
