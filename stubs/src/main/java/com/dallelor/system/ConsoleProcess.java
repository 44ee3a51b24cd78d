// Stand-in for the JNIOR device's (JANOS runtime) console process: it only logs the command and
// never runs anything on the host (a "reboot -f" must not reboot this machine).
package com.dallelor.system;

public class ConsoleProcess {
    public ConsoleProcess(String command) {
        JANOS.syslog("console command (not run by the stand-in): " + command);
    }

    public void waitPrompt() {
    }
}
