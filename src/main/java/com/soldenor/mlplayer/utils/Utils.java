package com.soldenor.mlplayer.utils;

import android.support.v4.app.FragmentActivity;
import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Utils {

	/**
	 * A message time as it reads from now: "刚刚" within a minute, "N分钟前" within an hour,
	 * "今天 10:05" and "昨天 10:05" for today and yesterday, "03-14 10:05" earlier this year and
	 * "2016-03-14 10:05" before that. The clock follows the device's 12/24-hour setting.
	 */
	public static String timeShowCompareNowMain(Date date, FragmentActivity activity) {
		if (date == null) {
			return "";
		}
		String clock = activity != null && !DateFormat.is24HourFormat(activity) ? "h:mm a" : "HH:mm";
		long now = System.currentTimeMillis();
		long diff = now - date.getTime();
		if (diff >= 0 && diff < 60 * 1000L) {
			return "刚刚";
		}
		if (diff >= 0 && diff < 60 * 60 * 1000L) {
			return (diff / (60 * 1000L)) + "分钟前";
		}
		Calendar then = Calendar.getInstance();
		then.setTime(date);
		Calendar today = Calendar.getInstance();
		if (isSameDay(then, today)) {
			return "今天 " + format(clock, date);
		}
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_YEAR, -1);
		if (isSameDay(then, yesterday)) {
			return "昨天 " + format(clock, date);
		}
		if (then.get(Calendar.YEAR) == today.get(Calendar.YEAR)) {
			return format("MM-dd " + clock, date);
		}
		return format("yyyy-MM-dd " + clock, date);
	}

	private static boolean isSameDay(Calendar a, Calendar b) {
		return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
				&& a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
	}

	private static String format(String pattern, Date date) {
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
	}
}
