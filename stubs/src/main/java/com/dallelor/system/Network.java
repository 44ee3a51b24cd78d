// Stand-in for the JNIOR device's (JANOS runtime) network status: the host's network is up.
package com.dallelor.system;

public class Network {
    public static boolean isActive() {
        return true;
    }
}
