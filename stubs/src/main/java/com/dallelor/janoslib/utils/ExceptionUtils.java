// Stand-in for the maker's JANOS library class com.dallelor.janoslib.utils.ExceptionUtils.
package com.dallelor.janoslib.utils;

import com.dallelor.janoslib.system.ExceptionHandler;

public class ExceptionUtils {

    public static String getStackTrace(Throwable ex) {
        return ExceptionHandler.getStackTrace(ex);
    }
}
