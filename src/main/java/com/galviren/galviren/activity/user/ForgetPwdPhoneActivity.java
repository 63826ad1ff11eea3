/*
 * Runs the first step of password recovery: the user enters a phone number, requests a
 * verification code and then passes the number and code on to ResetPwdActivity. The send-code
 * button starts a one-minute countdown and asks the inherited mUser for a code, and
 * mOnDataBackLogin reports any server error. A shared TextWatcher allows the commit button to be
 * clicked only while both fields hold text. While the inherited loading state is active,
 * dispatchTouchEvent ignores every touch.
 */
package com.galviren.galviren.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.engine.data.BUBase;
import com.engine.db.DBOpenHelper;
import com.engine.trans.CmdBack;
import com.engine.trans.TransportNetwork;
import com.galviren.constans.Constants;
import com.galviren.galviren.DemoApplication;
import com.galviren.galviren.R;
import com.galviren.galviren.activity.BaseActivity;
import com.galviren.pub.BaseFun;
import com.galviren.pub.pubContans;
import com.galviren.utils.TimeButton;

public class ForgetPwdPhoneActivity extends BaseActivity{
	
	private Button mButtonCommit;
	private Button mButtonBack;
	private TimeButton mSendCode;
	private EditText mPhoneNum;
	private EditText mIdentify;

	public static boolean mHasLogin = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reset_pwd_phone_activity);
		// The same application-level setup runs in LoginActivity, so it has run whichever of these
		// screens opens first; it must finish before the views are bound below.
		DemoApplication.setAlive(true);
		pubContans.initAll(this);
		Constants.initWithAcitivty(this);
		DBOpenHelper.copyBigDataBase(this);
		initBaseData();
		initProgress();
		
		initView(savedInstanceState);
	}

	public void initView(Bundle savedInstanceState) 
	{
		mButtonCommit = (Button) findViewById(R.id.bt_commit);
		mButtonCommit.setOnClickListener(mCommitClick);
		// This must follow setOnClickListener, because registering a listener makes an Android
		// view clickable again; the watcher re-enables the button once both fields contain text.
		mButtonCommit.setClickable(false);
		mButtonBack = (Button)findViewById(R.id.bt_back);
		mButtonBack.setOnClickListener(mButtonBackClick);
		mSendCode = (TimeButton)findViewById(R.id.tv_sendcode);
		mSendCode.onCreate(savedInstanceState);
		// The countdown length is given in milliseconds: 60 * 1000 = 60000, which is one minute,
		// and the two texts label the button during and before the countdown.
		mSendCode.setTextAfter("秒后重新获取")
				 .setTextBefore("获取验证码")
				 .setLenght(60 * 1000);
		mSendCode.setOnClickListener(mSendCodeClick);
		mPhoneNum = (EditText)findViewById(R.id.edit_phone);
		mPhoneNum.addTextChangedListener(mPhoneNumWatcher);
		mIdentify = (EditText)findViewById(R.id.et_identify);
		// One watcher serves both fields, so an edit in either one re-evaluates whether commit is
		// allowed.
		mIdentify.addTextChangedListener(mPhoneNumWatcher);
	}
	
	TextWatcher mPhoneNumWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
	
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			// Only the raw length is checked here, with no trimming, so a phone field of "   "
			// still enables commit even though the send-code check below would reject it.
			mButtonCommit.setClickable(mPhoneNum.length() > 0 && mIdentify.length() > 0);	
		}
	};
	
	private View.OnClickListener mSendCodeClick = new View.OnClickListener() {	
		@Override
		public void onClick(View v) {
			// The number is trimmed only for this check: "  " fails and shows a prompt, while "
			// 138" passes and is sent with its leading space.
			if(mPhoneNum.getText() != null && !"".equals(mPhoneNum.getText().toString().trim()))
			{
				mSendCode.StartTimeing(true);
				mSendCode.setEnabled(false);
				// The countdown starts and the button is disabled before the request goes out, so
				// repeated taps cannot send several code requests at once.
				mUser.getVerifyCode("muser_verifyCode", ForgetPwdPhoneActivity.this, mPhoneNum.getText().toString(), mOnDataBackLogin);	
			}
			else{
				mSendCode.StartTimeing(false);
				BaseFun.showPositiveDialog(ForgetPwdPhoneActivity.this, "请输入手机号");
			}
		}
	};
	
	private View.OnClickListener mCommitClick = new View.OnClickListener() {	
		@Override
		public void onClick(View v) {	
			// Commit is disabled first, so a second tap before finish() takes effect cannot start
			// ResetPwdActivity twice.
			mButtonCommit.setEnabled(false);
			Intent intent = new Intent();
			intent.setClass(ForgetPwdPhoneActivity.this, ResetPwdActivity.class);
			intent.putExtra("PhoneNum",mPhoneNum.getText().toString());
			intent.putExtra("Identify",mIdentify.getText().toString());
			startActivity(intent);
			// This screen finishes as the next one opens, so going back from the reset screen does
			// not return here.
			finish();
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		}
	};
	
	private View.OnClickListener mButtonBackClick = new View.OnClickListener() {	
		@Override
		public void onClick(View v) {				
			Intent data = new Intent();
			// The back button reports RESULT_OK with an empty Intent, so a caller cannot tell it
			// apart from a normal return by data alone.
			setResult(RESULT_OK, data);
			finish();
			overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
		}
	};
	
	public TransportNetwork.OnBackDealUiListener mOnDataBackLogin = new TransportNetwork.OnBackDealUiListener() {
		@Override
		public void OnDealUi(CmdBack inCmdBack) 
		{		
			// Only failures are handled here; on success the countdown simply keeps running.
			if (inCmdBack.mCmdBackMesg.MessageCode != 0) {
				// The TimeButton's onCreate runs again with no saved state before the server's
				// message is shown.
				mSendCode.onCreate(null);
				BaseFun.showPositiveDialog(ForgetPwdPhoneActivity.this, inCmdBack.mCmdBackMesg.MessageName);
			}
		}
	};
	
	@Override
	public void onDestroy() {
		
		BUBase.removeObserver(this);
		super.onDestroy();

	};
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Returning true consumes the event, so no view receives touches until the loading state
		// ends.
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
			// finish() is called, and the key still goes on to the superclass afterwards.
			finish();
		}
		return super.onKeyDown(keyCode, event);
	};
	
}
