/*
 * Fixed spellings of the operators the lexer produces, for comparing against Token content with
 * checkContent rather than by token type. MINUS_STRING and SUBTRACTION_STRING are both "-", since
 * the lexer makes one '-' token however it is used.
 */
package com.lanlarex.tasker.lexer;

public class OperatorToken
{
    public static final String ADDITION_STRING = "+";
    public static final String ASSIGNMENT_STRING = "=";
    public static final String DIVISION_STRING = "/";
    public static final String EXPONENT_STRING = "^";
    public static final String MODULUS_STRING = "%";
    public static final String MULTIPLY_STRING = "*";
    public static final String DOUBLE_EQUALS_STRING = "==";
    public static final String NOT_EQUALS_STRING = "!=";
    public static final String MINUS_STRING = "-";
    public static final String SUBTRACTION_STRING = "-";
    public static final String LESS_THAN_STRING = "<";
    public static final String LESS_THAN_EQUAL_TO_STRING = "<=";
    public static final String GREATER_THAN_STRING = ">";
    public static final String GREATER_THAN_EQUAL_TO_STRING = ">=";
    public static final String AND_STRING = "&&";
    public static final String OR_STRING = "||";
    
}
