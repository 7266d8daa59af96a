/*
 * Formats a Unix timestamp given in seconds as a date or time string. Flags chooses between a
 * pattern supplied by the caller and the platform's locale styles. Custom patterns first go
 * through convertMcToJavaFormat, which replaces a few whole-string tokens with their
 * SimpleDateFormat equivalents.
 */
package com.almevel.util;

import android.annotation.SuppressLint;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

@SuppressLint("SimpleDateFormat")
public class DateTime {

	public static String GetDateFormat(int Flags, int Date, String Format) {

		String result = "";
		// Casting to long before multiplying avoids int overflow. For example, Date=86400 becomes
		// 86400000 ms, and with Flags 0 and Format "yyyy-MM-dd" the result is "1970-01-02" in GMT.
		Date date = new Date((long)Date*1000);

		switch (Flags)
		{
		case 0:
			SimpleDateFormat formatter = new SimpleDateFormat(convertMcToJavaFormat(Format));
			formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
			result = formatter.format(date);
			break;

		case 1:
			// Flags 1 and 2 use the locale date styles in the device's default time zone, unlike
			// the custom pattern, which is fixed to GMT; any other flag falls back to the long
			// style.
			result = DateFormat.getDateInstance(DateFormat.SHORT).format(date);
			break;

		case 2:
			result = DateFormat.getDateInstance(DateFormat.LONG).format(date);
			break;

		default:
			result = DateFormat.getDateInstance(DateFormat.LONG).format(date);
			break;
		}

		return result;
	}

	public static String GetTimeFormat(int Flags, int Date, String Format) {

		String result = "";
		Date date = new Date((long)Date*1000);	
		DateFormat formatter = null; 

		switch (Flags)
		{
		// Times are always shown in GMT; an empty Format gives the medium style, and flag 1 is not
		// handled separately, so it also gets the medium style.
		case 0:
			if (Format.equals("")) {
				formatter = DateFormat.getTimeInstance(DateFormat.MEDIUM);
				formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
				result = formatter.format(date);
			}
			else {
				SimpleDateFormat formatter2 = new SimpleDateFormat(convertMcToJavaFormat(Format)); 
				formatter2.setTimeZone(TimeZone.getTimeZone("GMT"));
				result = formatter2.format(date);
			} 
			break;

		case 2:
			formatter = DateFormat.getTimeInstance(DateFormat.SHORT);
			formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
			result = formatter.format(date);
			break;

		default:
			formatter = DateFormat.getTimeInstance(DateFormat.MEDIUM);
			formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
			result = formatter.format(date);
			break;
		}
		return result;
	}

	/**
	 * Only an exact whole-string match is translated: "ddd" becomes the short standalone weekday,
	 * "dddd" the full one, and "tt" the AM/PM marker; any other string, such as "dd ddd", passes
	 * through unchanged.
	 */
	private static String convertMcToJavaFormat(String mcFormat) {

		String javaFormat;
		if (mcFormat.equals("ddd"))
		{
			javaFormat = "ccc";
		}
		else if (mcFormat.equals("dddd"))
		{
			javaFormat = "cccc";
		}
		else if (mcFormat.equals("tt"))
		{
			javaFormat = "a";
		}
		else
		{
			javaFormat = mcFormat;
		}
		return javaFormat;
	}
}
