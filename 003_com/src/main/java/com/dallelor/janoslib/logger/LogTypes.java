/*
 * The two file strategies that a LogOptions can select: Rolling or HalfBak.
 */
package com.dallelor.janoslib.logger;

enum LogTypes {
    Rolling,
    HalfBak
}
