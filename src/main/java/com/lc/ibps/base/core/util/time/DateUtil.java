/*
 * Calendar-based date helpers in the JVM's default time zone. Each add or set helper copies the
 * date into a new Calendar, changes one field and returns a new Date, leaving the argument
 * untouched. compare is a null-tolerant strict "before" check.
 */
package com.lc.ibps.base.core.util.time;

import java.util.Calendar;
import java.util.Date;

/** 日期工具。 */
public final class DateUtil {

	private DateUtil() {
	}

	/** a 是否早于 b；任一为 null 时为 false。 */
	public static boolean compare(Date a, Date b) {
		// Null on either side gives false, and so do equal dates.
		if (a == null || b == null) {
			return false;
		}
		return a.before(b);
	}

	public static Date addDays(Date date, int days) {
		return add(date, Calendar.DAY_OF_MONTH, days);
	}

	public static Date setHours(Date date, int hours) {
		return set(date, Calendar.HOUR_OF_DAY, hours);
	}

	public static Date setMinutes(Date date, int minutes) {
		return set(date, Calendar.MINUTE, minutes);
	}

	public static Date setSeconds(Date date, int seconds) {
		return set(date, Calendar.SECOND, seconds);
	}

	public static Date setMilliseconds(Date date, int milliseconds) {
		return set(date, Calendar.MILLISECOND, milliseconds);
	}

	private static Date add(Date date, int field, int amount) {
		Calendar c = Calendar.getInstance();
		// A null date throws NullPointerException here.
		c.setTime(date);
		c.add(field, amount);
		return c.getTime();
	}

	private static Date set(Date date, int field, int value) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		// Calendar is lenient by default, so out-of-range values roll over: setHours(date, 25)
		// gives 01:00 on the next day.
		c.set(field, value);
		return c.getTime();
	}
}
