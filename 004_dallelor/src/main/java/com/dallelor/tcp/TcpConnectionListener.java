package com.dallelor.tcp;

import java.util.EventObject;

/**
 * Callbacks from a connection. ClientConnection passes itself as the event source.
 */
public interface TcpConnectionListener
{
	void connectionEstablished(EventObject evt);
	void connectionClosed(EventObject evt);
	
	/**
	 * Subscribe to this event to be notified of any messages that arrive on this connection.
	 */
	void messageReceived(MessageReceivedEvent evt);
}
