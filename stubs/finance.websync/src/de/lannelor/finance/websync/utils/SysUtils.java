/*
 * STAND-IN for the companion plug-in Finance.Websync (not available here): the system helpers the
 * project calls, written from their callers.
 */
package de.lannelor.finance.websync.utils;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

public class SysUtils {

	/** Folder where the support pack is collected before it is zipped; ends with the separator. */
	public static final String SUPPORT_TEMP_PATH = new File(System.getProperty("java.io.tmpdir"), "finance.websync-supportpack").getAbsolutePath() + File.separator;

	/** Midnight of the given day; the month counts from 0 as in Calendar. */
	public static Date getDate(int year, int month, int day) {
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set(year, month, day, 0, 0, 0);
		return cal.getTime();
	}

	/** Calendar.DAY_OF_WEEK of the date: 1 Sunday ... 7 Saturday. */
	public static int getWeekDay(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return cal.get(Calendar.DAY_OF_WEEK);
	}
}
