/*
 * One lexed unit, holding an int type, the text it came from, and the line and column where the
 * lexer recorded it. For single characters the type is the character's own code. Parsers test
 * tokens through checkType and checkContent, whose varargs forms succeed when any one argument
 * matches.
 */
package com.lanlarex.tasker.lexer;

public class Token
{
    public final int type;
    public String content;
    public int lineNo;
    public int colPos;
    
    public Token(int t, String c, int lineNo, int colPos)
    {
        type = t;
        content = c;
        this.lineNo = lineNo;
        this.colPos = colPos;
    }
    
    @Override
    public String toString()
    {
        // Only five types get a name here; any other prints its number, e.g. a '+' token prints as
        // 43.
        if (type == TokenType.STRING)
        {
            return "STRING ( " + content + " ) " + lineNo + ":" + colPos;
        }
        else if (type == TokenType.IDENTIFIER)
        {
            return "IDENTIFIER ( " + content + " ) " + lineNo + ":" + colPos;
        }
        else if (type == TokenType.PUNCTUATOR)
        {
            return "PUNCTUATOR ( " + content + " ) " + lineNo + ":" + colPos;
        }
        else if (type == TokenType.NUMERIC)
        {
            return "NUMERIC ( " + content + " ) " + lineNo + ":" + colPos;
        }
        if (type == TokenType.LITERAL)
        {
            return "LITERAL ( " + content + " ) " + lineNo + ":" + colPos;
        }
        return type + " ( " + content + " ) " + lineNo + " " + colPos;
    }
    
    public boolean checkContent(String expectedContent)
    {
        // a string literal is never an operator or punctuator
        if (type != TokenType.STRING && content.equals(expectedContent))
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    
    public boolean checkType(int expectedType)
    {
        return (expectedType == type);
    }
    
    public String getContent()
    {
        return content;
    }    
    
    /**
     * A call with a single int resolves to the non-varargs checkType above; with several, it
     * returns true if the type equals any of them, and false for an empty list.
     */
    public boolean checkType(int ... tokenTypeArray)
    {
        for (int expectedType : tokenTypeArray)
        {
            if (checkType(expectedType))
            {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Returns true when any one expected string matches under the same STRING exclusion; an empty
     * argument list gives false.
     */
    public boolean checkContent(String ... expectedContentArray)
    {
        for (String expectedContent : expectedContentArray)
        {
            if (checkContent(expectedContent))
            {
                return true;
            }
        }
        return false;
    }

}
