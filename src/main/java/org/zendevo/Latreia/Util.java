package org.zendevo.Latreia;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date text here is always yyyy-MM-dd in and a long display form out, so a sort on the stored text
 * is also a date sort.
 */
public class Util {

	/**
	 * Turns a stored yyyy-MM-dd date into the text shown in the date list, for example
	 * "2026-03-07" becomes "Saturday, 7 March 2026". Text that is not such a date gives "".
	 */
	public static String formatDateForCalendarList(String date) {
		if (date == null) {
			return "";
		}
		SimpleDateFormat dbFormat = new SimpleDateFormat("yyyy-MM-dd");
		// Strict parsing, so a date such as 2026-02-30 gives "" instead of rolling over into
		// March.
		dbFormat.setLenient(false);
		Date dateObj;
		try {
			dateObj = dbFormat.parse(date);
		} catch (ParseException e) {
			return "";
		}
		return new SimpleDateFormat("EEEE, d MMMM yyyy").format(dateObj);
	}
}
