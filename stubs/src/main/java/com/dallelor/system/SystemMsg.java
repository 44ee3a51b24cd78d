// Stand-in for the JNIOR device's (JANOS runtime) system message carried by the message pump.
package com.dallelor.system;

public class SystemMsg {
    public int type;
    public byte[] msg;

    long id; // the pump's identity of a posted message: copies of one message share it

    public SystemMsg() {
    }
}
