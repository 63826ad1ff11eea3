/*
 * Holds the signed-in user's profile and sends account requests: login, register, verification
 * code, password reset and change, advice, location, logout, head picture and subscription
 * settings. Each request method builds a TransportNetwork with an endpoint path and a data
 * callback, fills its JSON body, then passes it to addTransList. Login, register, password reset,
 * head picture, password change and subscription all share mLoginBack. When MessageCode is 0,
 * mLoginBack copies the server's user fields into this object. Other classes read the instance
 * returned by getUser(), so replies must arrive on that instance for them to see the new values.
 */
package com.engine.data;

import android.app.Activity;
import android.os.AsyncTask;

import com.engine.json.JSONException;
import com.engine.json.JSONObject;
import com.engine.pub.EngineConst;
import com.engine.pub.MD5;
import com.engine.trans.TransportNetwork;
import com.engine.trans.TransportNetwork.OnBackDealDataListener;
import com.engine.trans.TransportNetwork.OnBackDealUiListener;
import com.galviren.utils.CommonUtils;

public class BUUser extends BUBase 
{
	public long   mUserId;
	public String mUserAccount;
	public String mUserType;
	public String mNickName;
	public String mUserPic;
	public String mUserSex;
	public String mInviteCode;
	public String mAppUrl;
	/**
	 * Default until a successful mLoginBack run replaces it with the server's new_ver.
	 */
	public String mNewVer="0.0";
	public long   mShopId;
    public long   invite_shop_id;
	public String mGetTag;
	public String mGetSex;
	public String is_break;
	public String break_begin_time;
	public String break_end_time;
	public String mShopType;

	/**
	 * Kept exactly as the caller passed it; only the MD5.getMD5 result goes into request bodies.
	 */
	public String mUserPassword;
	public String mShortCode;
	public String mPhoneNo;
	public String mCoorLng;
	public String mCoorLat;

	public String mPicContent;

	/**
	 * Shared instance created lazily by getUser. The constructor is public, so an instance made
	 * with new is separate, and its callbacks do not update this one.
	 */
	public static BUUser sUser=null;
	
	//单例模式创建实例
	public static BUUser getUser() {
		if (sUser == null)
			sUser =new BUUser();
		return  sUser;
	}
	

	public BUUser() {
		super();
	}


	public  void login(String inBackKey,Activity inActivity,
			String account,String password, OnBackDealUiListener inDealUiListener){
		mUserAccount=account;
		mUserPassword=password;
		// The body carries this hash, while mUserPassword above keeps the unhashed input.
		String vPwd = MD5.getMD5(password);

		// The reply is handled by mLoginBack, which fills mUserId and the other profile fields on
		// success.
		TransportNetwork vNetWork = new TransportNetwork(inBackKey, inActivity, this, "loginYP",
				"User/Login", mLoginBack, inDealUiListener, 0,EngineConst.CMD_SEND_LOCAL);
		try {
			vNetWork.mBody.put("user_account",account);
			vNetWork.mBody.put("user_password",vPwd);
		} catch (JSONException e) {
			e.printStackTrace();
		} 
		addTransList(vNetWork);		
	}
	


    public  void register(String inBackKey,Activity inActivity,
    		String account,String password,String nick_name,String short_code,String user_sex,
    		String invite_code,String coor_lng,String coor_lat,String user_type,String pic_content,
    		String shop_type_id, OnBackDealUiListener inDealUiListener){
		// All form values are copied to fields before sending, so they stay set even if the
		// request fails.
		mUserAccount=account;
		mUserPassword=password;
		mNickName=nick_name;
		mShortCode=short_code;
		mUserSex=user_sex;
		mInviteCode=invite_code;
		mCoorLng=coor_lng;
		mCoorLat=coor_lat;
		mUserType=user_type;
		mPicContent=pic_content;
		mShopType=shop_type_id;

		String vPwd = MD5.getMD5(password);

		// Registration reuses mLoginBack, so a successful reply loads the returned profile just as
		// login does.
		TransportNetwork vNetWork = new TransportNetwork(inBackKey, inActivity, this, "register",
				"User/Register", mLoginBack, inDealUiListener, 0,EngineConst.CMD_SEND_LOCAL);
		try {
				vNetWork.mBody.put("user_account",account);
				vNetWork.mBody.put("user_password",vPwd);
				vNetWork.mBody.put("nick_name",nick_name);
				vNetWork.mBody.put("short_code",short_code);
				vNetWork.mBody.put("user_sex",user_sex);				
				vNetWork.mBody.put("invite_code",invite_code);
				vNetWork.mBody.put("coor_lng",coor_lng);
				vNetWork.mBody.put("coor_lat",coor_lat);
				vNetWork.mBody.put("user_type",user_type);
				vNetWork.mBody.put("pic_content",pic_content);
				vNetWork.mBody.put("shop_type_id",shop_type_id);
		} catch (JSONException e) {
			e.printStackTrace();
		} 
	
		addTransList(vNetWork);		
	}

  
    
    public  void getVerifyCode(String inBackKey,Activity inActivity,
    		String phone_no, OnBackDealUiListener inDealUiListener){
    	// Stored here; the reply handler mVerifyCodeBack reads only the message code.
    	mPhoneNo=phone_no;

		TransportNetwork vNetWork = new TransportNetwork(inBackKey, inActivity, this, "VerifyCode",
				"User/VerifyCode", mVerifyCodeBack, inDealUiListener, 0,EngineConst.CMD_SEND_LOCAL);
		try {
				vNetWork.mBody.put("phone_no",phone_no);
		} catch (JSONException e) {
			e.printStackTrace();
		} 
	
		addTransList(vNetWork);		
	}

    
    
     
    public  void FogetPassword(String inBackKey,Activity inActivity,
    		long user_account,String user_password, String short_code,
		OnBackDealUiListener inDealUiListener){

		// The new password is hashed inline, and user_account is sent as a long.
		TransportNetwork vNetWork = new TransportNetwork(inBackKey, inActivity, this, "FogetPassword",
				"User/FogetPassword", mLoginBack, inDealUiListener, 0,EngineConst.CMD_SEND_LOCAL);
		try {
				vNetWork.mBody.put("user_account",user_account);
				vNetWork.mBody.put("user_password",MD5.getMD5(user_password));
				vNetWork.mBody.put("short_code",short_code);
		} catch (JSONException e) {
			e.printStackTrace();
		} 
	
		addTransList(vNetWork);		
	}
    
    
    
     
    public  void SendAdvice(String inBackKey,Activity inActivity,long user_id,String advice){

		// Both listeners are null, so no reply handling happens in this class.
		TransportNetwork vNetWork = new TransportNetwork(inBackKey, inActivity, this, "SendAdvice",
				"User/SendAdvice", null, null, 0,EngineConst.CMD_SEND_LOCAL);
		try {
				vNetWork.mBody.put("user_id",user_id);
				vNetWork.mBody.put("advice",advice);
		} catch (JSONException e) {
			e.printStackTrace();
		} 
	
		addTransList(vNetWork);		
	}
    
     
    public  void SendCoor(String inBackKey,Activity inActivity,long user_id,
    		double coor_lng,double coor_lat){

		// Coordinates go as doubles here, while sendDeviceInfo and register send them as strings.
		TransportNetwork vNetWork = new TransportNetwork(inBackKey, inActivity, this, "SendCoor",
				"User/SendCoor", null, null, 0,EngineConst.CMD_SEND_LOCAL);
		try {
				vNetWork.mBody.put("user_id",user_id);
				vNetWork.mBody.put("coor_lng",coor_lng);
				vNetWork.mBody.put("coor_lat",coor_lat);
		} catch (JSONException e) {
			e.printStackTrace();
		} 
	
		addTransList(vNetWork);		
	}
    
    
	   
    public  void Logout(String inBackKey,Activity inActivity,long user_id, OnBackDealUiListener inDealUiListener){

		// mLoginoutBack only reads the message code, so mUserId and the other profile fields stay
		// set after logout.
		TransportNetwork vNetWork = new TransportNetwork(inBackKey, inActivity, this, "Logout",
				"User/Logout", mLoginoutBack, inDealUiListener, 0,EngineConst.CMD_SEND_LOCAL);
		try {
				vNetWork.mBody.put("user_id",user_id);
		} catch (JSONException e) {
			e.printStackTrace();
		} 
	
		addTransList(vNetWork);		
	}
    
    
 
     
    public  void ModifyUserHeadPic(String inBackKey,Activity inActivity,long user_id, String pic_content,
    		OnBackDealUiListener inDealUiListener){
		// Uses mLoginBack, so the reply is expected to carry the full set of profile keys; a
		// missing key stops the copy at that key.
		TransportNetwork vNetWork = new TransportNetwork(inBackKey, inActivity, this, "ModifyUserHeadPic",
				"User/ModifyUserHeadPic", mLoginBack, inDealUiListener, 0,EngineConst.CMD_SEND_LOCAL);
		try {
				vNetWork.mBody.put("user_id",user_id);
				vNetWork.mBody.put("pic_content",pic_content);
		} catch (JSONException e) {
			e.printStackTrace();
		} 
	
		addTransList(vNetWork);		
	}
    
 
     
    public  void ChangePassword(String inBackKey,Activity inActivity,long user_id, 
    		String old_password,String user_password,OnBackDealUiListener inDealUiListener){

		TransportNetwork vNetWork = new TransportNetwork(inBackKey, inActivity, this, "ChangePassword",
				"User/ChangePassword", mLoginBack, inDealUiListener, 0,EngineConst.CMD_SEND_LOCAL);
		try {
				vNetWork.mBody.put("user_id",user_id);
				// Both the old and the new password are hashed with MD5.getMD5 before sending.
				vNetWork.mBody.put("old_password",MD5.getMD5(old_password));
				vNetWork.mBody.put("user_password",MD5.getMD5(user_password));
		} catch (JSONException e) {
			e.printStackTrace();
		} 
	
		addTransList(vNetWork);		
	}

    
     
    public  void Subscribe(String inBackKey,Activity inActivity,long user_id, 
    		String get_tag,String get_sex,String is_break,String break_begin_time,String break_end_time,
    		OnBackDealUiListener inDealUiListener) {

		// The subscription values are sent but not stored on this object; mGetTag, mGetSex and the
		// break fields change only when mLoginBack copies them from the reply.
		TransportNetwork vNetWork = new TransportNetwork(inBackKey, inActivity, this, "Subscribe",
				"User/Subscribe", mLoginBack, inDealUiListener, 0,EngineConst.CMD_SEND_LOCAL);
		try {
				vNetWork.mBody.put("user_id",user_id);
				vNetWork.mBody.put("get_tag",get_tag);
				vNetWork.mBody.put("get_sex",get_sex);
				vNetWork.mBody.put("is_break",is_break);
				vNetWork.mBody.put("break_begin_time",break_begin_time);
				vNetWork.mBody.put("break_end_time",break_end_time);

		} catch (JSONException e) {
			e.printStackTrace();
		} 
	
		addTransList(vNetWork);		
	}

    
    
    
	 //下载图
	private class DownloadPictiLocalTask extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... params) {
			try {
				CommonUtils.downloadFile(params[0], "P");

			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	
	private OnBackDealDataListener mVerifyCodeBack  = new OnBackDealDataListener() {

		public void OnDealData(TransportNetwork inTransCommand) {
			int vMessageCode = inTransCommand.mCmdBack.mCmdBackMesg.MessageCode;
		}
	};


	

	private OnBackDealDataListener mSendDeviceInfoBack = new OnBackDealDataListener() {
		public void OnDealData(TransportNetwork inTransCommand) {
			int vMessageCode = inTransCommand.mCmdBack.mCmdBackMesg.MessageCode;
		}
	};


	private OnBackDealDataListener mLoginoutBack = new OnBackDealDataListener() {
		public void OnDealData(TransportNetwork inTransCommand) {
			int vMessageCode = inTransCommand.mCmdBack.mCmdBackMesg.MessageCode;
		}
	};


	private OnBackDealDataListener mLoginBack  = new OnBackDealDataListener() {

		public void OnDealData(TransportNetwork inTransCommand) {
			int vMessageCode = inTransCommand.mCmdBack.mCmdBackMesg.MessageCode;
			// MessageCode 0 is the only case that copies data; any other code leaves every field
			// unchanged.
			if (vMessageCode == 0) {
				JSONObject vResponse=inTransCommand.mResponseBody;
				// Fields are assigned in order, and getLong and getString throw on a missing or
				// mistyped key. For example, a reply lacking shop_id updates mUserId through
				// mInviteCode and leaves the later fields as they were.
				try {
					mUserId=vResponse.getLong("user_id");
					mUserType=vResponse.getString("user_type");
					mNickName=vResponse.getString("nick_name");
					mUserPic=vResponse.getString("user_pic");
					mUserSex=vResponse.getString("user_sex");
					mInviteCode=vResponse.getString("invite_code"); 
					mShopId=vResponse.getLong("shop_id");
					mGetTag=vResponse.getString("get_tag");
					mGetSex=vResponse.getString("get_sex");
					is_break=vResponse.getString("is_break");
					break_begin_time=vResponse.getString("break_begin_time");
					break_end_time=vResponse.getString("break_end_time");
					invite_shop_id=vResponse.getLong("invite_shop_id");
					mNewVer=vResponse.getString("new_ver");
					mAppUrl=vResponse.getString("app_url");

				} catch (JSONException e) {
					e.printStackTrace();
				}  
			} 
		}
	};
 
	
    private OnBackDealDataListener mFogetPasswordBack  = new OnBackDealDataListener() {

		public void OnDealData(TransportNetwork inTransCommand) {
			int vMessageCode = inTransCommand.mCmdBack.mCmdBackMesg.MessageCode;
			// Copies the same profile fields as mLoginBack, except invite_shop_id, new_ver and
			// app_url.
			if (vMessageCode == 0) {
				JSONObject vResponse=inTransCommand.mResponseBody;
				try {
					mUserId=vResponse.getLong("user_id");
					mUserType=vResponse.getString("user_type");
					mNickName=vResponse.getString("nick_name");
					mUserPic=vResponse.getString("user_pic");
					mUserSex=vResponse.getString("user_sex");
					mInviteCode=vResponse.getString("invite_code"); 
					mShopId=vResponse.getLong("shop_id");
					mGetTag=vResponse.getString("get_tag");
					mGetSex=vResponse.getString("get_sex");
					is_break=vResponse.getString("is_break");
					break_begin_time=vResponse.getString("break_begin_time");
					break_end_time=vResponse.getString("break_end_time");

				} catch (JSONException e) {
					e.printStackTrace();
				}  
			} 
		}
	};

	
	
}
