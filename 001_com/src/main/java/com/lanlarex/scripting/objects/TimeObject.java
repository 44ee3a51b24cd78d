/*
 * Evaluates time-of-day comparisons in scripts, written as name.isbefore("hh:mm") or
 * name.isafter("hh:mm"). parse consumes the object token and, after a period, the method name, and
 * it parses arguments only for those two names. execute evaluates the first argument, turns it
 * into a timestamp for today through getTargetTime and compares that with the current clock. Any
 * other name returns null.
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

public class TimeObject extends AbstractObjectCall {

	@Override
	public AbstractNode parse(ExpressionEngine parser) throws ScriptParserException {
		boolean shouldDebug = parser.shouldDebug();
		try {
			System.out.println("TimeObject parser.currentToken() = " + parser.currentToken());

			parser.nextToken();

			if(parser.currentToken().checkType(TokenType.PERIOD)) {

				parser.nextToken();

				if(!parser.currentToken().checkType(TokenType.IDENTIFIER)) {
					throw new UnexpectedTokenException("FIELD OR METHOD NAME", parser.currentToken());
				}

				_fieldOrMethodName = parser.eatToken().content;

				switch(_fieldOrMethodName) {
					case "isbefore":
						parseArguments(parser);
						break;

					case "isafter":
						parseArguments(parser);
						break;
				}
			} else {
				parseArguments(parser);
			}

			return this;

		} catch(Exception ex) {
			// Puts the parser's debug flag back to the value it had on entry, then wraps the
			// failure.
			parser.setDebug(shouldDebug);
			throw new ScriptParserException("unable to process date", ex);
		}

	}

	@Override
	public Object execute(Scope scope) {

		scope.isDebug();

		if("isbefore".equalsIgnoreCase(_fieldOrMethodName)) {
			long targetTime = getTargetTime(_arguments.get(0).execute(scope).toString());

			long currentTime = System.currentTimeMillis();

			System.out.println("targetTime: " + QuickDateFormat.getDefault().format(targetTime) + ", currentTime: " + QuickDateFormat.getDefault().format(currentTime));

			// Both comparisons are strict, so at exactly the target millisecond isbefore and
			// isafter both give false.
			return currentTime < targetTime;
		} else if("isafter".equalsIgnoreCase(_fieldOrMethodName)) {
			long targetTime = getTargetTime(_arguments.get(0).execute(scope).toString());

			long currentTime = System.currentTimeMillis();

			System.out.println("targetTime: " + QuickDateFormat.getDefault().format(targetTime) + ", currentTime: " + QuickDateFormat.getDefault().format(currentTime));

			return currentTime > targetTime;
		}

		return null;
	}

	/**
	 *
	 * @param timeOfDayString is a string in the format of "hh:mm"
	 * @return the given time of day today, in milliseconds
	 */
	private long getTargetTime(String timeOfDayString) {
		System.out.println(String.format("getTargetTime: %s", timeOfDayString));
		
		int colonPos = timeOfDayString.indexOf(":");

		// A colon is required: without one, indexOf gives -1 and substring throws. For example,
		// "14:30" gives 870 minutes, or 52,200,000 ms past the start of day. Hours are not
		// bounded, so "25:00" lands in the following day.
		int hour = Integer.parseInt(timeOfDayString.substring(0, colonPos));
		int minute = Integer.parseInt(timeOfDayString.substring(colonPos + 1));

		long dayOffsetInMinutes = (long) hour * 60 + (long) minute;

		long dayOffsetInMillis = dayOffsetInMinutes * 60 * 1000;

		long startOfDay = DateUtils.getStartOfDay();

		long targetTime = startOfDay + dayOffsetInMillis;

		return targetTime;
	}

}
