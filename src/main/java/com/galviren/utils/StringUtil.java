package com.galviren.utils;

/**
 * 字符串判空工具
 */
public class StringUtil {

	/** null 或 "" 为空 */
	public static boolean empty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean notEmpty(String s) {
		return !empty(s);
	}

	/** null 转为 "" */
	public static String doEmpty(String s) {
		return s == null ? "" : s;
	}
}
