/*
 * Small date helpers built on a Calendar in the default time zone. Each shift returns a new Date
 * and leaves its argument unchanged, and null inputs fall back to a default or the current time.
 */
package com.peltetia.qtest.migrate.common.util;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;

public final class DateUtil {
	private DateUtil() {
	}

	public static Date now() {
		return new Date();
	}

	/**
	 * field is a Calendar constant such as Calendar.MONTH, and a negative value moves backward.
	 */
	public static Date computeDate(Date fromDate, int field, int value) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(fromDate);
		calendar.add(field, value);
		return calendar.getTime();
	}

	public static Date tryParseAsTimestamp(Object date) {
		return tryParseAsTimestamp(date, null);
	}

	/**
	 * Any non-Timestamp input, including null, yields defaultValue; a Timestamp becomes a plain
	 * Date with the same millisecond time.
	 */
	public static Date tryParseAsTimestamp(Object date, Date defaultValue) {
		if (date != null && date instanceof Timestamp) {
			Timestamp t = (Timestamp) date;
			return null == t ? defaultValue : new Date(t.getTime());
		}
		return defaultValue;
	}

	/**
	 * A null date uses defaultValue, or the current time if that is also null.
	 */
	public static Date addDay(Date date, int offset, Date defaultValue) {
		Calendar c = Calendar.getInstance();
		if (null == defaultValue) {
			defaultValue = new Date();
		}
		c.setTime(date == null ? defaultValue : date);
		c.add(Calendar.DATE, offset);
		return c.getTime();
	}

	public static Date addHours(Date date, int offset) {
		Calendar c = Calendar.getInstance();
		c.setTime(date == null ? new Date() : date);
		c.add(Calendar.HOUR, offset);
		return c.getTime();
	}
}
