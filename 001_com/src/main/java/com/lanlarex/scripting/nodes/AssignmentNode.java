/*
 * Assignment node: it evaluates the right side and stores the result in the scope under the
 * variable name of the left side. The store happens only when the left side is a ReferenceObject;
 * otherwise the value is discarded.
 */
package com.lanlarex.scripting.nodes;

import com.lanlarex.scripting.objects.ReferenceObject;
import com.lanlarex.tasker.tasks.Scope;

public class AssignmentNode
    extends AbstractNode
{

    //****************************************************************
    //** MEMBER VARIABLES
    //****************************************************************
	public AbstractNode _left, _right;

    //****************************************************************
    //** CONSTRUCTOR
    //****************************************************************
	public AssignmentNode(AbstractNode left, AbstractNode right)
    {
        _left = left;
        _right = right;

        System.out.println(this.toString());
    }

    //****************************************************************
    //** ACCESSORS
    //****************************************************************
    public Object execute(Scope scope)
    {
        System.out.println("AssignmentNode _left = " + _left);
        
        // The right side runs first, so its side effects happen even when the left side turns out
        // not to be assignable.
        Object right = _right.execute(scope);
        
        System.out.println("AssignmentNode right = " + right);
        
        if (_left instanceof ReferenceObject)
        {
            System.out.println("Assignable");
            // The scope is written by name, so a later reference to the same name sees this value.
            scope.setVariable(((ReferenceObject) _left)._variableName, right);
        }
        
        else
            System.out.println("NOT Assignable");
        
		// Assignment yields null, so a parent node that uses it as an operand receives null.
		return null;
	}
    
    public String toString()
    {
        // Null sides print as "null", so a partly built node can still be logged from the
        // constructor.
        String left =  ((null != _left)  ? _left.toString() : "null");
        String right = ((null != _right) ? _right.toString() : "null");
        
        return String.format("AiignmentNode (%s = %s)", left, right);
    }

}
