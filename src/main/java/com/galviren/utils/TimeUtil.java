package com.galviren.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 聊天时间显示
 */
public class TimeUtil {

	private static final String FORMAT = "yyyy-MM-dd HH:mm:ss";

	/**
	 * 当前本地时间 "yyyy-MM-dd HH:mm:ss"
	 */
	public static String getServerTime() {
		return new SimpleDateFormat(FORMAT).format(new Date());
	}

	/**
	 * "yyyy-MM-dd HH:mm:ss"（可带毫秒）转毫秒数，失败返回 0。
	 */
	public static long getlongtime(String sendTime) {
		Date d = parse(sendTime);
		return d == null ? 0 : d.getTime();
	}

	/**
	 * 聊天行的时间标签：今天 "HH:mm"，昨天 "昨天 HH:mm"，今年 "MM-dd HH:mm"，更早 "yyyy-MM-dd HH:mm"。
	 * 无法解析时原样返回（null 返回 ""）。
	 */
	public static String chatTime(String sendTime) {
		Date d = parse(sendTime);
		if (d == null) {
			return sendTime == null ? "" : sendTime;
		}
		Calendar now = Calendar.getInstance();
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		String hm = new SimpleDateFormat("HH:mm").format(d);
		if (c.get(Calendar.YEAR) != now.get(Calendar.YEAR)) {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(d);
		}
		int days = now.get(Calendar.DAY_OF_YEAR) - c.get(Calendar.DAY_OF_YEAR);
		if (days == 0) {
			return hm;
		}
		if (days == 1) {
			return "昨天 " + hm;
		}
		return new SimpleDateFormat("MM-dd HH:mm").format(d);
	}

	private static Date parse(String time) {
		if (time == null) {
			return null;
		}
		try {
			return new SimpleDateFormat(FORMAT).parse(time.trim());
		} catch (ParseException e) {
			return null;
		}
	}
}
