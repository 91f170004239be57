/*
 * Builds date and date-range labels for charts in yyyy/MM/dd form through Android's DateFormat,
 * with ranges joined by a hyphen. Each method works on a fresh Calendar, so the time of day stays
 * as the current time but never shows in the output.
 */
package com.soldenor.mlplayer.ui;

import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Date;

public class ChartUtils 
{

	public static final String YEAR_TO_DAY = "yyyy/MM/dd";
	
	public static String date2String(Date date) {
		String t = DateFormat.format(YEAR_TO_DAY, date).toString();
		return t;
	}

	/**
	 * Month is 1-based here, so getDayStr(2024, 3, 5) sets Calendar month 2 and gives 2024/03/05.
	 */
	public static String getDayStr(int year, int month, int day) {
		Calendar c = Calendar.getInstance();
		c.set(year, month - 1, day);
		return DateFormat.format(YEAR_TO_DAY, c.getTime()).toString();
	}
	
	public static String getWeekFromDate(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		int w = c.get(Calendar.DAY_OF_WEEK);
		// Step back to the most recent Friday; the range runs Friday to Thursday
		if (w < Calendar.FRIDAY)
			w = Calendar.FRIDAY - w - 7;
		else
			w = Calendar.FRIDAY - w;
		// On a Wednesday (4) the offset is 6 - 4 - 7 = -5, which lands on the Friday before. On a
		// Saturday (7) it is -1, and on a Friday it is 0. Adding 6 more days gives the Thursday
		// that ends the range.
		c.add(Calendar.DATE, w);
		Date d1 = c.getTime();
		c.add(Calendar.DATE, 6);
		Date d2 = c.getTime();
		
		String t = DateFormat.format(YEAR_TO_DAY, d1)
				.toString()
				+ "-"
				+ DateFormat.format(YEAR_TO_DAY, d2).toString();
		return t;
	}

	/**
	 * Unlike getDayStr, month is 0-based here. getMonthStr(2024, 1) gives 2024/02/01-2024/02/29
	 * from the month's actual length.
	 */
	public static String getMonthStr(int year, int month) {
		Calendar c = Calendar.getInstance();
		c.set(year, month, 1);
		Date start = c.getTime();
		int day = c.getActualMaximum(Calendar.DATE);
		c.set(Calendar.DATE, day);
		Date end = c.getTime();
		String t = DateFormat.format(YEAR_TO_DAY, start)
				.toString()
				+ "-"
				+ DateFormat.format(YEAR_TO_DAY, end).toString();
		return t;
	}

	public static String getQuartStrs(int year, int quart) {
		// Quarters 1 to 4 map to 0-based first and last months, so quarter 2 gives s = 3 (April)
		// and e = 5 (June).
		int s = (quart - 1) * 3;
		int e = quart * 3 - 1;
		Calendar c = Calendar.getInstance();
		c.set(Calendar.YEAR, year);
		c.set(Calendar.MONTH, s);
		c.set(Calendar.DAY_OF_MONTH, 1);
		Date d1 = c.getTime();
		c.set(Calendar.MONTH, e);
		c.set(Calendar.DAY_OF_MONTH, 1);
		int max = c.getActualMaximum(Calendar.DATE);
		c.set(Calendar.DAY_OF_MONTH, max);
		Date d2 = c.getTime();
		String t = DateFormat.format(YEAR_TO_DAY, d1)
				.toString()
				+ "-"
				+ DateFormat.format(YEAR_TO_DAY, d2).toString();
		return t;
	}

	public static String getYearStrs(int year) {
		Calendar c = Calendar.getInstance();
		c.set(year, Calendar.JANUARY, 1);
		Date d1 = c.getTime();
		c.set(Calendar.MONTH, Calendar.DECEMBER);
		int max = c.getActualMaximum(Calendar.DATE);
		c.set(Calendar.DAY_OF_MONTH, max);
		Date d2 = c.getTime();
		String t = DateFormat.format(YEAR_TO_DAY, d1)
				.toString()
				+ "-"
				+ DateFormat.format(YEAR_TO_DAY, d2).toString();
		return t;
	}

}
