/*
 * Steps through a queue of Tokens, with _current holding the token most recently taken by
 * nextToken. currentToken and getCurrent take the first token lazily when none is current, so
 * calling either before nextToken does not skip one. nextToken throws a RuntimeException once
 * isEmpty reports the queue exhausted. clear drops both the queued tokens and the current one.
 */
package com.lanlarex.tasker.lexer;

import com.dallelor.janoslib.collections.Queue;

public class TokenStream
{
    private final Queue _tokens;
    private Token _current;
    private boolean _printDebug = false;

    public TokenStream(Queue tokenQueue)
    {
        _tokens = tokenQueue;
    }

    public void clear()
    {
        _tokens.reset();
        _tokens.clear();
        _current = null;
    }

    public void printDebug(boolean value)
    {
        _printDebug = value;
    }

    public Token getCurrent()
    {
        System.out.println("current = " + _tokens.getIndex());

        if (null == _current)
        {
            nextToken();
        }
        return _current;
    }

    public Token currentToken()
    {
        if (null == _current)
        {
            nextToken();
        }
        return _current;
    }

    public boolean isEmpty()
    {
        return _tokens.isEmpty();
    }

    public Token nextToken()
    {
        if (isEmpty())
        {
            throw new RuntimeException("End of Tokens");
        }

        _current = (Token) _tokens.dequeue();
        if (_printDebug)
        {
            System.out.println("   next token: " + _current.toString());
        }

        return _current;
    }

    public int size()
    {
        return _tokens.size();
    }
}
