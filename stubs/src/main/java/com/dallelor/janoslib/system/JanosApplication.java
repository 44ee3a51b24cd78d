// Stand-in for the maker's JANOS library class com.dallelor.janoslib.system.JanosApplication.
package com.dallelor.janoslib.system;

public abstract class JanosApplication {
    public static void exec(JanosApplication app, AssemblyInfoBase assemblyInfo, String[] args)
            throws InterruptedException {
        Application.setName(AssemblyInfoBase.getName());
        if (app.shouldPreventDuplicateInstance())
            DuplicateInstance.exitOnDuplicateInstance();
        app.init(args);
        app.run();
    }

    public boolean shouldPreventDuplicateInstance() {
        return false;
    }

    public abstract void init(String[] args);

    public abstract void run() throws InterruptedException;

    // the device watchdog restarts a program that stops feeding it; here no watchdog runs
    protected void feedWatchdog() {
    }
}
