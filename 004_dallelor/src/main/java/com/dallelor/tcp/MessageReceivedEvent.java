/*
 * Event carrying a received message object, along with the source that raised it.
 */
package com.dallelor.tcp;

import java.util.EventObject;

public class MessageReceivedEvent extends EventObject
{
	private Object _message;

	public MessageReceivedEvent(Object source, Object message)
	{
		super(source);
		_message = message;
	}

	public Object getMessage()
	{
		return _message;
	}
}
