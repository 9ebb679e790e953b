/*
 * Converts between Date instants and "yyyy/MM/dd HH:mm:ss" texts, and turns them into
 * locale-styled display strings. Every conversion goes through the private format and parse
 * helpers. Each helper builds a fresh formatter that is pinned to Locale.US and to one explicit
 * zone. The zone decides whether a text is read or written as UTC or as device-local time. The
 * display methods first parse a UTC or local text into an instant, then render it with the
 * device's DateFormat styles; a null or unparsable text gives null.
 */
package com.telderel.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates travel as "yyyy/MM/dd HH:mm:ss" texts: in UTC between the app and the server (and in the
 * local talk store), in local time only inside a screen. The display texts use the device's
 * locale.
 */
public class DateUtil {
	/**
	 * Zero-padded and 24-hour, so two texts in the same zone compare in time order as plain
	 * strings.
	 */
	private static final String DATE_TIME_PATTERN = "yyyy/MM/dd HH:mm:ss";
	private static final String DATE_PATTERN = "yyyy/MM/dd";
	private static final String TIME_PATTERN = "HH:mm:ss";

	/**
	 * 현재 시각 (local)
	 */
	public static String now() {
		return format(new Date(), DATE_TIME_PATTERN, TimeZone.getDefault());
	}

	/**
	 * 현재 시각 (UTC)
	 */
	public static String getDateTimeInUtc() {
		return format(new Date(), DATE_TIME_PATTERN, TimeZone.getTimeZone("UTC"));
	}

	/**
	 * 현재 날짜 (UTC)
	 */
	public static String getDateInUtc() {
		return format(new Date(), DATE_PATTERN, TimeZone.getTimeZone("UTC"));
	}

	public static double getDaysFromHours(long hours) {
		// The 24.0 makes this a floating-point division: 36 hours gives 1.5, where integer
		// division would give 1.
		return hours / 24.0;
	}

	/**
	 * Returns null when the text isn't a UTC date-time.
	 */
	public static Date getLocalDateTimeFromUtc(String utc) {
		// The text is read as UTC into an instant, and formatting that instant in the default zone
		// shows local time; for example, 00:30:00 UTC reads as 09:30 in a UTC+9 zone.
		return parse(utc, DATE_TIME_PATTERN, TimeZone.getTimeZone("UTC"));
	}

	public static String getLocalDateTimeStringFromUtc(String utc) {
		Date date = getLocalDateTimeFromUtc(utc);
		// Uses a MEDIUM date and a SHORT time in the device's locale and zone.
		return date == null ? null : DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(date);
	}

	public static String getLocalDateStringFromUtc(String utc) {
		Date date = getLocalDateTimeFromUtc(utc);
		return date == null ? null : DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
	}

	public static String getLocalTimeStringFromUtc(String utc) {
		Date date = getLocalDateTimeFromUtc(utc);
		return date == null ? null : DateFormat.getTimeInstance(DateFormat.SHORT).format(date);
	}

	/**
	 * @param local a local "yyyy/MM/dd HH:mm:ss" text
	 */
	public static String getLocalDateString(String local) {
		// Parsed in the default zone because the text is already local, so its wall-clock time is
		// not shifted.
		Date date = parse(local, DATE_TIME_PATTERN, TimeZone.getDefault());
		return date == null ? null : DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
	}

	/**
	 * @param local a local "yyyy/MM/dd HH:mm:ss" text
	 */
	public static String getLocalTimeString(String local) {
		Date date = parse(local, DATE_TIME_PATTERN, TimeZone.getDefault());
		return date == null ? null : DateFormat.getTimeInstance(DateFormat.SHORT).format(date);
	}

	/**
	 * Turns a local time as {@link #getLocalTimeString(String)} shows it into the UTC "HH:mm:ss" of
	 * that time today.
	 */
	public static String getUtcTimeFromLocal(String localTime) {
		if (localTime == null) {
			return null;
		}
		try {
			Calendar time = Calendar.getInstance();
			// Reads the device locale's SHORT time, the same format getLocalTimeString writes. The
			// parsed Date falls on the epoch day, so only its hour and minute are kept.
			time.setTime(DateFormat.getTimeInstance(DateFormat.SHORT).parse(localTime));

			// The time is moved onto today because the zone offset depends on the date. With
			// daylight saving, the epoch day could give a different offset; for example, 9:30 PM
			// in UTC+9 becomes "12:30:00".
			Calendar today = Calendar.getInstance();
			today.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY));
			today.set(Calendar.MINUTE, time.get(Calendar.MINUTE));
			// The SHORT format carries no seconds, so seconds and milliseconds are zeroed rather
			// than left at the current clock's values.
			today.set(Calendar.SECOND, 0);
			today.set(Calendar.MILLISECOND, 0);

			return format(today.getTime(), TIME_PATTERN, TimeZone.getTimeZone("UTC"));
		} catch (ParseException e) {
			return null;
		}
	}

	private static String format(Date date, String pattern, TimeZone zone) {
		// Locale.US keeps the digits ASCII in any device locale. A new SimpleDateFormat is built
		// on each call because instances are not thread-safe.
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
		format.setTimeZone(zone);
		return format.format(date);
	}

	private static Date parse(String text, String pattern, TimeZone zone) {
		if (text == null) {
			return null;
		}
		try {
			SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
			format.setTimeZone(zone);
			// Surrounding whitespace is trimmed so that it alone doesn't cause a ParseException
			// and a null result.
			return format.parse(text.trim());
		} catch (ParseException e) {
			return null;
		}
	}
}
