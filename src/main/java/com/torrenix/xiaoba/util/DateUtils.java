/*
 * Supplies shared date formatters and a month-name lookup. formator writes and reads the
 * "yyyy-MM-dd HH:mm:ss" text that SettingUtils keeps for dates, so both sides depend on the same
 * pattern. getMonthCN(Date) wraps the date in a Calendar in the default time zone and hands it to
 * getMonthCN(Calendar), which maps the zero-based MONTH field to a Chinese month name.
 */
package com.torrenix.xiaoba.util;

import android.annotation.SuppressLint;

import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

@SuppressLint("SimpleDateFormat") public class DateUtils extends MiaoUtils {

	/**
	 * The one-argument format(Date) and parse(String) calls go through these two overloads, so
	 * synchronizing them lets only one thread at a time use this shared instance.
	 */
	final public static SimpleDateFormat formator = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss") {
		// Shared by the worker threads: one parse or format at a time.
		@Override
		public synchronized StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos) {
			return super.format(date, toAppendTo, pos);
		}

		@Override
		public synchronized Date parse(String text, ParsePosition pos) {
			return super.parse(text, pos);
		}
	};
	/**
	 * These three shared instances do not have the synchronized overrides that formator has.
	 */
	final public static SimpleDateFormat updateTimeFormator = new SimpleDateFormat("MM-dd HH:mm");
	final public static SimpleDateFormat albumTimeFormator = new SimpleDateFormat("yyyy.MM.dd");
	
	final static SimpleDateFormat imageNameFormator = new SimpleDateFormat("yyyyMMdd_HHmmss");

	public static String getMonthCN(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		return getMonthCN(c);
	}

	/**
	 * Each Calendar month constant has its own label, so MONTH 11, for example, matches DECEMBER.
	 * Any other value falls to the default branch, which returns a fixed string, never null.
	 */
	public static String getMonthCN(Calendar c) {
		String monthStr = null;
		switch (c.get(Calendar.MONTH)) {
		case Calendar.JANUARY:
			monthStr = "一月";
			break;
		case Calendar.FEBRUARY:
			monthStr = "二月";
			break;
		case Calendar.MARCH:
			monthStr = "三月";
			break;
		case Calendar.APRIL:
			monthStr = "四月";
			break;
		case Calendar.MAY:
			monthStr = "五月";
			break;
		case Calendar.JUNE:
			monthStr = "六月";
			break;
		case Calendar.JULY:
			monthStr = "七月";
			break;
		case Calendar.AUGUST:
			monthStr = "八月";
			break;
		case Calendar.SEPTEMBER:
			monthStr = "九月";
			break;
		case Calendar.OCTOBER:
			monthStr = "十月";
			break;
		case Calendar.NOVEMBER:
			monthStr = "十一月";
			break;
		case Calendar.DECEMBER:
			monthStr = "十二月";
			break;
		default:
			monthStr = "猴年马月";
		}
		return monthStr;
	}
}
