/*
 * Completes registration once a phone number and verification code are known, collecting a
 * nickname, password, sex, account type, optional invitation code and an optional avatar. The
 * location lookup starts in onCreate, and commit is refused until BDLBSHelper reports a location.
 * The nickname, password and location are then sent with the stored phone and code through
 * mUser.register. The avatar comes back through onActivityResult as a Base64 string.
 */
package com.galviren.galviren.activity.user;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.engine.data.BUBase;
import com.engine.trans.CmdBack;
import com.engine.trans.TransportNetwork;
import com.galviren.galviren.DemoApplication;
import com.galviren.galviren.MainActivity;
import com.galviren.galviren.R;
import com.galviren.galviren.activity.BaseActivity;
import com.galviren.galviren.activity.menu.UserHeadPicActivity;
import com.galviren.galviren.activity.server.BDLBSHelper;
import com.galviren.pub.BaseFun;
import com.galviren.utils.AppLog;
import com.galviren.utils.CommonUtils;

public class RegistActivity extends BaseActivity{
	private ImageView mUserImage;
	private EditText mNickName;
	private EditText mPassword;
	private EditText mInvitationCode;
	private EditText mConfirmPassword;
	private LinearLayout mManLayout;
	private LinearLayout mWomanLayout;
	private LinearLayout mPersonLayout;
	private LinearLayout mShopLayout;
	private ImageView mManImage;
	private ImageView mWomanImage;
	private ImageView mCheckPerson;
	private ImageView mCheckShop;
	private Button mButtonCommit;
	
	/**
	 * Phone number and code arrive as the "PhoneNum" and "Identify" extras; either can be null if
	 * the Intent lacks them.
	 */
	private String PhoneNum;
	private String Identify;
	/**
	 * Sex toggles between "M" and "W", and usertype between "C" (person) and "B" (shop); these
	 * defaults are sent if the user never taps the selectors.
	 */
	private String sex = "M";
	private String usertype = "C";
	private BDLBSHelper mBDhelper;
	private double coor_lng;
	private double coor_lat;
	/**
	 * Stays empty unless an avatar is picked, so registration without a picture sends an empty
	 * string.
	 */
	private String PicContent = "";
	private static final int UPDUSER_HEAD_REQUSTCODE = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.regist_activity);
		Intent intent = getIntent();
		PhoneNum = intent.getStringExtra("PhoneNum");
		Identify = intent.getStringExtra("Identify");
		mBDhelper = BDLBSHelper.getinstance(this);
		
		initBaseData();
		initProgress();
		initView();
		initListener();
		// The location lookup starts as early as possible so it is more likely to be ready by the
		// time the user commits.
		if (mBDhelper != null) {
			mBDhelper.getBDLocationLatLng();
		}
		
	}
	
	private void initView() {
		mUserImage = (ImageView)findViewById(R.id.iv_user);
		mNickName = (EditText)findViewById(R.id.et_nickname);
		mPassword = (EditText)findViewById(R.id.et_password);
		mInvitationCode = (EditText)findViewById(R.id.et_invitation);
		mConfirmPassword = (EditText)findViewById(R.id.et_confirm);
		mManLayout = (LinearLayout)findViewById(R.id.ll_man);
		mWomanLayout = (LinearLayout)findViewById(R.id.ll_woman);
		mPersonLayout = (LinearLayout)findViewById(R.id.layout_person);
		mShopLayout = (LinearLayout)findViewById(R.id.layout_shop);
		mManImage = (ImageView)findViewById(R.id.iv_man);
		mWomanImage = (ImageView)findViewById(R.id.iv_woman);
		mCheckPerson = (ImageView)findViewById(R.id.iv_check_person);
		mCheckShop = (ImageView)findViewById(R.id.iv_check_shop);
		mButtonCommit = (Button)findViewById(R.id.bt_commit);
	}

	private void initListener() {
		mButtonCommit.setOnClickListener(mCommitClick);
		mUserImage.setOnClickListener(mUserImageClick);
		mManLayout.setOnClickListener(mOnSexCheckClick);
		mWomanLayout.setOnClickListener(mOnSexCheckClick);
		mPersonLayout.setOnClickListener(mOnPersonCheckClick);
		mShopLayout.setOnClickListener(mOnShopCheckClick);
		
	}
	private View.OnClickListener mCommitClick = new View.OnClickListener() {	
		@Override
		public void onClick(View v) {			
			// Checks run in order and stop at the first failure. They use untrimmed text, so a
			// single space passes as a nickname. Password "abc" with confirmation "abd" passes the
			// emptiness checks and then fails the equality check.
			if("".equals(mNickName.getText().toString())){
				BaseFun.showPositiveDialog(RegistActivity.this, "用户名不能为空");
			}
			else if("".equals(mPassword.getText().toString())){
				BaseFun.showPositiveDialog(RegistActivity.this, "密码不能为空");
			}
			else if("".equals(mConfirmPassword.getText().toString())){
				BaseFun.showPositiveDialog(RegistActivity.this, "请输入确认密码");
			}
			else if(!mPassword.getText().toString().equals(mConfirmPassword.getText().toString())){
				BaseFun.showPositiveDialog(RegistActivity.this, "两次密码输入不同");
			}
			else if (!mBDhelper.isLocationed()) {
				Toast.makeText(getApplicationContext(),"处理中，请稍后再试！",Toast.LENGTH_SHORT).show();
			}
			else{	
				coor_lng = mBDhelper.getBDLocationLatLng().longitude;
				coor_lat = mBDhelper.getBDLocationLatLng().latitude;
				// The button is disabled only after every check passes; the callback re-enables it
				// if the request fails.
				mButtonCommit.setEnabled(false);
				mUser.register("muser_verifyCode", RegistActivity.this,
						PhoneNum,
						mPassword.getText().toString(),
						mNickName.getText().toString(),
						Identify,
						sex,
						mInvitationCode.getText().toString(),
						coor_lng+"",
						coor_lat+"",
						usertype,
						PicContent,"0",
						mOnDataBackLogin);
			}
		}
	};
	
	private View.OnClickListener mUserImageClick = new View.OnClickListener() {	
		@Override
		public void onClick(View v) {			
			Intent intent = new Intent(RegistActivity.this,UserHeadPicActivity.class);  
			startActivityForResult(intent, UPDUSER_HEAD_REQUSTCODE);
			overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
		}
	};
	
	private View.OnClickListener mOnSexCheckClick = new View.OnClickListener() {	
		@Override
		public void onClick(View v) {			
			// Only ll_woman selects "W"; any other view carrying this listener selects "M".
			if (v.getId() == R.id.ll_woman) {
				mManImage.setImageResource(R.drawable.checkout);
				mWomanImage.setImageResource(R.drawable.checkin);		
				sex = "W";
			} else {
				mManImage.setImageResource(R.drawable.checkin);
				mWomanImage.setImageResource(R.drawable.checkout);		
				sex = "M";
			}
		}
	};
	
	private View.OnClickListener mOnPersonCheckClick = new View.OnClickListener() {	
		@Override
		public void onClick(View v) {			
			// Tapping the type that is already selected does nothing; only a switch from the other
			// type changes the value and the check marks.
			if(usertype.equals("B")){		
				usertype = "C";		
				mCheckPerson.setVisibility(View.VISIBLE);
				mCheckShop.setVisibility(View.GONE);
			}
		}
	};
	
	private View.OnClickListener mOnShopCheckClick = new View.OnClickListener() {	
		@Override
		public void onClick(View v) {			
			if(usertype.equals("C")){	
				usertype = "B";		
				mCheckPerson.setVisibility(View.GONE);
				mCheckShop.setVisibility(View.VISIBLE);
			}
		}
	};
	
	private View.OnClickListener mButtonBackClick = new View.OnClickListener() {	
		@Override
		public void onClick(View v) {				
			Intent data = new Intent();
			setResult(RESULT_OK, data);
			finish();
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
		}
	};
	
	public TransportNetwork.OnBackDealUiListener mOnDataBackLogin = new TransportNetwork.OnBackDealUiListener() {
		@Override
		public void OnDealUi(CmdBack inCmdBack) 
		{		
			// On success the user goes straight to MainActivity and this screen finishes; on
			// failure the form is unlocked again and the server's MessageName is shown.
			if (inCmdBack.mCmdBackMesg.MessageCode == 0) 
			{
				cancelLoading();
				Intent intent = new Intent(RegistActivity.this,MainActivity.class);
				startActivity(intent);
				finish();
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			} 
			else 
			{	
				cancelLoading();
				mButtonCommit.setEnabled(true);
				BaseFun.showPositiveDialog(RegistActivity.this, inCmdBack.mCmdBackMesg.MessageName);
			}
		}
	};
	
	@Override
	public void onDestroy() {
		AppLog.d("xmx", "login destroy");
		BUBase.removeObserver(this);
		// The helper reference is dropped after the observer is removed and before the superclass
		// tears down.
		mBDhelper = null;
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
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than RESULT_OK is ignored entirely, including the superclass call.
		if (resultCode == RESULT_OK) {
			try {
				switch (requestCode) {
				case UPDUSER_HEAD_REQUSTCODE:
					if (data != null) {
						Uri imageUri = data.getData();
						if (imageUri != null) {
							// The picked image is decoded, stored as a Base64 string for the
							// register call and shown as the avatar preview; a null Intent or a
							// missing Uri leaves the earlier picture in place.
							Bitmap bitmap = CommonUtils.decodeUriAsBitmap(this,imageUri);	
							PicContent = CommonUtils.getImageBase64(bitmap,100);
							mUserImage.setImageBitmap(bitmap);
						}
					}
					break;
				default:
					break;
				}
				super.onActivityResult(requestCode, resultCode, data);
			} catch (java.lang.Exception e) {

			}
		}
	}
	
	@Override
	public void finish() {
		super.finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Only the alive flag is cleared here; the superclass then handles the back key as
			// usual.
			DemoApplication.setAlive(false);
		}
		return super.onKeyDown(keyCode, event);
	};
	
}
