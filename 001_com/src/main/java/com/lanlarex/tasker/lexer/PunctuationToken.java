/*
 * Fixed spellings of punctuation tokens the lexer emits, for matching Token content through
 * checkContent; the period here is the standalone token, not part of a number.
 */
package com.lanlarex.tasker.lexer;

public class PunctuationToken
{
    public static final String COLON_STRING = ":";
    public static final String COMMA_STRING = ",";
    public static final String LBRACKET_STRING = "[";
    public static final String LPAREN_STRING = "(";
    public static final String PERIOD_STRING = ".";
    public static final String RBRACKET_STRING = "]";
    public static final String RPAREN_STRING = ")";
    public static final String SEMICOLON_STRING = ";";
}
