/*
 * Converts between wall-clock time in the device's default time zone and whole seconds since the
 * Unix epoch, returned as int.
 */
package com.pelredor.whatson.easymindmap.utils;

import java.util.Calendar;
import java.util.TimeZone;

public class MTimeUtils {

	/**
	 * Clears hour, minute and second; leftover milliseconds are dropped by the division, giving
	 * local midnight today.
	 */
	public static int getTodayZeroSeconds() {
		Calendar cl = Calendar.getInstance();
		cl.set(Calendar.HOUR_OF_DAY, 0);
		cl.set(Calendar.MINUTE, 0);
		cl.set(Calendar.SECOND, 0);
		return (int) (cl.getTimeInMillis() / 1000);
	}

	public static int getCurrentSeconds() {
		Calendar cl = Calendar.getInstance();
		return (int) (cl.getTimeInMillis() / 1000);
	}
	/**
	 * Formats as year-MM-dd HH:mm:ss in the default time zone, adding 1 to the month because
	 * Calendar months start at 0.
	 */
	public static String secondsToTimeStr(long seconds){
		Calendar c = Calendar.getInstance(TimeZone.getDefault());
		c.setTimeInMillis(seconds*1000);
		return c.get(Calendar.YEAR)+"-"+String.format("%02d",(c.get(Calendar.MONTH)+1))+"-"+String.format("%02d",c.get(Calendar.DATE))
				+" "+String.format("%02d",c.get(Calendar.HOUR_OF_DAY))+":"+String.format("%02d",c.get(Calendar.MINUTE))
				+":"+String.format("%02d",c.get(Calendar.SECOND));
	}
}
