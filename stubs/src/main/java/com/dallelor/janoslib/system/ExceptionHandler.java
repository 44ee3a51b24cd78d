// Stand-in for the maker's JANOS library class com.dallelor.janoslib.system.ExceptionHandler.
package com.dallelor.janoslib.system;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionHandler {

    public static String getStackTrace(Throwable ex) {
        StringWriter sw = new StringWriter();
        ex.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    // the exception and the frames of the program's own code (not the JDK's)
    public static String getRelevantStackTrace(Throwable ex) {
        StringBuilder sb = new StringBuilder(ex.toString());
        for (StackTraceElement e : ex.getStackTrace()) {
            String c = e.getClassName();
            if (!c.startsWith("java.") && !c.startsWith("javax.") && !c.startsWith("jdk.") && !c.startsWith("sun."))
                sb.append("\n\tat ").append(e);
        }
        return sb.toString();
    }
}
