/*
 * Devices that accept raw bytes to transmit; a failure surfaces as an exception.
 */
package com.lanlarex.tasker.devices;

public interface SendDevice
{
	void send(byte[] message) throws Exception;
}
