/*
 * Runs one daemon thread that takes each message from a shared MessagePump, posts it back onto
 * that pump, and then hands it to every registered listener in registration order. postMessage
 * lets other classes queue messages on the same pump.
 */
package com.dallelor.xchange;

import com.dallelor.system.MessagePump;
import com.dallelor.system.SystemMsg;

import java.util.Vector;

public class MessagePumpEngine
		implements Runnable
{

	private static MessagePumpEngine THIS = new MessagePumpEngine();
	private final static MessagePump MESSAGE_PUMP = new MessagePump();
	/**
	 * Guarded by its own lock in add, remove and dispatch.
	 */
	private final static Vector LISTENERS = new Vector();
	private static Thread _thread;

	public static void addListener(MessagePumpListener listener)
	{
		synchronized (LISTENERS) {
			LISTENERS.addElement(listener);
		}
	}

	public static void removeListener(MessagePumpListener listener)
	{
		synchronized (LISTENERS) {
			LISTENERS.removeElement(listener);
		}
	}

	public static void start()
	{
		//don't create another one if is already created
		if (null == _thread) {
			//Start Message Pump Engine
			_thread = new Thread(THIS);
			_thread.setName("message-pump-engine");
			// Daemon, so this endless loop does not keep the JVM running.
			_thread.setDaemon(true);
			_thread.start();
		}
	}

	public void run()
	{
		MESSAGE_PUMP.open();

		while (true) {
			SystemMsg systemMsg = MESSAGE_PUMP.getMessage();
			MESSAGE_PUMP.postMessage(systemMsg);

			// Listeners run while the lock is held, so add or remove calls wait until the current
			// message has reached every listener.
			synchronized (LISTENERS) {
				for (int i = 0; i < LISTENERS.size(); i++) {
					MessagePumpListener listener = (MessagePumpListener) LISTENERS.elementAt(i);
					listener.messageReceived(systemMsg, MESSAGE_PUMP);
				}
			}
		}
	}

	public static void postMessage(SystemMsg msg)
	{
		MESSAGE_PUMP.postMessage(msg);
	}
}
