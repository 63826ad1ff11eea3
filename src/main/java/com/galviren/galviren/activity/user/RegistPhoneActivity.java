/*
 * Collects a phone number and an SMS verification code, then hands both to either the registration
 * screen or the password reset screen. The send-code button starts a 60-second TimeButton
 * countdown and asks mUser for a code, and mOnDataBackLogin handles the server reply. The commit
 * button forwards the two values as "PhoneNum" and "Identify" extras. Which screen it opens
 * depends on OptType, which initData sets from the launching intent before any click can read it.
 */
package com.galviren.galviren.activity.user;

import android.app.Activity;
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
import com.galviren.utils.AppLog;
import com.galviren.utils.TimeButton;

/**
 * 手机号注册的界面
 */
public class RegistPhoneActivity extends BaseActivity {
    public static boolean mHasLogin = false;
    /**
     * Serves as the intent extra key that selects password reset mode; the value stored under that
     * key becomes OptType.
     */
    public static String PWD_OPT = "PWD";
    public static String REG_OPT = "REG";

    private EditText mPhoneNum;
    private EditText mIdentify;
    private TimeButton mSendCode;
    private Button mButtonCommit;
    private Button mButtonBack;
    /**
     * Defaults to registration, so the commit button opens RegistActivity unless the launching
     * intent carries a PWD_OPT extra.
     */
    private String OptType = REG_OPT;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.regist_phone_activity);
        // Runs the same app-wide setup as SplashActivity: alive flag, pubContans, Constants and
        // the database copy, followed by initBaseData and initProgress.
        DemoApplication.setAlive(true);
        pubContans.initAll(this);
        Constants.initWithAcitivty(this);
        DBOpenHelper.copyBigDataBase(this);
        initBaseData();
        initProgress();
        initData();
        initView(savedInstanceState);
    }

    /**
     * A PWD_OPT extra replaces OptType with that extra's value. Only the exact value REG_OPT keeps
     * registration mode, so an extra of "PWD" sends commit to ResetPwdActivity.
     */
    private void initData() {
        Intent _Intent = getIntent();
        if (_Intent != null) {
            if (_Intent.hasExtra(PWD_OPT)) {
                OptType = _Intent.getStringExtra(PWD_OPT);
            } else {
                OptType = REG_OPT;
            }
             
        }
    }

    public void initView(Bundle savedInstanceState) {
        mButtonCommit = (Button) findViewById(R.id.bt_commit);
        mButtonCommit.setOnClickListener(mCommitClick);
        // Commit starts inert and becomes clickable the first time either input field changes;
        // mCommitClick still checks both fields for emptiness.
        mButtonCommit.setClickable(false);

        mButtonBack = (Button) findViewById(R.id.bt_back);
        mButtonBack.setOnClickListener(mButtonBackClick);

        mSendCode = (TimeButton) findViewById(R.id.tv_sendcode);
        mSendCode.onCreate(savedInstanceState);
        // The countdown length is 60 * 1000 = 60000 ms. The button shows the "before" label until
        // tapped and the "after" suffix while counting.
        mSendCode.setTextAfter("秒后重新获取").setTextBefore("发送验证码").setLenght(60 * 1000);
        mSendCode.setOnClickListener(mSendCodeClick);

        mPhoneNum = (EditText) findViewById(R.id.et_phone_num);
        mPhoneNum.addTextChangedListener(mPhoneNumWatcher);

        mIdentify = (EditText) findViewById(R.id.et_identify);
        // Both fields share one watcher, so an edit in either enables commit.
        mIdentify.addTextChangedListener(mPhoneNumWatcher);
    }

    @Override
    public void onDestroy() {
        AppLog.d("xmx", "login destroy");
        BUBase.removeObserver(this);
        super.onDestroy();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While a request is loading, every touch is consumed without being dispatched, which
        // blocks input until the reply arrives.
        return isLoading() ? true : super.dispatchTouchEvent(ev);
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Pressing the back key clears the application's alive flag before the default
            // handling closes the screen.
            DemoApplication.setAlive(false);
        }
        return super.onKeyDown(keyCode, event);
    }


    TextWatcher mPhoneNumWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {

            mButtonCommit.setClickable(true);
        }
    };

	private View.OnClickListener mSendCodeClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The trimmed phone text must be non-empty to request a code, but the untrimmed text
			// is what gets sent. Blank input stops the countdown and shows a prompt instead.
			if (mPhoneNum.getText() != null && !(("").equals(mPhoneNum.getText().toString().trim()))) {
				mSendCode.StartTimeing(true);
				// The button is disabled so repeated taps cannot send more requests while the
				// countdown runs.
				mSendCode.setEnabled(false);
				mUser.getVerifyCode("muser_verifyCode", RegistPhoneActivity.this, mPhoneNum.getText().toString(),
						mOnDataBackLogin);
			} else {
				mSendCode.StartTimeing(false);
				BaseFun.showPositiveDialog(RegistPhoneActivity.this, "请输入手机号");
			}
		}
	};

	private View.OnClickListener mCommitClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// Both fields must be non-empty. Whether the code is correct is not checked here; it
			// travels on as the "Identify" extra.
			if (!"".equals(mPhoneNum.getText().toString()) && !"".equals(mIdentify.getText().toString())) {
				// Commit is disabled right away so a second tap cannot start the next screen
				// twice.
				mButtonCommit.setEnabled(false);

				Intent intent = new Intent();
				intent.setClass(RegistPhoneActivity.this, REG_OPT.equals(OptType) ? RegistActivity.class : ResetPwdActivity.class);
				intent.putExtra("PhoneNum", mPhoneNum.getText().toString());
				intent.putExtra("Identify", mIdentify.getText().toString());
				startActivity(intent);
				finish();
				// This runs after finish() so the slide-left animation replaces the default
				// transition.
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			} else {
				BaseFun.showPositiveDialog(RegistPhoneActivity.this, "手机号或验证码为空");

			}
		}
	};

    private View.OnClickListener mButtonBackClick = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent();
            // Back reports RESULT_OK with an empty intent to whichever activity started this
            // screen for a result.
            RegistPhoneActivity.this.setResult(Activity.RESULT_OK, intent);
            finish();
            overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
        }
    };

    // A refused or failed code request shows its message and ends the countdown; else the user continues via the commit button.
    public TransportNetwork.OnBackDealUiListener mOnDataBackLogin = new TransportNetwork.OnBackDealUiListener() {
        public void OnDealUi(CmdBack inCmdBack) {
            // MessageCode 0 means the request was accepted, so nothing happens and the countdown
            // keeps running.
            if (inCmdBack.mCmdBackMesg.MessageCode != 0) {
                mSendCode.onCreate(null);
                BaseFun.showPositiveDialog(RegistPhoneActivity.this, inCmdBack.mCmdBackMesg.MessageName);
            }
        }
    };
}
