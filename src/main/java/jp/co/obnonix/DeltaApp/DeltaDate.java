/*
 * Converts calendar fields read in Japan time into Unix seconds.
 */
package jp.co.obnonix.DeltaApp;

import java.util.Calendar;
import java.util.TimeZone;

public class DeltaDate {
	public static long ConvertDatetimeJST(int y, int m, int d, int h, int mi, int s){

		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
		// y counts years from 1900, and m is zero-based as Calendar.MONTH expects, so m = 0 is
		// January.
		cal.set(Calendar.YEAR,  y + 1900);
		cal.set(Calendar.MONTH, m);
		cal.set(Calendar.DATE,  d);
		cal.set(Calendar.HOUR_OF_DAY, h);
		cal.set(Calendar.MINUTE,mi);
		cal.set(Calendar.SECOND,s);
		cal.set(Calendar.MILLISECOND,0);

		return cal.getTimeInMillis() / 1000;
	}
}
