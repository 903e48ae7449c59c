/*
 * Static helpers for protocol formatting and time handling: they pad CRC and binary strings, parse
 * nullable numbers, convert between Calendars, epoch milliseconds and dd/MM/yyyy HH:mm:ss text,
 * and encode coordinates as fixed-width degree-minute strings with a hemisphere letter. The
 * methods share no state. The date helpers either shift an instant by the Europe/Rome offset and
 * print it in UTC, or print it directly in a chosen zone. The offset is the raw offset plus the
 * DST savings when the instant falls in daylight time.
 */
package mc.demo.apps.remconfig.classes;

import android.annotation.SuppressLint;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public final class RemConfigUtils {

	/**
	 * Left-pads to four characters with zeros, so "A1" becomes "00A1"; input of four or more
	 * characters comes back unchanged.
	 */
	public static String CRCLeftZeroPadding(String inCRC) {
		StringBuilder sb = null;
		try {
			sb = new StringBuilder(inCRC);
			if (sb.length() < 4) {
				String zeroes = "";
				// The bound reads sb.length(), which stays fixed inside the loop because only
				// zeroes grows.
				for (int i = 0 ; i < 4 - sb.length(); i++) {
					zeroes = zeroes + "0";
				}
				sb.insert(0, zeroes);
			}
		} finally {
			sb.toString();
		}
		return sb.toString();
	}

	/**
	 * Parses hex into an int and left-pads its binary form to 16 digits: "1F" is 31, then "11111",
	 * then "0000000000011111". Wider values keep their full length, and values above 7FFFFFFF make
	 * parseInt throw.
	 */
	public static String  HexToBin(String inString)  {
		    String binary = Integer.toBinaryString(Integer.parseInt(inString, 16));
		    binary = String.format("%1$16s", binary).replace(" ", "0");
		    return binary;
    }

	/**
	 * Change of base through natural logs, so log2(8) is 3 up to floating-point rounding.
	 */
	public static double log2(double num) {
		return (Math.log(num) /  Math.log(2));
	}
	
	/**
	 * True only when the first character is an ASCII capital: "Abc" gives true and "aBC" false. An
	 * empty string throws.
	 */
	public static boolean HasCapital(String str) {
		char c;
		boolean result = false;
		c = str.charAt(0);
		if ((c >= 'A') && (c <= 'Z')) {
			result = true;
		}
		return result;
	}
	
	/**
	 * Null becomes 0; any non-numeric text throws NumberFormatException.
	 */
	public static int internalParseInteger(String n) {
		int result;
		if (n == null) {
			result = 0;
		} else {
			result = Integer.parseInt(n);
		}
		return result;
	}
	
	/**
	 * Null becomes 0.0; any other text follows Double.parseDouble.
	 */
	public static Double internalParseDouble(String n) {
		Double result;
		if (n == null) {
			result = Double.valueOf(0);
		} else {
			result = Double.parseDouble(n);
		}
		return result;
	}
	
	/**
	 * Parses dd/MM/yyyy HH:mm:ss in the device's default zone; null gives null, and text in
	 * another layout throws ParseException.
	 */
	@SuppressLint("SimpleDateFormat")
	public static Calendar stringDateToCalendar(String inDateString) throws ParseException {
		if (inDateString == null) {
			return null;
		}
		Calendar inDate = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		inDate.setTime(sdf.parse(inDateString));
		return inDate;
	}

	/**
	 * The Rome offset is taken from the original instant. In summer it is one hour raw plus one
	 * hour DST, so 10:00:00 UTC prints as 12:00:00.
	 */
	@SuppressLint("SimpleDateFormat")
	public static String calendarDateToString(Calendar inDate) {
		if (inDate == null) {
			return null;
		}
		Calendar cc = Calendar.getInstance();
		cc.setTime(inDate.getTime());
		TimeZone timeZone = TimeZone.getTimeZone("Europe/Rome");
		int timeOffset = 0;
		if (timeZone.inDaylightTime(inDate.getTime())) {
			timeOffset = timeZone.getDSTSavings();
		}
		// Shifts the instant by the Rome offset and formats it as UTC, which gives the Rome time.
		cc.add(Calendar.MILLISECOND, timeZone.getRawOffset() + timeOffset);
		DateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		return formatter.format(cc.getTime());
	}

	/**
	 * Prints the instant through the formatter's Rome zone instead of shifting the Calendar.
	 */
	@SuppressLint("SimpleDateFormat")
	public static String formatCalendarDateToString(Calendar inDate) {
		if (inDate == null) {
			return null;
		}
		TimeZone timeZone = TimeZone.getTimeZone("Europe/Rome");
		DateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		formatter.setTimeZone(timeZone);
		return formatter.format(inDate.getTime());
	}

	/**
	 * The returned instant is moved forward by the Rome offset, so its fields show Rome time only
	 * when read in UTC; it is not the same instant as inDate.
	 */
	@SuppressLint("SimpleDateFormat")
	public static Calendar longDateToCalendarLocal(long inDate) {
		Calendar cc = Calendar.getInstance();
		cc.setTimeInMillis(inDate);
		TimeZone timeZone = TimeZone.getTimeZone("Europe/Rome");
		int timeOffset = 0;
		if (timeZone.inDaylightTime(cc.getTime())) {
			timeOffset = timeZone.getDSTSavings();
		}
		cc.add(Calendar.MILLISECOND, timeZone.getRawOffset() + timeOffset);
		return cc;
	}

	/**
	 * Epoch-millisecond form of calendarDateToString: shift by the Rome offset, then format as
	 * UTC.
	 */
	@SuppressLint("SimpleDateFormat")
	public static String longDateToString(long inDate) {
		Calendar cc = Calendar.getInstance();
		cc.setTimeInMillis(inDate);
		TimeZone timeZone = TimeZone.getTimeZone("Europe/Rome");
		int timeOffset = 0;
		if (timeZone.inDaylightTime(cc.getTime())) {
			timeOffset = timeZone.getDSTSavings();
		}
		cc.add(Calendar.MILLISECOND, timeZone.getRawOffset() + timeOffset);
		DateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		return formatter.format(cc.getTime());
	}
	
	/**
	 * Wraps the milliseconds in a default-zone Calendar with no shift.
	 */
	public static Calendar longDateToCalendarUTC(long inDate) {
		Calendar cc = Calendar.getInstance();
		cc.setTimeInMillis(inDate);
		return cc;
	}

	/**
	 * Prints the instant's UTC wall time with no offset applied.
	 */
	@SuppressLint("SimpleDateFormat")
	public static String calendarDateToStringUTC(Calendar inDate) {
		if (inDate == null) {
			return null;
		}
		Calendar cc = Calendar.getInstance();
		cc.setTime(inDate.getTime());
		DateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		return formatter.format(cc.getTime());
	}

	/**
	 * Moves the instant back by the Rome offset and then formats it in Rome, so the output shows
	 * the UTC wall time in the caller's pattern. For example, 10:00 UTC in summer becomes 08:00
	 * UTC, printed in Rome as "10:00" with "HH:mm". The DST test uses the unshifted instant.
	 */
	@SuppressLint("SimpleDateFormat")
	public static String formatLocalCalendarDateToStringUTC(Calendar inDate,String format) {
		if (inDate == null) {
			return null;
		}
		Calendar cc = Calendar.getInstance();
		cc.setTime(inDate.getTime());
		TimeZone timeZone = TimeZone.getTimeZone("Europe/Rome");
		int timeOffset = 0;
		if (timeZone.inDaylightTime(inDate.getTime())) {
			timeOffset = timeZone.getDSTSavings();
		}
		cc.add(Calendar.MILLISECOND, - (timeZone.getRawOffset() + timeOffset));
		DateFormat formatter = new SimpleDateFormat(format);
		formatter.setTimeZone(timeZone);
		return formatter.format(cc.getTime());
	}

	/**
	 * Encodes as degrees, minutes and thousandths of a minute, each truncated and zero-padded,
	 * then N or S. 45.5 gives 45, 30 and 0, so "4530000N", and -45.5 gives "4530000S".
	 */
	public static String LatitudeStr(double latitudeCoord) {
		int signum = 1;
		String result = "";
		if (latitudeCoord < 0) {
			signum = -1;
		}
		// The sign survives only as the hemisphere letter; -0.0 is not below zero and gets N.
		latitudeCoord = Math.abs(latitudeCoord);

		int gradi = (int) latitudeCoord;
		double minuti = (latitudeCoord - gradi) * 60;
		int minutiInt = (int) minuti;

		// The fraction of a minute is cut to three digits, not rounded.
		double minutiDec = (minuti - minutiInt) * 1000;
		int minutiDecInt = (int) minutiDec;

		String formatString = Integer.toString(gradi);
		String totZero = "";
		// Zeros are added only up to the field width; wider values are not shortened.
		for (int j = 0; j < (2 - formatString.length()); j++) {
			totZero = totZero + "0";
		}
		formatString = totZero + formatString;
		result = result + formatString;

		formatString = Integer.toString(minutiInt);
		totZero = "";
		for (int j = 0; j < (2 - formatString.length()); j++) {
			totZero = totZero + "0";
		}
		formatString = totZero + formatString;
		result = result + formatString;

		formatString = Integer.toString(minutiDecInt);
		totZero = "";
		for (int j = 0; j < (3 - formatString.length()); j++) {
			totZero = totZero + "0";
		}
		formatString = totZero + formatString;
		result = result + formatString;

		if (signum == -1) {
			result = result + "S";
		} else {
			result = result + "N";
		}
		return result;
	}

	/**
	 * Same layout as LatitudeStr but with a three-digit degree field and E or W: -7.25 gives 7, 15
	 * and 0, so "00715000W".
	 */
	public static String LongitudeStr(double longitudeCoord) {
		int signum = 1;
		String result = "";
		if (longitudeCoord < 0) {
			signum = -1;
		}
		longitudeCoord = Math.abs(longitudeCoord);

		int gradi = (int) longitudeCoord;
		double minuti = (longitudeCoord - gradi) * 60;
		int minutiInt = (int) minuti;

		double minutiDec = (minuti - minutiInt) * 1000;
		int minutiDecInt = (int) minutiDec;

		String formatString = Integer.toString(gradi);
		String totZero = "";
		for (int j = 0; j < (3 - formatString.length()); j++) {
			totZero = totZero + "0";
		}
		formatString = totZero + formatString;
		result = result + formatString;

		formatString = Integer.toString(minutiInt);
		totZero = "";
		for (int j = 0; j < (2 - formatString.length()); j++) {
			totZero = totZero + "0";
		}
		formatString = totZero + formatString;
		result = result + formatString;

		formatString = Integer.toString(minutiDecInt);
		totZero = "";
		for (int j = 0; j < (3 - formatString.length()); j++) {
			totZero = totZero + "0";
		}
		formatString = totZero + formatString;
		result = result + formatString;

		if (signum == -1) {
			result = result + "W";
		} else {
			result = result + "E";
		}
		return result;
	}
}
