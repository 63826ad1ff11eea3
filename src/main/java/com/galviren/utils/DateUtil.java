package com.galviren.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期与字符串互转
 */
public class DateUtil {

	/** format 为 null 时使用的格式（截到分钟的时间串） */
	private static final String DEFAULT_FORMAT = "yyyy-MM-dd HH:mm";

	public static String date2Str(Calendar c, String format) {
		return new SimpleDateFormat(format).format(c.getTime());
	}

	/**
	 * 解析失败返回 null。
	 */
	public static Date str2Date(String str, String format) {
		if (str == null) {
			return null;
		}
		try {
			return new SimpleDateFormat(format == null ? DEFAULT_FORMAT : format).parse(str);
		} catch (ParseException e) {
			return null;
		}
	}
}
