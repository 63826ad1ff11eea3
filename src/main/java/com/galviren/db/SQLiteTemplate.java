/*
 * Runs SQL on the connection owned by DBManager. It offers replace for upserts, query helpers that
 * map rows through a RowMapper or read one integer, and update and delete helpers whose
 * where-clauses are fixed to each table's key columns. A template holds only its manager and
 * fetches the shared database on every call, and it never closes the connection.
 */
package com.galviren.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * 在 DBManager 的连接上执行增删改查。
 * "按 ID" 的方法对应各表的键：msg_person_info 用 msg_id，
 * friend_info 用 (friend_user_id, user_id) 两个 ID。
 */
public class SQLiteTemplate {

	/**
	 * 把游标当前行转成对象
	 */
	public static interface RowMapper<T> {
		/**
		 * index is the cursor's zero-based row position.
		 */
		T mapRow(Cursor cursor, int index);
	}

	private final DBManager mManager;

	private SQLiteTemplate(DBManager manager) {
		mManager = manager;
	}

	/**
	 * isTransaction：调用方是否自己管理事务；连接始终由 DBManager 保持打开，两种情况做法相同。
	 */
	public static SQLiteTemplate getInstance(DBManager manager, boolean isTransaction) {
		return new SQLiteTemplate(manager);
	}

	private SQLiteDatabase getDb() {
		return mManager.getDatabase();
	}

	/** 插入，键冲突时替换；返回行号，失败 -1 */
	public long replace(String table, ContentValues values) {
		return replace(table, values, getDb());
	}

	public long replace(String table, ContentValues values, SQLiteDatabase db) {
		// SQLite replace deletes any row with a matching key and inserts the new one, so columns
		// left out of values become NULL instead of keeping their old values.
		return db.replace(table, null, values);
	}

	/**
	 * Returns an empty list, never null, when no row matches.
	 */
	public <T> List<T> queryForList(RowMapper<T> rowMapper, String sql, String[] args) {
		List<T> list = new ArrayList<T>();
		Cursor cursor = getDb().rawQuery(sql, args);
		try {
			while (cursor.moveToNext()) {
				list.add(rowMapper.mapRow(cursor, cursor.getPosition()));
			}
		} finally {
			// The cursor is closed even if mapRow throws.
			cursor.close();
		}
		return list;
	}

	/** 第一行第一列，无行或为 NULL 时返回 null */
	public Integer queryForInteger(String sql, String[] args) {
		Cursor cursor = getDb().rawQuery(sql, args);
		try {
			// The isNull check keeps SQL NULL from reading as 0; for example, SELECT MAX(msg_id)
			// on an empty table returns null here.
			if (cursor.moveToFirst() && !cursor.isNull(0)) {
				return cursor.getInt(0);
			}
			return null;
		} finally {
			cursor.close();
		}
	}

	/** 按 msg_id 更新 */
	public int updateById(String table, String id, ContentValues values) {
		// Works only on tables with a msg_id column. Returns the number of rows changed, which is
		// 0 for an unknown ID.
		return getDb().update(table, values, "msg_id=?", new String[] { id });
	}

	/** 按 friend_user_id=id1、user_id=id2 更新 */
	public int updateBy2Id(String table, String id1, String id2, ContentValues values) {
		// Note the order: id1 is the friend and id2 the user, the reverse of the table's UNIQUE
		// (user_id, friend_user_id).
		return getDb().update(table, values, "friend_user_id=? and user_id=?", new String[] { id1, id2 });
	}

	/** 按 friend_user_id=id1、user_id=id2 删除 */
	public int delBy2ID(String table, String id1, String id2) {
		return getDb().delete(table, "friend_user_id=? and user_id=?", new String[] { id1, id2 });
	}

	/** 删除 field=value 的行 */
	public int deleteByField(String table, String field, String value) {
		// field is placed into the SQL as a column name; only value is bound as an argument.
		return getDb().delete(table, field + "=?", new String[] { value });
	}
}
