/*
 * Sets a new password for the phone number and verification code passed in from
 * RegistPhoneActivity. initData reads the "PhoneNum" and "Identify" extras, and onCommit validates
 * the two password entries through checkPwd. It then calls mUser.FogetPassword, and
 * inDealUiListener either opens MainActivity or shows the server's message.
 */
package com.galviren.galviren.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.engine.trans.CmdBack;
import com.engine.trans.TransportNetwork;
import com.galviren.galviren.MainActivity;
import com.galviren.galviren.R;
import com.galviren.galviren.activity.BaseActivity;
import com.galviren.pub.BaseFun;
import com.galviren.utils.ClearEditText;

public class ResetPwdActivity extends BaseActivity {
	private ClearEditText pwd_editor1;
	private ClearEditText pwd_editor2;

	/**
	 * These stay null when the launching intent lacks the matching extra, and onCommit refuses to
	 * send in that case.
	 */
	private String PhoneNum, Identify;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reset_pwd_activity);
		initData();
		initView();
	}

	private void initData() {
		initBaseData();
		initProgress();

		Intent _Intent = getIntent();
		if (_Intent != null) {
			if (_Intent.hasExtra("PhoneNum")) {
				PhoneNum = _Intent.getStringExtra("PhoneNum");
			}
			if (_Intent.hasExtra("Identify")) {
				Identify = _Intent.getStringExtra("Identify");
			}
		}
	}

	private void initView() {
		pwd_editor1 = (ClearEditText) findViewById(R.id.pwd_editor1);
		pwd_editor2 = (ClearEditText) findViewById(R.id.pwd_editor2);
	}

	/**
	 * Takes a View so it can act as a click handler. Nothing is sent unless checkPwd returns a
	 * password.
	 */
	public void onCommit(View v) {
		String pwd = checkPwd();
		if (pwd != null) {
			if (PhoneNum != null && Identify != null) {
				// The phone number is sent as a long parsed from the extra, and the code as the
				// raw string.
				mUser.FogetPassword("forgetpad", ResetPwdActivity.this, Long.parseLong(PhoneNum), pwd, Identify,
						inDealUiListener);
			} else {
				Toast.makeText(ResetPwdActivity.this, "验证手机号或验证码为空！", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Returns the password only when both entries are non-empty and identical; otherwise it shows
	 * a toast and returns null. For example, "abc" and "abd" fail the equality check and return
	 * null.
	 */
	private String checkPwd() {
		String pwd1 = pwd_editor1.getText().toString();
		String pwd2;
		if (pwd1 == null || pwd1.isEmpty()) {
			Toast.makeText(ResetPwdActivity.this, "密码不能为空！", Toast.LENGTH_SHORT).show();
			return null;
		}
		pwd2 = pwd_editor2.getText().toString();
		if (pwd2 == null || pwd2.isEmpty()) {
			Toast.makeText(ResetPwdActivity.this, "请再次输入密码！", Toast.LENGTH_SHORT).show();
			return null;
		}
		if (!pwd1.equals(pwd2)) {
			Toast.makeText(ResetPwdActivity.this, "两次密码输入不同！", Toast.LENGTH_SHORT).show();
			return null;
		}

		return pwd1;
	}

	private TransportNetwork.OnBackDealUiListener inDealUiListener = new TransportNetwork.OnBackDealUiListener() {
		@Override
		public void OnDealUi(CmdBack inCmdBack) {
			if (inCmdBack.mCmdBackMesg.MessageCode == 0) {
				Intent intent = new Intent(ResetPwdActivity.this, MainActivity.class);
				startActivity(intent);
				// Calls the overridden onBackPressed, which finishes this screen with the
				// slide-down animation once MainActivity has been started.
				onBackPressed();
			} else {
				BaseFun.showPositiveDialog(ResetPwdActivity.this, inCmdBack.mCmdBackMesg.MessageName);
			}
		}
	};

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
	}
}
