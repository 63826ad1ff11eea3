/*
 * Lets the user change their password. The form is first checked locally against the stored
 * password and the two new-password fields, and only then is a change request sent, whose answer
 * arrives on inDealUiListener. onCreate must run initData before the commit handler is used,
 * because the checks read the user object loaded there.
 */
package com.galviren.galviren.activity.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.engine.data.BUUser;
import com.engine.trans.CmdBack;
import com.engine.trans.TransportNetwork;
import com.galviren.galviren.R;
import com.galviren.galviren.activity.BaseActivity;
import com.galviren.pub.BaseFun;
import com.nineoldandroids.animation.ObjectAnimator;

/**
 * <p>
 * 修改密码
 * </p>
 * 
 */

public class ChangePwdActivity extends BaseActivity {

	private ImageView btn_mima_commit;
	private EditText tv_old_pwd;
	private EditText tv_new_pwd;
	private EditText tv_reconfirm_pwd;
	/**
	 * Runs when the change request answers; MessageCode 0 means success, which shows a toast and
	 * closes the screen, and any other code shows the server's MessageName in a dialog.
	 */
	private TransportNetwork.OnBackDealUiListener inDealUiListener = new TransportNetwork.OnBackDealUiListener() {

		@Override
		public void OnDealUi(CmdBack inCmdBack) {
			if (inCmdBack.mCmdBackMesg.MessageCode == 0) {
				Toast.makeText(ChangePwdActivity.this, "密码修改成功！", Toast.LENGTH_SHORT).show();

				onBackPressed();
			} else {
				BaseFun.showPositiveDialog(ChangePwdActivity.this,
						inCmdBack.mCmdBackMesg.MessageName);
			}
		}
	};
	private ImageView mButtonBack;

	/** 返回按钮监听事件 */
	private View.OnClickListener mButtonBackClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onBackPressed();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.setting_change_pwd_activity);
		initData();
		initView();
	}

	private void initData() {
		initBaseData();
		initProgress();
		mUser = BUUser.getUser();
	}

	private void initView() {
		// 公用返回按钮绑定事件
		mButtonBack = (ImageView) findViewById(R.id.bt_back);
		mButtonBack.setOnClickListener(mButtonBackClick);
		btn_mima_commit = (ImageView) findViewById(R.id.im_mima_commit);
		tv_old_pwd = (EditText) findViewById(R.id.tv_old_pwd);
		tv_new_pwd = (EditText) findViewById(R.id.tv_new_pwd);
		tv_reconfirm_pwd = (EditText) findViewById(R.id.tv_reconfirm_pwd);
	}

	/**
	 * 提交修改密码
	 */
	public void onPwdCommit(View v) {
		// The pulse plays on every tap, before any check, so it also runs when validation fails.
		scaleAnimation(btn_mima_commit, 800);
		// Checks run in order (old password, new not empty, new matches confirmation), and the
		// first failure shows its own toast; the request is sent only when all three pass.
		if (tv_old_pwd.getText().toString().equals(mUser.mUserPassword)) {
			// Only this emptiness test trims; a new password of "  ab " passes and is sent with
			// its spaces.
			if (tv_new_pwd.getText() != null
					&& !"".equals(tv_new_pwd.getText().toString().trim())) {
				if (tv_new_pwd.getText().toString()
						.equals(tv_reconfirm_pwd.getText().toString())) {// 发送修改密码
					mUser.ChangePassword("change_pwd", this, mUser.mUserId,
							tv_old_pwd.getText().toString(), tv_new_pwd.getText().toString(),
							inDealUiListener);
				} else {
					Toast.makeText(this, "确认密码与新密码不匹配！", Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(this, "新密码不能为空！", Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(this, "老密码输入错误！", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onBackPressed() {
		this.finish();
		overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
	}

	/**
	 * Scales the image through nine keyframes, 1, 1.2, 1, 0.8, 1, 1.1, 1, 0.9, 1, on both axes at
	 * once; with 800 ms that is eight steps of 100 ms, ending at normal size.
	 */
	private void scaleAnimation(ImageView im, long duration) {
		ObjectAnimator animatorX = ObjectAnimator.ofFloat(im, "scaleX", 1, 1.2f,

		1, 0.8f, 1, 1.1f, 1, 0.9f, 1);
		animatorX.setDuration(duration);
		animatorX.start();
		ObjectAnimator animatorY = ObjectAnimator.ofFloat(im, "scaleY", 1, 1.2f,

		1, 0.8f, 1, 1.1f, 1, 0.9f, 1);
		animatorY.setDuration(duration);
		animatorY.start();
	}
}
