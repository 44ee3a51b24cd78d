/*
 * Callback for each pumped message, given the pump for posting replies.
 */
package com.dallelor.xchange;

import com.dallelor.system.MessagePump;
import com.dallelor.system.SystemMsg;

public interface MessagePumpListener
{
	public void messageReceived(SystemMsg systemMsg, MessagePump messagePump);
}
