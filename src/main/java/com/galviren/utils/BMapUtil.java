package com.galviren.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.engine.data.BUUser;
import com.galviren.pub.pubContans;

import java.util.ArrayList;

/**
 * 登录信息的记忆（保存在 pubContans.PREF_NAME 中）
 */
public class BMapUtil {

	private static final String KEY_REMEMBER = "REMEMBER";
	private static final String KEY_USERNAME = "LANDUSERNAME";
	private static final String KEY_PWD = "LANDPWD";

	private static SharedPreferences getPref(Context context) {
		return context.getSharedPreferences(pubContans.PREF_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * 始终返回 3 项：[0] 是否记住（"true"/"false"），[1] 账号，[2] 密码。
	 */
	public static ArrayList<String> getRemember(Context context) {
		SharedPreferences pref = getPref(context);
		ArrayList<String> list = new ArrayList<String>();
		list.add(pref.getBoolean(KEY_REMEMBER, false) ? "true" : "false");
		list.add(pref.getString(KEY_USERNAME, ""));
		list.add(pref.getString(KEY_PWD, ""));
		return list;
	}

	public static void setRemember(Context context, String account, String password) {
		SharedPreferences.Editor editor = getPref(context).edit();
		editor.putBoolean(KEY_REMEMBER, true);
		editor.putString(KEY_USERNAME, account);
		editor.putString(KEY_PWD, password);
		editor.commit();
	}

	/**
	 * 保存登录用户的基本信息，自动登录失败时 SplashActivity 从这里恢复。
	 */
	public static void setBaseRemember(Context context, BUUser user) {
		SharedPreferences.Editor editor = getPref(context).edit();
		editor.putLong("UserId", user.mUserId);
		editor.putString("UserType", user.mUserType);
		editor.putString("NickName", user.mNickName);
		editor.putString("UserPic", user.mUserPic);
		editor.putString("UserSex", user.mUserSex);
		editor.putString("InviteCode", user.mInviteCode);
		editor.putLong("ShopId", user.mShopId);
		editor.putString("GetTag", user.mGetTag);
		editor.putString("GetSex", user.mGetSex);
		editor.putString("is_break", user.is_break);
		editor.putString("break_begin_time", user.break_begin_time);
		editor.putString("break_end_time", user.break_end_time);
		editor.commit();
	}

	public static void clearRemember(Context context) {
		SharedPreferences.Editor editor = getPref(context).edit();
		editor.putBoolean(KEY_REMEMBER, false);
		editor.putString(KEY_USERNAME, "");
		editor.putString(KEY_PWD, "");
		editor.commit();
	}
}
