/*
 * Holds one wind-speed sample together with the time it was read.
 */
package com.dallelor.modbushttppost;

public class WindSpeedEntry
{
	public long Timestamp;
	public double Speed;

	public WindSpeedEntry(long timestamp, double speed)
	{
		this.Timestamp = timestamp;
		this.Speed = speed;
	}
}
