/*
 * Formats Unix times given in seconds as date strings or relative Chinese phrases, and measures
 * how far today lies between two dates. The friendly formats compare calendar days through
 * daysBeforeToday, which zeroes the time of day of both sides, while the minute and hour phrases
 * use the raw millisecond difference. Each call builds its own SimpleDateFormat in the default
 * time zone, so no formatter is shared between threads.
 */
package com.solsazo.jobchat.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 时间工具类：传入的时间均为秒(Unix时间戳)
 */
public class TimeHelper {

	/**
	 * 秒 转 "yyyy-MM-dd"
	 */
	public static String getStandardTimeWithYeay(long seconds) {
		// Seconds times 1000 gives the milliseconds Date expects.
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(
				seconds * 1000));
	}

	/**
	 * 秒 转 "yyyy-MM-dd HH:mm:ss"
	 */
	public static String getStandardTimeWithYeayAndDate(long seconds) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(
				seconds * 1000));
	}

	/**
	 * 当前时间在开始日期到结束日期("yyyy-MM-dd")之间所占的比例，0到1；
	 * 未开始为0，已到结束日期为1，日期无法解析时为0
	 */
	public static float getProgress(String beginTime, String endTime) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		try {
			long begin = sdf.parse(beginTime).getTime();
			long end = sdf.parse(endTime).getTime();
			long today = System.currentTimeMillis();
			// Testing the end first means a begin equal to the end yields 1 or 0 and never divides
			// by zero. Example: a ten-day span with today four days past the begin gives 0.4.
			if (today >= end) {
				return 1.0f;
			} else if (today < begin) {
				return 0.0f;
			} else {
				return (float) (today - begin) / (end - begin);
			}
		} catch (ParseException e) {
			ExceptionUtil.handleException(e);
		}
		return 0.0f;
	}

	/**
	 * 带时刻的友好时间：今天 "HH:mm"，昨天 "昨天 HH:mm"，今年 "MM-dd HH:mm"，
	 * 其他 "yyyy-MM-dd HH:mm"
	 */
	public static String friendlyWithTime(String seconds) {
		// Long.valueOf throws NumberFormatException on non-numeric text. A future time gives
		// negative days and so takes one of the date formats.
		Date date = new Date(Long.valueOf(seconds) * 1000);
		int days = daysBeforeToday(date);
		if (days == 0) {
			return new SimpleDateFormat("HH:mm").format(date);
		} else if (days == 1) {
			return "昨天 " + new SimpleDateFormat("HH:mm").format(date);
		} else if (isThisYear(date)) {
			return new SimpleDateFormat("MM-dd HH:mm").format(date);
		}
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date);
	}

	/**
	 * 友好时间：刚刚、N分钟前、N小时前、昨天、前天、N天前，超过一周为 "yyyy-MM-dd"
	 */
	public static String friendlyTime(String seconds) {
		Date date = new Date(Long.valueOf(seconds) * 1000);
		long diff = System.currentTimeMillis() - date.getTime();
		int days = daysBeforeToday(date);
		if (days == 0) {
			if (diff < 60 * 1000) {
				return "刚刚";
			} else if (diff < 60 * 60 * 1000) {
				// Example: 90 minutes ago is 5,400,000 ms, past this branch, and the hour branch
				// divides it to "1小时前"; integer division always rounds down.
				return diff / (60 * 1000) + "分钟前";
			}
			return diff / (60 * 60 * 1000) + "小时前";
		} else if (days == 1) {
			return "昨天";
		} else if (days == 2) {
			return "前天";
		} else if (days > 2 && days <= 7) {
			return days + "天前";
		}
		// Days older than a week, and any future day, end here.
		return new SimpleDateFormat("yyyy-MM-dd").format(date);
	}

	/**
	 * 日期在今天之前的天数(按自然日)，今天为0，将来为负数
	 */
	private static int daysBeforeToday(Date date) {
		Calendar today = Calendar.getInstance();
		clearTime(today);
		Calendar day = Calendar.getInstance();
		day.setTime(date);
		clearTime(day);
		// Rounding absorbs days of 23 or 25 hours at daylight-saving changes: 23 hours is 0.96 of
		// a day and still counts as 1.
		return (int) Math.round((today.getTimeInMillis() - day
				.getTimeInMillis()) / (24 * 60 * 60 * 1000.0));
	}

	private static boolean isThisYear(Date date) {
		Calendar now = Calendar.getInstance();
		Calendar day = Calendar.getInstance();
		day.setTime(date);
		return now.get(Calendar.YEAR) == day.get(Calendar.YEAR);
	}

	private static void clearTime(Calendar calendar) {
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
	}
}
