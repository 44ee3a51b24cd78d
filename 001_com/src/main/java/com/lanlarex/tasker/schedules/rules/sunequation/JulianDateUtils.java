/*
 * Converts between day numbers and java.util.Date, both anchored on 1 January 2000 in the default
 * time zone. getJulianDate counts whole days elapsed since that midnight, while
 * getDateFromJulianDate counts from noon of that day, adds the fractional day as time of day, and
 * then shifts by the zone offset.
 */
package com.lanlarex.tasker.schedules.rules.sunequation;

import java.util.Date;

public class JulianDateUtils {
	public static int getJulianDate() {
        Date d = new Date(100, 0, 1, 0, 0, 0);
        long daysPastMillis = System.currentTimeMillis() - d.getTime();
        int daysPast = (int)(daysPastMillis / (24 * 3600 * 1000));
        return daysPast;
	}
	
	public static Date getDateFromJulianDate(double julianDate) {
		int daysPast = (int)julianDate;
		// Example: 2451546.25 gives daysPast2000 = 1, so the time is noon on 2 January 2000 plus
		// 0.25 × 24 h, which is 18:00 before the zone shift.
		int daysPast2000 = daysPast - 2451545;
		
        Date year2000Date = new Date(100, 0, 1, 0, 0, 0);
        long timeInMillis = year2000Date.getTime();
        long millisAtNoon = timeInMillis + (12 * 3600 * 1000);
        // The long literal makes the product long, since a few thousand days times 86,400,000 ms
        // would overflow int.
        long daysPast2000Millis = daysPast2000 * (24 * 3600 * 1000L);
        millisAtNoon += daysPast2000Millis;

        double frationalPart = julianDate - daysPast;
        double secondsIntoDay = 24 * 3600 * frationalPart;

        long millis = (long)(millisAtNoon + (secondsIntoDay * 1000)); // at this point, in UTC, whereas we want local time
        Date date = new Date(millis);
        
        // adjust time for localization
        long timezoneOffset = year2000Date.getTimezoneOffset() * -60 * 1000;
        millis += timezoneOffset;
        date = new Date(millis); 
        
        return date;
	}
}
