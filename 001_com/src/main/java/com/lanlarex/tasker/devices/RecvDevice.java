/*
 * Devices that can read a reply back as bytes; a failure surfaces as an exception.
 */
package com.lanlarex.tasker.devices;

public interface RecvDevice
{
	byte[] receive() throws Exception;
}
