/*
 * Sends a phone number to User/VerifyCode through a single shared instance. The private
 * constructor forces callers through getVerifyCode, which creates the instance on its first call.
 * The number is kept in mPhoneNo, and the reply goes to mGetVerifyCode. That callback reads the
 * response body only when MessageCode is 0 and stores nothing from it.
 */
package com.engine.data;

import android.app.Activity;

import com.engine.json.JSONException;
import com.engine.json.JSONObject;
import com.engine.pub.EngineConst;
import com.engine.trans.TransportNetwork;
import com.engine.trans.TransportNetwork.OnBackDealDataListener;
import com.engine.trans.TransportNetwork.OnBackDealUiListener;

public class BUVerifyCode extends BUBase{
	/**
	 * Empty until the first getVerifyCode call, then holds the last number sent.
	 */
	public String mPhoneNo = "";


	public static BUVerifyCode mVerifyCode = null;
	public static BUVerifyCode getVerifyCode() {
		if (mVerifyCode == null) mVerifyCode = new BUVerifyCode();
		return mVerifyCode;
	}
	private BUVerifyCode()
	{
		super();
	}


	public  void getVerifyCode(String inBackKey,Activity inActivity, String phone_no, OnBackDealUiListener inDealUiListener){
		mPhoneNo=phone_no;

		TransportNetwork vNetWork = new TransportNetwork(inBackKey, inActivity, this, "GetWxQRCode",
				"User/VerifyCode",mGetVerifyCode , inDealUiListener, 0,EngineConst.CMD_SEND_LOCAL);
		try {
			vNetWork.mBody.put("phone_no",phone_no);
		} catch (JSONException e) {
			e.printStackTrace();
		} 

		addTransList(vNetWork);		
	}

	
	private OnBackDealDataListener mGetVerifyCode  = new OnBackDealDataListener() {
		public void OnDealData(TransportNetwork inTransCommand) {
			int vMessageCode = inTransCommand.mCmdBack.mCmdBackMesg.MessageCode;
			if (vMessageCode == 0) {
				JSONObject vResponse=inTransCommand.mResponseBody;
			} 
		}
	};
	
	
}
