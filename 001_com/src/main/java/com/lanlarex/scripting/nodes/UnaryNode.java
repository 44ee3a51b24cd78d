/*
 * Prefix operator node: it evaluates its operand, then inverts a Boolean, treats ! on a number as
 * "is zero", and treats - on a number as arithmetic negation. Any other combination returns false.
 */
package com.lanlarex.scripting.nodes;

import com.lanlarex.tasker.lexer.Token;
import com.lanlarex.tasker.tasks.Scope;

public class UnaryNode
    extends AbstractNode
{
    //****************************************************************
    //** MEMBER VARIBALES
    //****************************************************************
	public Token Operator;
	public AbstractNode Right;

    //****************************************************************
    //** CONSTRUCTOR
    //****************************************************************
	public UnaryNode(Token operator, AbstractNode right)
    {
        Operator = operator;
        Right = right;
    }

    //****************************************************************
    //** ACCESSORS
    //****************************************************************
    public String toString()
    {
        return String.format("UNARY: %s %s", Operator.content, Right.toString());
    }

    public Object execute(Scope scope)
    {
		boolean _debug_ = scope.isDebug();

        if(_debug_) System.out.println("Unary Node: Operator" + Operator +", Right: " + Right);

		Object rightObject = Right.execute(scope);
        
        // A Boolean is inverted whatever the operator text, so both !true and -true give false.
        if (rightObject instanceof Boolean)
		{
			return !((boolean) rightObject);
		}
		else if (rightObject instanceof Number && Operator.checkContent("!"))
        {
			// !0 gives true and !5 gives false.
			return (0.0 == ((Number) rightObject).doubleValue());
        }
		else if (rightObject instanceof Number && Operator.checkContent("-"))
		{
			// Negation always returns a double, so -3 gives -3.0, not Integer -3.
			return -((Number) rightObject).doubleValue();
		}


		// A String or null operand, or an unhandled operator on a number, ends here as false.
		return false;
    }    

}
