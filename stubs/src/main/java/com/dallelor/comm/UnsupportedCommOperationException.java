// Stand-in for the JNIOR device's (JANOS runtime) serial port exception.
package com.dallelor.comm;

public class UnsupportedCommOperationException extends Exception {
}
