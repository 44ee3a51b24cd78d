package com.lanlarex.tasker.lexer;

/**
 * Token type codes. From SPACE on, each value is the character's own code, so Lexer can pass a
 * char as the type. The values 0 to 17 cannot clash with a character token, because Lexer treats
 * every character up to space as whitespace.
 */
public class TokenType
{
    public static final int IDENTIFIER    = 0;  // not an actual char
    public static final int PUNCTUATOR    = 1;  // just for certain special tokens
    public static final int NUMERIC       = 3;  // numbers
    public static final int STRING        = 4;  // one or more chars inside of quotes
    public static final int INCREMENT     = 5;  // same as ++
    public static final int PLUSEQUALS    = 6;  // same as +=
    public static final int DECREMENT     = 7;  // same as --
    public static final int MINUSEQUALS   = 8;  // same as -=
    public static final int LOGICALOR     = 9;  // ||
    public static final int LOGICALAND    = 10; // &&
    public static final int DOUBLEEQUALS  = 11; // ==
    public static final int NOTEQUALS     = 12; // !=
    public static final int GREATERTHANEQUALS = 13; // >=
    public static final int LESSTHANEQUALS = 14; // <=
    /**
     * Content is only the two characters after \x, without the prefix.
     */
    public static final int HEXCHAR = 15; // \xNN
    public static final int LITERAL        = 16;  // true, false, null
    public static final int KEYWORD        = 17;
    public static final int SPACE          = 32;  // same as space
    public static final int NOT            = 33;  // same as !
    public static final int BACKSLASH      = 92;  // same as \
    public static final int LPAREN         = 40;  // same as (
    public static final int RPAREN         = 41;  // same as )
    public static final int LBRACKET       = 91;  // same as [
    public static final int RBRACKET       = 93;  // same as ]
    public static final int LBRACE         = 123; // same as {
    public static final int RBRACE         = 125; // same as }
    public static final int PERIOD         = 46;  // same as .
    public static final int QUOTE          = 34;  // same as "
    public static final int COMMA          = 44;  // same as ,
    public static final int EXPONENT       = 94;  // same as ^
    public static final int ADDITION       = 43;  // same as +
    public static final int SUBTRACTION    = 45;  // same as -
    public static final int MULTIPLICATION = 42;  // same as *
    public static final int DIVISION       = 47;  // same as /
    public static final int MODULUS        = 37;  // same as %
    public static final int ASSIGNMENT     = 61;  // same as =
    public static final int DOLLAR         = 36;  // same as $    
    public static final int SEMICOLON      = 59;  // same as ;
    public static final int QUESTIONMARK   = 63;  // same as ?
    public static final int COLON          = 58;  // same as :
    public static final int LESSTHAN       = 60;  // same as <
    public static final int GREATERTHAN    = 62;  // same as >
    public static final int PIPE           = 124; // same as |
    public static final int AMPERSAND      = 38;  // same as &
    public static final int UNDERSCORE     = 95;  // same as _
    
}
