/*
 * Splits a source string into Tokens in one left-to-right pass, queueing each into the caller's
 * queue in source order. parse drives the pass with a switch on the current character. It uses the
 * private character-class helpers and getString to find where numbers, words and quoted strings
 * end, and prefers two-character operators over one-character ones. Single characters use their
 * own character code as the token type, which lines up with the constants in TokenType. The Debug
 * flag is static, so setDebug changes tracing for every caller.
 */
package com.lanlarex.tasker.lexer;

import com.dallelor.janoslib.collections.Queue;
import com.dallelor.janoslib.logger.AppLog;

public class Lexer
{
    /**
     * Static and shared; when set, parse logs its input and prints each character and each number
     * it reads.
     */
    private static boolean Debug = false;
    
    public static void setDebug(boolean value)
    {
        Debug = value;
    }    
    
    /**
     * Scans from index, the first character after an opening quote, to the next unescaped quote,
     * and returns the text between with escapes left as written. A backslash makes the loop skip
     * the following character, so for the text a\"b" it returns a\"b. Returns null when no closing
     * quote is found.
     */
    private static String getString(String source, int index)
    {
        for (int i = index; i < source.length(); i++)
        {
            char ch = source.charAt(i);
            if (ch == '\\')
            {
                i++;
            }
            if (ch == '"')
            {
                return source.substring(index, i);
            }
        }
        
        return null;
    } // end getString
    
    /**
     * Digits count here too, so a word may contain them after its first character.
     */
    private static boolean isLetter(char ch)
    {
        return ((ch >= 'A') && (ch <= 'Z'))
            || ((ch >= 'a') && (ch <= 'z'))
            || ((ch >= '0') && (ch <= '9'));
    } // end isLetter
    
    private static boolean isSpecialCharacter(char ch)
    {
        return (ch == '$' || ch == '_');
    } // end isSpecialCharacter
    
    /**
     * The period counts as a digit so number scanning can take a decimal point; parse itself
     * limits a number to one period after its first character.
     */
    private static boolean isDigit(char ch)
    {
        return (ch >= '0' && ch <= '9') || (ch == '.');
    } // end isDigit
    
    /**
     * Every control character and the space count as whitespace, since all sit at or below the
     * space code.
     */
    private static boolean isWhitespace(char ch)
    {
        return (ch <= ' ');
    } // end isWhitespace
    
    /**
     * Returns the index where scanning stopped: the source length when every character was
     * consumed, or -1 when an error was caught and logged. Tokens queued before the error stay in
     * resultQueue.
     */
    public static int parse(Queue<Token> resultQueue, String source)
        throws Exception
    {
        if (Debug)
        {
            AppLog.info("Lexer.parse(): " + source);
        }        
        
        int lineNo = 1;
        int colPos = 1;
        try
        {
            // lastIndex records where the previous pass began; each case must move index forward,
            // so a pass that does not is caught at the top of the next one.
            int lastIndex = -1;
            int index = 0;
            int nSource = source.length();
            while (index < nSource)
            {
                char ch = source.charAt(index);
                if (Debug)
                {
                    System.out.println("   parseStatement char at " + (index + 1) + ": " + ch);
                }
                // A character no case can consume, such as '#', leaves index in place, and this
                // check turns what would be an endless loop into an exception.
                if (index == lastIndex)
                {
                    throw new Exception("Parser encountered unknown character " + ch + " @ " + (index + 1));
                }
                lastIndex = index;
                
                switch (ch)
                {
                    case '/':
                        {
                            // Only "//" starts a comment; a lone '/' becomes a token of type '/',
                            // which is TokenType.DIVISION.
                            if (index + 1 < nSource && source.charAt(index + 1) == '/')
                            {
                                // it's a comment, so
                                // advance to the next line
                                index += 2;
                                // Stops on the newline without consuming it, so the whitespace
                                // branch still counts the line.
                                while (index < nSource && (ch = source.charAt(index)) != '\n')
                                {
                                    index++;
                                }
                                break;
                            }
                            resultQueue.enqueue(new Token(ch, String.valueOf(ch), lineNo, colPos));
                            index += 1;
                            break;
                        }//end case '/'
                    case '.':
                        {
                            char nextChar = source.charAt(index + 1);
                            // A period followed by a digit or another period starts a number, so
                            // ".5" becomes one NUMERIC token; otherwise it is a single PERIOD
                            // token.
                            if (!isDigit(nextChar))
                            {
                                // it is not a number, so add the token
                                resultQueue.enqueue(new Token(ch, String.valueOf(ch), lineNo, colPos));
                                index += 1;
                                break;
                            }
                            // otherwise fall through
                        }//end case '.'
                    case '0':
                    case '1':
                    case '2':
                    case '3':
                    case '4':
                    case '5':
                    case '6':
                    case '7':
                    case '8':
                    case '9':
                        {
                            // The first character is taken without checks; the loop then adds
                            // digits and at most one more period. So "1.2.3" yields "1.2" here,
                            // and the next pass reads ".3" through the period case.
                            int start = index;
                            boolean periodFound = false;
                            while (++index < nSource)
                            {
                                ch = source.charAt(index);
                                final boolean isDigit = isDigit(ch);
                                if (Debug)
                                {
                                    System.out.println(ch + " is digit? " + isDigit);
                                }
                                if (isDigit)
                                {
                                    if (ch == '.')
                                    {
                                        if (!periodFound)
                                        {
                                            periodFound = true;
                                        }
                                        else
                                        {
                                            break;
                                        }
                                    }
                                    if (index >= nSource)
                                    {
                                        break;
                                    }
                                }
                                else
                                {
                                    // Any other character ends the number unconsumed, so "12ab"
                                    // gives NUMERIC "12" followed by IDENTIFIER "ab".
                                    break;
                                }
                            }
                            String num = source.substring(start, index);
                            if (Debug)
                            {
                                System.out.println("number: " + num);
                            }
                            resultQueue.add(new Token(TokenType.NUMERIC, num, lineNo, colPos));
                            break;
                        }//end case [0123456789.]
                    case '+':
                        {
                            // Two-character forms win over one-character ones, so "+=" is one
                            // PLUSEQUALS token and "+++" gives INCREMENT then '+'. The bounds
                            // check lets a '+' at the very end fall through to a single token.
                            if (index + 1 < nSource)
                            {
                                char nextChar = source.charAt(index + 1);
                                if (nextChar == '+')
                                {
                                    resultQueue.enqueue(new Token(TokenType.INCREMENT, "++", lineNo, colPos));
                                    index += 2;
                                    break;
                                }
                                if (nextChar == '=')
                                {
                                    resultQueue.enqueue(new Token(TokenType.PLUSEQUALS, "+=", lineNo, colPos));
                                    index += 2;
                                    break;
                                }
                            }
                            resultQueue.enqueue(new Token(ch, String.valueOf(ch), lineNo, colPos));
                            index += 1;
                            break;
                        }
                        // end case '+'
                    case '-':
                        {
                            // A '-' is always an operator here, so "-5" gives a '-' token followed
                            // by NUMERIC "5".
                            if (index + 1 < nSource)
                            {
                                char nextChar = source.charAt(index + 1);
                                if (nextChar == '-')
                                {
                                    resultQueue.enqueue(new Token(TokenType.DECREMENT, "--", lineNo, colPos));
                                    index += 2;
                                    break;
                                }
                                if (nextChar == '=')
                                {
                                    resultQueue.enqueue(new Token(TokenType.MINUSEQUALS, "-=", lineNo, colPos));
                                    index += 2;
                                    break;
                                }
                            }
                            resultQueue.enqueue(new Token(ch, String.valueOf(ch), lineNo, colPos));
                            index += 1;
                            break;
                        }
                        // end case '-'
                    case '=':
                        {
                            // "==" is taken whole; a single '=' keeps its character code, which is
                            // TokenType.ASSIGNMENT.
                            if (index + 1 < nSource)
                            {
                                char nextChar = source.charAt(index + 1);
                                if (nextChar == '=')
                                {
                                    resultQueue.enqueue(new Token(TokenType.DOUBLEEQUALS, "==", lineNo, colPos));
                                    index += 2;
                                    break;
                                }
                            }
                            resultQueue.enqueue(new Token(ch, String.valueOf(ch), lineNo, colPos));
                            index += 1;
                            break;
                        }
                        //end case '='
                    case '!':
                        {
                            if (index + 1 < nSource)
                            {
                                char nextChar = source.charAt(index + 1);
                                if (nextChar == '=')
                                {
                                    resultQueue.enqueue(new Token(TokenType.NOTEQUALS, "!=", lineNo, colPos));
                                    index += 2;
                                    break;
                                }
                            }
                            // A lone '!' uses TokenType.NOT, whose value equals the character code
                            // of '!'.
                            resultQueue.enqueue(new Token(TokenType.NOT, String.valueOf(ch), lineNo, colPos));
                            index += 1;
                            break;
                        }
                        //end case '!'
                    case '&':
                        {
                            // Only the doubled forms "&&" and "||" get their own types; a single
                            // '&' or '|' keeps its character code, which is AMPERSAND or PIPE.
                            if (index + 1 < nSource)
                            {
                                char nextChar = source.charAt(index + 1);
                                if (nextChar == '&')
                                {
                                    resultQueue.enqueue(new Token(TokenType.LOGICALAND, "&&", lineNo, colPos));
                                    index += 2;
                                    break;
                                }
                            }
                            resultQueue.enqueue(new Token(ch, String.valueOf(ch), lineNo, colPos));
                            index += 1;
                            break;
                        }
                        //end case '&'
                    case '|':
                        {
                            if (index + 1 < nSource)
                            {
                                char nextChar = source.charAt(index + 1);
                                if (nextChar == '|')
                                {
                                    resultQueue.enqueue(new Token(TokenType.LOGICALOR, "||", lineNo, colPos));
                                    index += 2;
                                    break;
                                }
                            }
                            resultQueue.enqueue(new Token(ch, String.valueOf(ch), lineNo, colPos));
                            index += 1;
                            break;
                        }
                        //end case '|'
                    case '<':
                        {
                            // "<=" and ">=" take priority; a single '<' or '>' uses LESSTHAN or
                            // GREATERTHAN, which equal their character codes.
                            if (index + 1 < nSource)
                            {
                                char nextChar = source.charAt(index + 1);
                                if (nextChar == '=')
                                {
                                    resultQueue.enqueue(new Token(TokenType.LESSTHANEQUALS, "<=", lineNo, colPos));
                                    index += 2;
                                    break;
                                }
                            }
                            resultQueue.enqueue(new Token(TokenType.LESSTHAN, String.valueOf(ch), lineNo, colPos));
                            index += 1;
                            break;
                        }
                        //end case '<'
                    case '>':
                        {
                            if (index + 1 < nSource)
                            {
                                char nextChar = source.charAt(index + 1);
                                if (nextChar == '=')
                                {
                                    resultQueue.enqueue(new Token(TokenType.GREATERTHANEQUALS, ">=", lineNo, colPos));
                                    index += 2;
                                    break;
                                }
                            }
                            resultQueue.enqueue(new Token(TokenType.GREATERTHAN, String.valueOf(ch), lineNo, colPos));
                            index += 1;
                            break;
                        }
                        //end case '>'
                    case '%':
                    case '^':
                    case '*':
                    case ';':
                    case ':':
                    case '?':
                    case '{':
                    case '}':
                    case '[':
                    case ']':
                    case '(':
                    case ')':
                    case ',':
                        {
                            // Each of these characters always stands alone, with its character
                            // code as the type, e.g. ';' is 59, TokenType.SEMICOLON.
                            resultQueue.enqueue(new Token(ch, String.valueOf(ch), lineNo, colPos));
                            index += 1;
                            break;
                        }//end case [%^*;:?{}[](),]
                        
                    case '\\':
                        {
                            // A hex escape needs the backslash, the x and two more characters
                            // present in the source. Those two characters become the token text
                            // without any check that they are hex digits, so "\x1F" gives HEXCHAR
                            // "1F".
                            if (index + 3 < nSource)
                            {
                                char nextChar = source.charAt(index + 1);
                                if (nextChar == 'x')
                                {
                                    // found hex char, now get next 2 digits
                                    char firstNumber = source.charAt(index + 2);
                                    char secondNumber = source.charAt(index + 3);
                                    String hexString = String.format("%c%c", firstNumber, secondNumber);
                                    resultQueue.enqueue(new Token(TokenType.HEXCHAR, hexString, lineNo, colPos));
                                    index += 4; // the backslash, the x, and 2 hex digits
                                    break;
                                }
                            }
                            // Any other backslash, or one too near the end, becomes a single token
                            // of type 92, TokenType.BACKSLASH.
                            resultQueue.enqueue(new Token(ch, String.valueOf(ch), lineNo, colPos));
                            index += 1;
                            break;
                        }
                        //end case \
                    case '"':
                        {
                            // getString starts after the opening quote, and the token text
                            // excludes both quotes, so "ab" yields STRING ab and index advances by
                            // 4.
                            String stringStr = getString(source, index + 1);
                            resultQueue.enqueue(new Token(TokenType.STRING, stringStr, lineNo, colPos));
                            index += 1 + stringStr.length() + 1; // the quote, the string, and ending quote
                            colPos += stringStr.length();
                            break;
                            
                        }
                        //end case "
                    default:
                        {
                            // Whitespace produces no token; it only moves index and the column,
                            // and a newline moves to the next line with colPos reset to 1.
                            if (isWhitespace(ch))
                            {
                                if (ch == '\n')
                                {
                                    lineNo++;
                                    colPos = 0;
                                }
                                colPos++;
                                index++;
                            }
                            else
                            {
                                // This branch is reached for letters, '$', '_' and any unlisted
                                // character; digits and '.' never arrive here because their own
                                // cases handle them.
                                int start = index;
                                boolean inAlphaNumeric = true;
                                boolean isDigit = true;
                                int i = start;
                                // isDigit stays true only while every character read is a digit or
                                // period, and inAlphaNumeric reflects the latest character. The
                                // first character failing both is given back with i--, so
                                // "foo.bar" yields "foo" and leaves the period for the next pass.
                                while ((isDigit || inAlphaNumeric) && i < nSource)
                                {
                                    ch = source.charAt(i++);
                                    isDigit = isDigit && isDigit(ch);
                                    inAlphaNumeric = isLetter(ch) || isSpecialCharacter(ch);
                                    if (!isDigit && !inAlphaNumeric)
                                    {
                                        i--;
                                        break;
                                    }
                                }
                                // string is the token
                                String wordStr = source.substring(start, i);
                                index = i;
                                
                                // check for true, false, null
                                if (wordStr.equals("true") || wordStr.equals("false") || wordStr.equals("null"))
                                {
                                    // Only these three exact, case-sensitive words become LITERAL;
                                    // all other words are queued as IDENTIFIER.
                                    resultQueue.add(new Token(TokenType.LITERAL, wordStr, lineNo, colPos));
                                }
                                else
                                {
                                    resultQueue.add(new Token(TokenType.IDENTIFIER, wordStr, lineNo, colPos));
                                }
                                colPos += wordStr.length();
                            }
                            break;
                        }// end default
                        
                } // end switch ch
                
            }
            
            // On a normal exit the loop ends with index equal to the source length, since no case
            // advances past it.
            return index;
        } // end try
        catch (Exception ex)
        {
            // Any exception, including the unknown-character one above, is logged here and
            // reported to the caller as -1 instead of being thrown.
            AppLog.error("Error on line " + (lineNo + 1), ex);
        }
        return -1;
        
    } // end parse
    
} // end class
