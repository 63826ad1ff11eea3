/*
 * Holds one user's profile and fetches it from the server. GetUserInfo queues a request, and when
 * the reply has message code 0, mDataBack copies it field by field into this object. If the
 * picture address starts with "http", mDataBack then starts a background download of that picture.
 */
package com.engine.data;

import android.app.Activity;
import android.os.AsyncTask;

import com.engine.json.JSONException;
import com.engine.json.JSONObject;
import com.engine.pub.EngineConst;
import com.engine.trans.TransportNetwork;
import com.engine.trans.TransportNetwork.OnBackDealDataListener;
import com.engine.trans.TransportNetwork.OnBackDealUiListener;
import com.galviren.utils.CommonUtils;

public class HJPerson extends BUBase {
	public long user_id;
	public String user_type;
	public String nick_name;
	public String user_pic;
	public String user_sex;
	public String invite_code;
	public long shop_id;
	public long invite_shop_id;
	public String get_tag;
	public String get_sex;
	
	/**
	 * Fields are assigned in reply order; a missing key stops parsing, leaving earlier fields
	 * updated and later ones untouched, including invite_shop_id and the download.
	 */
	private OnBackDealDataListener mDataBack = new OnBackDealDataListener() {
		@Override
		public void OnDealData(TransportNetwork inTransCommand) {
			if (inTransCommand.mCmdBack.mCmdBackMesg.MessageCode == 0) {
				JSONObject vResponse = inTransCommand.mResponseBody;
				try {
					user_id = vResponse.getLong("user_id");
					user_type = vResponse.getString("user_type");
					nick_name = vResponse.getString("nick_name");
					user_pic = vResponse.getString("user_pic");
					user_sex = vResponse.getString("user_sex");
					invite_code = vResponse.getString("invite_code");
					shop_id = vResponse.getLong("shop_id");	
					get_tag = vResponse.getString("get_tag");
					get_sex = vResponse.getString("get_sex");
					invite_shop_id = vResponse.getLong("invite_shop_id");	
					if (user_pic != null){
						// startsWith("http") also matches https addresses; any other value skips
						// the download.
						if (user_pic.startsWith("http") == true){
							// Each successful reply starts a new task, so repeated GetUserInfo
							// calls can download the same picture again.
							new DownloadPictiLocalTask().execute(user_pic);	
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();					
				}			
			}
		}
	};		
	
	// 在本地下载图片
	private class DownloadPictiLocalTask extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... params) {
			try {
				// Failures are only printed and the result is always null, so nothing tells the
				// caller whether the download succeeded.
				CommonUtils.downloadFile(params[0], "P");
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	}		
	
	//获取用户信息
	public void GetUserInfo(String inBackKey, Activity inActivity, long user_id, OnBackDealUiListener inDealUiListener){
		// The user_id parameter, not the field of the same name, goes into the body; the field
		// changes only when a reply is parsed.
		TransportNetwork vNetWork = new TransportNetwork(inBackKey, inActivity, this, "GetUserInfo", "User/GetUserInfo", mDataBack, inDealUiListener, 0, EngineConst.CMD_SEND_LOCAL);
		try {
			vNetWork.mBody.put("user_id", user_id);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		this.addTransList(vNetWork);		
	}	
}
