/*
 * Integer codes 1 through 6 naming register value types, ordered from byte up to double.
 */
package com.dallelor.modbushttppost;

public class DataTypes {
    public static final int Byte = 1;
    public static final int Short = 2;
    public static final int Int = 3;
    public static final int Long = 4;
    public static final int Float = 5;
    public static final int Double = 6;
}
