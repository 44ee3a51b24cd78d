/*
 * Gives scripts date and time values. The object token may be followed by .name with an optional
 * argument list, or directly by an argument list, which is treated as a format call. parse records
 * the name and any arguments. execute dispatches on the name ignoring case and returns a formatted
 * string, a day-of-week check, the current time in milliseconds, or the current time less
 * DateUtils.getStartOfHour().
 */
package com.lanlarex.scripting.objects;

import com.lanlarex.scripting.ExpressionEngine;
import com.lanlarex.scripting.exceptions.ScriptParserException;
import com.lanlarex.scripting.exceptions.UnexpectedTokenException;
import com.lanlarex.scripting.nodes.AbstractNode;
import com.lanlarex.tasker.lexer.TokenType;
import com.lanlarex.tasker.tasks.Scope;
import com.dallelor.janoslib.text.QuickDateFormat;
import com.dallelor.janoslib.utils.DateUtils;

import java.util.Calendar;

public class DateObject extends AbstractObjectCall {

    @Override
    public AbstractNode parse(ExpressionEngine parser) throws ScriptParserException {
        boolean shouldDebug = parser.shouldDebug();
        try {
            System.out.println("DateObject parser.currentToken() = " + parser.currentToken());

            parser.nextToken();

            if (parser.currentToken().checkType(TokenType.PERIOD)) {
                parser.nextToken();
                if (false == parser.currentToken().checkType(TokenType.IDENTIFIER)) {
                    throw new UnexpectedTokenException("FIELD OR METHOD NAME", parser.currentToken());
                }
                _fieldOrMethodName = parser.eatToken().content;

                // Names are matched exactly here, so only the lowercase spellings get their
                // argument lists parsed. Any other name, such as millisintohour, is taken with no
                // parentheses.
                switch (_fieldOrMethodName) {
                    case "now":
                    case "currentmillis": {
                        parseArguments(parser);
                        break;
                    }
                    case "format": {
                        parseArguments(parser);
                        break;
                    }
                    case "isday": {
                        parseArguments(parser);
                        break;
                    }
                    default:
                        break;
                }
            } else {
                // default method to call is format()
                _fieldOrMethodName = "format";

                System.out.println("DateObject parser.currentToken(): " + parser.currentToken());
                // date("MMMM dd") <- no dot operator here
                parseArguments(parser);
            }
        } catch (Exception ex) {
            parser.setDebug(shouldDebug);
            throw new ScriptParserException("unable to process date", ex);
        }

        return this;
    }

    @Override
    public Object execute(Scope scope) {
        boolean _debug_ = scope.isDebug();

        if ("format".equalsIgnoreCase(_fieldOrMethodName)) {
            if (_debug_) System.out.println("   _arguments.size() = " + _arguments.size());
            // The first argument is required and its string form is used as the QuickDateFormat
            // pattern.
            String formatString = _arguments.get(0).execute(scope).toString();
            if (_debug_) System.out.println("   formatString = " + formatString);

            QuickDateFormat dateFormat = new QuickDateFormat(formatString);
            long timeInMillis = System.currentTimeMillis();
            if (1 < _arguments.size()) {
                if (_debug_) System.out.println("   _arguments.get(1).toString() = " + _arguments.get(1).execute(scope).toString());
                // An optional second argument supplies the time in epoch milliseconds, and its
                // string form must parse as a long. Without it, the current time is formatted.
                timeInMillis = Long.valueOf(_arguments.get(1).execute(scope).toString());
            }
            if (_debug_) System.out.println("   timeInMillis = " + timeInMillis);

            String dateformat = dateFormat.format(timeInMillis);
            if (_debug_) System.out.println("   dateformat = " + dateformat);
            return dateformat;
        } else if ("isDay".equalsIgnoreCase(_fieldOrMethodName)) {
            Calendar cal = Calendar.getInstance();
            int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
            // Calendar numbers days from SUNDAY = 1 to SATURDAY = 7, so subtracting one gives a
            // zero-based index into the abbreviation array.
            String dayAbbrv = DateUtils.DAYS_OF_WEEK_ABBRV_ARRAY[dayOfWeek - 1];
            dayAbbrv = dayAbbrv.toLowerCase();

            String parameterString = _arguments.get(0).execute(scope).toString().toLowerCase();
            // This is a substring search on the lowercased argument: if today's abbreviation is
            // mon, an argument of Mon,Wed,Fri gives true.
            int index = parameterString.indexOf(dayAbbrv);
            boolean isDayValid = (-1 != index);

            if (_debug_) System.out.println("dayAbbrv: " + dayAbbrv + " = _parametersString: " + _arguments.get(0).toString() + ", index: " + index + " = " + isDayValid);

            return isDayValid;
        } else if ("currentmillis".equalsIgnoreCase(_fieldOrMethodName) || "now".equalsIgnoreCase(_fieldOrMethodName)) {
            // now and currentmillis are interchangeable, and any arguments parsed for them are
            // ignored.
            return System.currentTimeMillis();
        } else if ("millisintohour".equalsIgnoreCase(_fieldOrMethodName)) {
            return System.currentTimeMillis() - DateUtils.getStartOfHour();
        }

        // Unrecognised names evaluate to null.
        return null;
    }
}
