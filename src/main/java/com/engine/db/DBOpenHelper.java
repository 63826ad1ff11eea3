/*
 * Gives the app one shared SQLiteOpenHelper over "galviren.db" and seeds that database by copying
 * a prebuilt file from the APK assets into the app's database path when no file is there yet.
 * onCreate and onUpgrade do nothing, so tables come only from the copied file. copyBigDataBase
 * therefore has to run before the helper first opens the database: opening would create an empty
 * file, and the existence check would then skip the copy. The no-argument GetDbOpenHelper returns
 * null until the Context overload has built the shared instance.
 */
package com.engine.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import com.engine.pub.DatasConfig;
import com.engine.pub.SDFiletools;
import com.galviren.utils.AppLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class DBOpenHelper extends SQLiteOpenHelper {

	/**
	 * Shared instance, set only by GetDbOpenHelper(Context) and read by both GetDbOpenHelper
	 * overloads.
	 */
	public static DBOpenHelper sOpenHelper = null;

	public static final String DBNAME = "galviren.db";
	// 下载表
	public static final String ZRPDOWNLOAD_TABLE = "zrpdownload_table";
	public static String DB_PATH = Environment.getExternalStorageDirectory()
			.getAbsolutePath() + "/" + DatasConfig.CLENTNAME + "/databases/";
	/**
	 * Passed to the superclass as the schema version; because onUpgrade is empty, raising it runs
	 * no migration.
	 */
	public static int VERSION = 1;

	/**
	 * lc_gd_items_info 高德的item提示信息放入该表
	 */
	public static final String LC_ITEMS_INFO = "lc_gd_items_info";
	/**
	 * 用户信息表
	 */
	public static final String LC_USER_INFO = "lc_user_info";
	/**
	 * 城市代码
	 */
	public static final String LC_SYS_CITY_CODE = "lc_sys_city_code";
	/**
	 * 搜索的关键字
	 */
	public static final String LC_SEARCH_WORD = "lc_sys_search_word";
	/**
	 * assets目录中的数据库文件名,复制到应用的databases目录
	 */
	public static final String ASSETS_NAME = "galviren.db";

	public DBOpenHelper(Context context) {
		super(context, DBNAME, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	/**
	 * Never creates the helper: it returns null until GetDbOpenHelper(Context) has run once.
	 */
	public static DBOpenHelper GetDbOpenHelper() {

		if (sOpenHelper == null) {
			return null;
		} else {
			return sOpenHelper;
		}
	}

	/**
	 * Builds the helper on the first call only; later calls ignore their context and return the
	 * first instance.
	 */
	public static DBOpenHelper GetDbOpenHelper(Context context) {

		if (sOpenHelper == null) {
			sOpenHelper = new DBOpenHelper(context);
		}
		return sOpenHelper;
	}

	/**
	 * Copies the asset only when IsHaveDbFile reports no database file, so an existing database is
	 * never overwritten.
	 */
	public static void copyBigDataBase(Context context) {
		AppLog.d("xmx", "copyBigDataBase");
		if (!IsHaveDbFile(context)) {
			AppLog.d("xmx", "copyBigDataBase in");
			FileOutputStream myOutput = null;
			InputStream myInput = null;
			try {
				myOutput = new FileOutputStream(context.getDatabasePath(DBNAME)
						.getAbsolutePath());

				// 拷贝数据库
				myInput = context.getAssets().open(ASSETS_NAME);

				int length;
				// Copies in 1024-byte chunks until read returns -1 at end of stream; a 2500-byte
				// asset is written as 1024, 1024 and 452 bytes.
				byte[] buffer = new byte[1024];
				length = myInput.read(buffer);
				AppLog.d("xmx", "read:" + length);
				while (length > 0) {
					myOutput.write(buffer, 0, length);
					length = myInput.read(buffer);
					AppLog.d("xmx", "read:" + length);
				}
				myOutput.flush();
				myInput.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				// A part-copied file would pass the existence check; drop it so the next start copies again.
				context.getDatabasePath(DBNAME).delete();
			} finally {
				SDFiletools.closeStream(myInput);
				SDFiletools.closeStream(myOutput);
			}
		}
	}

	/**
	 * Besides answering whether the database file exists, it creates the databases directory.
	 * copyBigDataBase relies on that, since FileOutputStream does not create missing parent
	 * directories.
	 */
	public static boolean IsHaveDbFile(Context context) {
		AppLog.d("xmx","getCacheDir:" + context.getCacheDir());
		File vfile = context.getDatabasePath(DBNAME).getParentFile();
		if(!vfile.exists()){
			vfile.mkdirs();
		}
		
		File vDbFile = context.getDatabasePath(DBNAME); // 获得db文件路径
		AppLog.d("xmx","DB_Name:" + vDbFile.getAbsolutePath());
		boolean dbExist = vDbFile.exists();
		if (dbExist)// 如果存在
		{
			AppLog.d("xmx","Db exists");
			return true;
		} else {
			AppLog.d("xmx","Db not exists");
			return false;
		}
	}
}
