/*
 * Keeps one DBManager, and so one open SQLiteDatabase, per database file path. getInstance
 * resolves the name to its full path, creates the manager on first use and returns the cached one
 * afterwards. Schema setup therefore runs once per file per process. The connection is never
 * closed here; SQLiteTemplate borrows it through getDatabase.
 */
package com.galviren.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Map;

/**
 * 本地数据库管理：每个数据库文件一个实例，共用一个打开的连接。
 * 打开时建好会话联系人表 friend_info 和私聊消息表 msg_person_info（已存在则不动）。
 */
public class DBManager {

	private static final Map<String, DBManager> sManagers = new HashMap<String, DBManager>();

	private final SQLiteDatabase mDatabase;

	private DBManager(Context context, String databaseName) {
		// Creates the file if it is missing; CREATE TABLE IF NOT EXISTS leaves existing tables
		// untouched. The UNIQUE pair in friend_info and the msg_id primary key in msg_person_info
		// are what SQLiteTemplate.replace relies on to overwrite a row instead of adding a second
		// one.
		mDatabase = context.openOrCreateDatabase(databaseName, Context.MODE_PRIVATE, null);
		// 会话联系人，每个用户的每个好友一行
		mDatabase.execSQL("CREATE TABLE IF NOT EXISTS friend_info ("
				+ "user_id INTEGER, friend_user_id INTEGER, friend_nick_name TEXT, friend_pic TEXT, "
				+ "friend_type TEXT, friend_sex TEXT, talk_end_time TEXT, new_msg_count INTEGER, "
				+ "end_talk_msg TEXT, end_msg_id INTEGER, UNIQUE (user_id, friend_user_id))");
		// 私聊消息，msg_id 为服务器的消息 ID
		mDatabase.execSQL("CREATE TABLE IF NOT EXISTS msg_person_info ("
				+ "msg_id INTEGER PRIMARY KEY, send_user_id INTEGER, to_user_id INTEGER, msg_type TEXT, "
				+ "msg_time_len INTEGER, content_url TEXT, content_text TEXT, send_time TEXT, "
				+ "Create_Time TEXT, isread INTEGER)");
	}

	/**
	 * Synchronized so that two threads asking for the same file at the same time do not each open
	 * a connection.
	 */
	public static synchronized DBManager getInstance(Context context, String databaseName) {
		String path = context.getDatabasePath(databaseName).getPath();
		DBManager manager = sManagers.get(path);
		if (manager == null) {
			// Uses the application context, so the cached manager does not hold on to the calling
			// activity.
			manager = new DBManager(context.getApplicationContext(), databaseName);
			sManagers.put(path, manager);
		}
		return manager;
	}

	public SQLiteDatabase getDatabase() {
		return mDatabase;
	}
}
