/*
 * BufferedOutputStream that, when it is garbage collected, flushes any bytes still held in its
 * buffer.
 */
package com.dallelor.janoslib.logger;

import java.io.BufferedOutputStream;
import java.io.OutputStream;

public class BufferedLineOutputStream extends BufferedOutputStream {
    public BufferedLineOutputStream(OutputStream out) {
        super(out);
    }

    public BufferedLineOutputStream(OutputStream out, int size) {
        super(out, size);
    }


    protected void finalize() throws Throwable {
        // count is the inherited number of buffered bytes; zero means there is nothing to flush.
        if (0 < count) {
            flush();
        }
    }
}
