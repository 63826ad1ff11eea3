/*
 * Signs a user in with an account and password, pre-filling the fields from remembered credentials
 * and from a saved "user" preference. A login click validates both fields, shows the inherited
 * loading state and calls mUser.login. mOnDataBackLogin then either opens MainActivity and stores
 * the credentials, or re-enables the form and shows the server's message. The back key ends the
 * whole process instead of only closing the screen.
 */
package com.galviren.galviren.activity.user;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.engine.data.BUBase;
import com.engine.db.DBOpenHelper;
import com.engine.trans.CmdBack;
import com.engine.trans.TransportNetwork;
import com.galviren.constans.Constants;
import com.galviren.galviren.DemoApplication;
import com.galviren.galviren.MainActivity;
import com.galviren.galviren.R;
import com.galviren.galviren.activity.BaseActivity;
import com.galviren.pub.BaseFun;
import com.galviren.pub.pubContans;
import com.galviren.utils.AppLog;
import com.galviren.utils.BMapUtil;
import com.galviren.utils.L;

import java.util.ArrayList;

public class LoginActivity extends BaseActivity{
	
	private Button mButtonLogin;
	private EditText mAccount;
	private EditText mPassword;
	private SharedPreferences.Editor editor;
	private LinearLayout mRegistLayout;
	public static boolean mHasLogin = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_activity);
		DemoApplication.setAlive(true);
		pubContans.initAll(this);
		Constants.initWithAcitivty(this);
		DBOpenHelper.copyBigDataBase(this);
		initBaseData();
		initProgress();
		mButtonLogin = (Button) findViewById(R.id.button_login);
		mButtonLogin.setOnClickListener(mLoginClick);
		mAccount = (EditText) findViewById(R.id.edit_account);
		mPassword = (EditText) findViewById(R.id.edit_password);
		mRegistLayout = (LinearLayout)findViewById(R.id.ll_regist);
		mRegistLayout.setOnClickListener(mRegistClick);
		// Order matters: setRem may fill both fields, but the preference read below always
		// overwrites the account. For example, if the remembered user is "a" and the preference
		// holds "b", the field shows "b"; if the preference has no "user" key, the account field
		// is cleared.
		setRem();
		
		SharedPreferences pref = getSharedPreferences(pubContans.PREF_NAME, Context.MODE_PRIVATE);
		mAccount.setText(pref.getString("user", ""));
		
	}
	private View.OnClickListener mRegistClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this,RegistPhoneActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		}
	};
	private View.OnClickListener mLoginClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Both fields are checked after trimming, so whitespace-only input gets a prompt, but
			// the untrimmed text is what gets sent.
			if(mAccount.getText() != null && !"".equals(mAccount.getText().toString().trim()))
			{
				if(mPassword.getText() != null && !"".equals(mPassword.getText().toString().trim()))
				{
					// Once loading is shown, dispatchTouchEvent blocks all touches until the
					// callback calls cancelLoading, which prevents a second submission.
					showLoading();
					L.e("bbb", "login 登录了 哈哈哈哈");
					mUser.login("muser_loginyp", LoginActivity.this,
							mAccount.getText().toString(),
							mPassword.getText().toString(),
							mOnDataBackLogin);
				}else{
					BaseFun.showPositiveDialog(LoginActivity.this, "请输入密码");
				}
			}
			else{
				BaseFun.showPositiveDialog(LoginActivity.this, "请输入账号");
			}
		}
	};
	private void setRem() {
		// The list is read by position: index 0 is the "true" flag, 1 the user and 2 the password;
		// when the flag is "true", at least three entries are required.
		ArrayList<String> rems = BMapUtil.getRemember(this);
		if ("true".equals(rems.get(0))) {
			String userString = rems.get(1);
			String pwdString = rems.get(2);
			mAccount.setText(userString);
			mPassword.setText(pwdString);
		}else{
			// Any flag other than exactly "true" clears only the password and leaves the account
			// field untouched.
			mPassword.setText("");
		}
	}
	@Override
	protected void onResume() {
		super.onResume();	
	}
	
	@Override
	public void onDestroy() {
		AppLog.d("xmx", "login destroy");
		BUBase.removeObserver(this);
		super.onDestroy();

	};
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if(isLoading())
		{
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}
	
	@Override
	public void finish() {
		super.finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The back key ends the process with System.exit(0), so the superclass call below is
			// never reached on this path.
			DemoApplication.setAlive(false);			
			finish();
			overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
			System.exit(0);
		}
		return super.onKeyDown(keyCode, event);
	};
	
	public TransportNetwork.OnBackDealUiListener mOnDataBackLogin = new TransportNetwork.OnBackDealUiListener() {
		@Override
		public void OnDealUi(CmdBack inCmdBack) 
		{		
			// MessageCode 0 means success; any other value is treated as a failure and its
			// MessageName is shown to the user.
			if (inCmdBack.mCmdBackMesg.MessageCode == 0) 
			{
				cancelLoading();
				Intent intent = new Intent(LoginActivity.this, MainActivity.class);
				startActivity(intent);
				mHasLogin = true;
				// The remembered values are taken from the fields at callback time; because
				// touches are blocked while loading, they match what was submitted.
				BMapUtil.setRemember(LoginActivity.this, mAccount.getText().toString(), mPassword.getText().toString());
				BMapUtil.setBaseRemember(LoginActivity.this, mUser);
				finish();
			} 
			else {
				mHasLogin = false;		
				cancelLoading();
				// The button is re-enabled here on failure, so it can be used again after an
				// error.
				mButtonLogin.setEnabled(true);
				BaseFun.showPositiveDialog(LoginActivity.this, inCmdBack.mCmdBackMesg.MessageName);
			}
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 0 is the value of RESULT_CANCELED, so only a cancelled result reloads the account and
		// clears the password.
		if (resultCode == 0) {
			SharedPreferences pref = getSharedPreferences(pubContans.PREF_NAME, Context.MODE_PRIVATE);
			mAccount.setText(pref.getString("user", ""));
			mPassword.setText("");
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Takes a View so it has the signature of a click handler; it opens password recovery without
	 * finishing this screen.
	 */
	public void onForgetPwd(View v) {
		Intent intent = new Intent(this,ForgetPwdPhoneActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}
	
}
