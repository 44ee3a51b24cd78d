/*
 * Arithmetic node: it evaluates the left operand, then the right, and applies the operator chosen
 * by the token's type. '+' concatenates when either side is a String. +, - and * keep an Integer
 * result for two Integers and widen to double otherwise. / and % always work in double, and ^ is a
 * power. Results return boxed, as Integer, Double or String.
 */
package com.lanlarex.scripting.nodes;

import com.lanlarex.tasker.lexer.Token;
import com.lanlarex.tasker.tasks.Scope;

public class BinaryNode
    extends AbstractNode
{

    //****************************************************************
    //** MEMBER VARIBALES
    //****************************************************************
	public Token _operator;
	/**
	 * Both operands are evaluated again on each execute call; nothing is cached.
	 */
	public AbstractNode _left, _right;


    //****************************************************************
    //** CONSTRUCTOR
    //****************************************************************
	public BinaryNode(Token operator, AbstractNode left, AbstractNode right)
    {
        _operator = operator;
        _left = left;
        _right = right;

        System.out.println(this.toString());
    }

    //****************************************************************
    //** ACCESSORS
    //****************************************************************
    public String toString()
    {
        String left = ((null != _left) ? _left.toString() : "null");
        // The operator appears by its source text, e.g. "(a + 2)".
        String operator = ((null != _operator) ? _operator.content : "null");
        String right = ((null != _right) ? _right.toString() : "null");


        return String.format("(%s %s %s)", left, operator, right);
    }

    public Object execute(Scope scope)
    {

		Object left = _left.execute(scope);

		// The raw objects stay for the type tests below, while the arithmetic reads these Number
		// views.
		final Number leftNumber = (left instanceof Number) ? (Number) left : null;

        System.out.println("binarynode leftNumber = " + leftNumber);

        Object right = _right.execute(scope);

		final Number rightNumber = (right instanceof Number) ? (Number) right : null;

        System.out.println("binarynode rightNumber = " + rightNumber);

        // NaN is returned for an operator type the switch does not list; / and % store their
        // results here before the final return.
        double result = Double.NaN;

        // operator token types are the operator characters themselves
		switch (_operator.type)
		{
			case '+':
                // Concatenation wins over addition: "n=" + 3 gives "n=3" and 3 + "x" gives "3x"; a
                // null side prints as "null".
                if (left instanceof String || right instanceof String)
                {
                    return String.valueOf(left) + String.valueOf(right);
                }
                else if (left instanceof Integer && right instanceof Integer)
                {
                    // Two Integers stay int, so 2 + 3 returns Integer 5, and int overflow wraps as
                    // in Java.
                    return (leftNumber.intValue() + rightNumber.intValue());
                }
                else if (left instanceof Double && right instanceof Integer)
                {
                    // A mixed Double and Integer pair widens to double: 1.5 + 2 returns 3.5.
                    return (leftNumber.doubleValue() + rightNumber.intValue());
                }
                else if (left instanceof Integer && right instanceof Double)
                {
                    return (leftNumber.intValue() + rightNumber.doubleValue());
                }
                else
                {
                    // Any other Number pair, such as Long or Float, is added as double.
                    return (leftNumber.doubleValue() + rightNumber.doubleValue());
                }
                
			case '-':
                // Integer minus Integer stays int, e.g. 7 - 2 gives 5. Any other pair, including
                // Integer with Double, is computed in double.
                if (leftNumber instanceof Integer && right instanceof Integer)
                {
                    return (leftNumber.intValue() - rightNumber.intValue());
                }
                else
                {
                    return (leftNumber.doubleValue() - rightNumber.doubleValue());
                }
                
			case '*':
                // 4 * 3 returns Integer 12, while 4 * 0.5 takes a double branch and returns 2.0.
                if (left instanceof Integer && right instanceof Integer)
                {
                    return (leftNumber.intValue() * rightNumber.intValue());
                }
                else if (left instanceof Double && right instanceof Integer)
                {
                    return (leftNumber.doubleValue() * rightNumber.intValue());
                }
                else if (left instanceof Integer && right instanceof Double)
                {
                    return (leftNumber.intValue() * rightNumber.doubleValue());
                }
                else
                {
                    return (leftNumber.doubleValue() * rightNumber.doubleValue());
                }
                
			case '/':
                // Division is always done in double, so 7 / 2 gives 3.5, not 3. Division by zero
                // gives Infinity or NaN rather than an exception.
                result = leftNumber.doubleValue() / rightNumber.doubleValue();
                break;
                
			case '%':
                // The double remainder keeps the sign of the left side: -7 % 3 gives -1.0.
                result = leftNumber.doubleValue() % rightNumber.doubleValue();
                break;
                
                case '^':
            // '^' is exponentiation, not bitwise XOR: 2 ^ 10 gives 1024.0.
            return Math.pow(leftNumber.doubleValue(), rightNumber.doubleValue());
		}

        return result;       
	}
        
}
