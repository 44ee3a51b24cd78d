// Stand-in for the maker's JANOS library class com.dallelor.janoslib.threading.ThreadPool.
package com.dallelor.janoslib.threading;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPool {
    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "ThreadPool");
        t.setDaemon(true);
        return t;
    });

    public static void execute(Runnable runnable) {
        POOL.execute(runnable);
    }
}
