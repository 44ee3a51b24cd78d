/*
 * Base of the syntax tree: each node evaluates itself against a Scope and returns a plain Java
 * value or null.
 */
package com.lanlarex.scripting.nodes;

import com.lanlarex.tasker.tasks.Scope;

public abstract class AbstractNode
{
    //****************************************************************
    //** INTERFACE
    //****************************************************************
    public abstract Object execute(Scope scope);

}
