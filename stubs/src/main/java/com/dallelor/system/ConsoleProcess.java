// Stand-in for the JNIOR device's (JANOS runtime) console process: it only logs the command and
// never runs anything on the host (a "reboot -f" must not reboot this machine).
package com.dallelor.system;

public class ConsoleProcess {
    private final String _command;

    public ConsoleProcess(String command) {
        _command = command;
        JANOS.syslog("console command (not run by the stand-in): " + command);
    }

    public void waitPrompt() {
    }

    @Override
    public String toString() {
        return "ConsoleProcess[" + _command + "]";
    }
}
