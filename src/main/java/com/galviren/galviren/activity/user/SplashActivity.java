/*
 * Startup screen that sets up app-wide state and holds a screen-dim wake lock for its own
 * lifetime. It then tries to log in automatically with remembered credentials. With no saved name
 * or password it opens LoginActivity. Otherwise it sends mUser.login, and mOnDataBackLogin opens
 * MainActivity on both success and failure. On success it saves the account and re-saves the
 * credentials. On failure it first refills mUser's profile fields from shared preferences.
 */
package com.galviren.galviren.activity.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;

import com.engine.db.DBOpenHelper;
import com.engine.trans.CmdBack;
import com.engine.trans.TransportNetwork;
import com.galviren.constans.Constants;
import com.galviren.galviren.DemoApplication;
import com.galviren.galviren.MainActivity;
import com.galviren.galviren.R;
import com.galviren.galviren.activity.BaseActivity;
import com.galviren.pub.pubContans;
import com.galviren.utils.BMapUtil;
import com.galviren.utils.L;

import java.util.ArrayList;

public class SplashActivity extends BaseActivity {
	private String loginname = "";
	private String loginpwd = "";
	private PowerManager powerManager = null;
	private PowerManager.WakeLock wakeLock = null;
	/**
	 * Milliseconds the splash blocks in onCreate before any setup runs.
	 */
	protected static final long SHOW_TIME_MIN = 800;

	private static final int SUCCESS = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		L.e("bbb", "重新启动了");
		setContentView(R.layout.start_activity);
		SystemClock.sleep(SHOW_TIME_MIN);
		DemoApplication.setAlive(true);
		pubContans.initAll(this);
		Constants.initWithAcitivty(this);
		DBOpenHelper.copyBigDataBase(this);
		initBaseData();
		initProgress();
		powerManager = (PowerManager) getSystemService(this.POWER_SERVICE);
		wakeLock = this.powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Lock");
		// The lock is acquired here and released in onDestroy, so it is held exactly while this
		// activity exists.
		wakeLock.acquire();
		setRem();
	}

	@Override
	protected void onDestroy() {
		wakeLock.release();
		super.onDestroy();
	}

	private void setRem() {
		L.e("bbb", "重新启动了++++++++++++3");
		ArrayList<String> list = BMapUtil.getRemember(this);
		// getRemember returns a flag, a name and a password at indexes 0, 1 and 2. Credentials
		// load only when the flag is exactly "true", so a list of "false", "bob", "pw" leaves both
		// fields empty.
		if ("true".equals(list.get(0))) {
			loginname = list.get(1);
			loginpwd = list.get(2);
		}
		// If either credential is empty, no login is attempted: the user goes straight to
		// LoginActivity and this screen closes.
		if ("".equals(loginname) || "".equals(loginpwd)) {
			Intent result = new Intent();
			this.setResult(Activity.RESULT_OK, result);
			Intent _itn = new Intent(this, LoginActivity.class);
			startActivity(_itn);
			overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			finish();
		} else {
			// The outcome arrives in mOnDataBackLogin, which decides where to go next.
			mUser.login("muser_login", this, loginname, loginpwd, mOnDataBackLogin);

		}
	}

	public TransportNetwork.OnBackDealUiListener mOnDataBackLogin = new TransportNetwork.OnBackDealUiListener() {
		public void OnDealUi(CmdBack inCmdBack) {
			// MessageCode 0 means the login succeeded: the account is stored under "user", and the
			// credentials and user details are saved through BMapUtil.
			if (inCmdBack.mCmdBackMesg.MessageCode == 0) {
				L.e("bbb", "重新启动了++++++++++++4");
				SharedPreferences pref = getSharedPreferences(pubContans.PREF_NAME, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = pref.edit();
				editor.putString("user", mUser.mUserAccount);
				// commit() writes synchronously, so the stored account is on disk before
				// MainActivity starts.
				editor.commit();
				BMapUtil.setRemember(SplashActivity.this, loginname, loginpwd);
				BMapUtil.setBaseRemember(SplashActivity.this, mUser);
				Intent _itn = new Intent(SplashActivity.this, MainActivity.class);
				startActivity(_itn);
				finish();
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			} else {
				// On failure the app still enters MainActivity, but mUser is first rebuilt from
				// the PREF_NAME preferences; keys that are absent give 0 for longs and an empty
				// string for strings.
				L.e("bbb", "重新启动了++++++++++++5");
				SharedPreferences pref = getSharedPreferences(pubContans.PREF_NAME, Context.MODE_PRIVATE);
				mUser.mUserId = pref.getLong("UserId", 0);
				mUser.mUserType = pref.getString("UserType", "");
				mUser.mNickName = pref.getString("NickName", "");
				mUser.mUserPic = pref.getString("UserPic", "");
				mUser.mUserSex = pref.getString("UserSex", "");
				mUser.mInviteCode = pref.getString("InviteCode", "");
				mUser.mShopId = pref.getLong("ShopId", 0);
				mUser.mGetTag = pref.getString("GetTag", "");
				mUser.mGetSex = pref.getString("GetSex", "");
				mUser.is_break = pref.getString("is_break", "");
				mUser.break_begin_time = pref.getString("break_begin_time", "");
				mUser.break_end_time = pref.getString("break_end_time", "");
				Intent result = new Intent();
				SplashActivity.this.setResult(Activity.RESULT_OK, result);
				Intent _itn = new Intent(SplashActivity.this, MainActivity.class);
				startActivity(_itn);
				finish();
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		}
	};
}
