/*
 * Comparison and boolean node: it evaluates both sides in order, compares them by the operator
 * token's type, and returns a Boolean. Ordering operators accept only Numbers and compare them as
 * doubles. Equality compares text forms after turning a Number into a Boolean, or two Number types
 * into Doubles. && and || accept only Booleans. Mismatched types in the ordering and logical cases
 * give false rather than an error, while an unknown operator type throws.
 */
package com.lanlarex.scripting.nodes;

import com.lanlarex.tasker.lexer.Token;
import com.lanlarex.tasker.lexer.TokenType;
import com.lanlarex.tasker.tasks.Scope;

public class LogicalNode
    extends AbstractNode
{

    //****************************************************************
    //** MEMBER VARIABLES
    //****************************************************************
	public Token Operator;
	/**
	 * toString reads all three fields without null checks, so it needs them set.
	 */
	public AbstractNode Left, Right;

    //****************************************************************
    //** CONSTRUCTOR
    //****************************************************************
	public LogicalNode(Token operator, AbstractNode left, AbstractNode right)
    {
		Operator = operator;
		Left = left;
        Right = right;
    }

    //****************************************************************
    //** ACCESSORS
    //****************************************************************
    public String toString()
    {
        return String.format("%s %s %s", Left.toString(), Operator.content, Right.toString());
    }

    public Object execute(Scope scope)
    {

		// The flag is read once per call, so every trace line in one evaluation follows the same
		// setting.
		boolean _debug_ = scope.isDebug();

        if(_debug_) System.out.println("Operator = " + Operator);

        if(_debug_) System.out.println("Left = " + Left);

        // Both sides are always evaluated, left first; && and || do not short-circuit, so the
        // right side's side effects still happen when the left side decides the answer.
        Object leftResultObject = Left.execute(scope);

        if(_debug_) System.out.println("leftResultObject = " + leftResultObject);

        if (_debug_ && null != leftResultObject)
            System.out.println("leftResultObject = " + leftResultObject + " " + leftResultObject.getClass());

        if(_debug_) System.out.println("Right = " + Right);

        Object rightResultObject = Right.execute(scope);

        if(_debug_) System.out.println("rightResultObject = " + rightResultObject);

        if (_debug_ && null != rightResultObject)
            System.out.println("rightResultObject = " + rightResultObject + " " + rightResultObject.getClass());
        
		// For example, x == null is true when x is null, and x < null gives false without reaching
		// the switch.
		if (null == leftResultObject || null == rightResultObject)
		{
			// null equals only null; it has no order and is no boolean
			if (TokenType.DOUBLEEQUALS == Operator.type)
				return leftResultObject == rightResultObject;
			return (TokenType.NOTEQUALS == Operator.type) && leftResultObject != rightResultObject;
		}

		try
		{
			boolean result = false;

			switch (Operator.type)
			{
				// The char cases match single-character operator tokens, whose type is the
				// character itself; the multi-character operators use TokenType constants.
				case '<':
				{
					// Compared as doubles, so 2 < 2.5 is true across Integer and Double.
					if (leftResultObject instanceof Number && rightResultObject instanceof Number)
						result = (((Number) leftResultObject).doubleValue() < ((Number) rightResultObject).doubleValue());
					else
						return false;
				}
				break;

				case '>':
				{
					if (leftResultObject instanceof Number && rightResultObject instanceof Number)
						result = (((Number) leftResultObject).doubleValue() > ((Number) rightResultObject).doubleValue());
					else
						return false;
				}
				break;

				case TokenType.LESSTHANEQUALS:
				{
					if (leftResultObject instanceof Number && rightResultObject instanceof Number)
						result = (((Number) leftResultObject).doubleValue() <= ((Number) rightResultObject).doubleValue());
					else
						return false;
				}
				break;

				case TokenType.GREATERTHANEQUALS:
				{
					if (leftResultObject instanceof Number && rightResultObject instanceof Number)
						result = (((Number) leftResultObject).doubleValue() >= ((Number) rightResultObject).doubleValue());
					else
						return false;
				}
				break;

				case TokenType.DOUBLEEQUALS:
				{
					// When both sides have the same class, no conversion happens and the text
					// forms are compared directly.
					if (leftResultObject.getClass() != rightResultObject.getClass())
					{
						System.out.println(leftResultObject.getClass() + " does not equal " + rightResultObject.getClass());
						
						if (leftResultObject instanceof Number && rightResultObject instanceof Boolean)
						{
							// When a Number meets a Boolean, any nonzero number counts as true, so
							// 5 == true and 0 == false are both true.
							leftResultObject = (0.0 != ((Number) leftResultObject).doubleValue());

							if(_debug_) System.out.println("leftResultObject = " + leftResultObject);

							if (_debug_ && null != leftResultObject)
								System.out.println("leftResultObject = " + leftResultObject + " " + leftResultObject.getClass());
						}
						
						else if (rightResultObject instanceof Number && leftResultObject instanceof Boolean)
						{
							rightResultObject = (0.0 != ((Number) rightResultObject).doubleValue());

							if(_debug_) System.out.println("rightResultObject = " + rightResultObject);

							if (_debug_ && null != rightResultObject)
								System.out.println("rightResultObject = " + rightResultObject + " " + rightResultObject.getClass());
						}

						else if (leftResultObject instanceof Number && rightResultObject instanceof Number)
						{
							// Different Number classes are both widened to Double, so 1 == 1.0
							// compares "1.0" with "1.0" and is true.
							leftResultObject = ((Number) leftResultObject).doubleValue();
							rightResultObject = ((Number) rightResultObject).doubleValue();
						}
					}

					// The comparison goes through String.valueOf, so unrelated types can match by
					// text: String "1.0" equals Double 1.0, and String "true" equals Boolean true.
					result = String.valueOf(leftResultObject).equals(String.valueOf(rightResultObject));
				}
				break;

				case TokenType.NOTEQUALS:
				{
					if (leftResultObject.getClass() != rightResultObject.getClass())
					{
						System.out.println(leftResultObject.getClass() + " does not equal " + rightResultObject.getClass());
						
						if (leftResultObject instanceof Number && rightResultObject instanceof Boolean)
							leftResultObject = 0.0 != ((Number) leftResultObject).doubleValue();

						else if (rightResultObject instanceof Number && leftResultObject instanceof Boolean)
							rightResultObject = 0.0 != ((Number) rightResultObject).doubleValue();

						else if (leftResultObject instanceof Number && rightResultObject instanceof Number)
						{
							leftResultObject = ((Number) leftResultObject).doubleValue();
							rightResultObject = ((Number) rightResultObject).doubleValue();
						}
					}

					// Same conversions as ==, negated, so for non-null operands a != b always
					// equals !(a == b).
					result = ! String.valueOf(leftResultObject).equals(String.valueOf(rightResultObject));
				}
				break;

				case TokenType.LOGICALAND:
				{
					// Both sides must already be Boolean; numbers are not treated as truthy here,
					// so 1 && true gives false.
					if (leftResultObject instanceof Boolean && rightResultObject instanceof Boolean)
						result = ((boolean) leftResultObject) && ((boolean) rightResultObject);
					else
						return false;
				}
				break;

				case TokenType.LOGICALOR:
				{
					if (leftResultObject instanceof Boolean && rightResultObject instanceof Boolean)
						result = ((boolean) leftResultObject) || ((boolean) rightResultObject);
					else
						return false;
				}
				break;
                
                		default:
				{
                    // Any operator type not handled above ends here; this unchecked exception is
                    // not caught by the ClassCastException handler below.
                    throw new RuntimeException("Invalid Logical Operator Type: " + this.Operator);
				}

			}

            System.out.println("result = " + result);
            
			return result;

		}
        catch (ClassCastException ex)
		{
			// Both classes can be read here because null operands returned before the try block.
			throw new RuntimeException(String.format("%s is not the same type as %s",
					leftResultObject.getClass(), rightResultObject.getClass()), ex);
		}
	}

}
