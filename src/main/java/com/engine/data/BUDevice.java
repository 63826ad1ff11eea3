/*
 * Collects location, push token and device details and sends them to the User/SendDeviceInfo
 * endpoint as one TransportNetwork request. The caller supplies the coordinates and token. user_id
 * is read from the shared BUUser.getUser() instance, so it carries whatever the last successful
 * mLoginBack run stored there, or 0 before any. The device ID comes from TelephonyManager and the
 * version name from PackageManager. The reply goes to mSendDeviceInfoBack, which reads the message
 * code and keeps nothing.
 */
package com.engine.data;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.telephony.TelephonyManager;

import com.engine.json.JSONException;
import com.engine.pub.DatasConfig;
import com.engine.pub.EngineConst;
import com.engine.trans.TransportNetwork;
import com.engine.trans.TransportNetwork.OnBackDealDataListener;
import com.engine.trans.TransportNetwork.OnBackDealUiListener;

public class BUDevice extends BUBase {
	public long mUserId;
	public long mDeviceID;
	public String mClientType="A"; //A:android
	public String mCoorLng;
	public String mCoorLat;
	public String mToken;
	public String mAppVersion;    
	public String mDeviceVersion;

	public BUDevice() {
		super();
	}

	public void sendDeviceInfo(String inBackKey,Activity inActivity,
			String coor_lng, String coor_lat, String token, OnBackDealUiListener inDealUiListener) {
		mCoorLng=coor_lng;
		mCoorLat=coor_lat;
		mToken=token;

		// The request is built first so its mBody can be filled below. If filling throws part-way,
		// the keys already written stay and the request is still handed to addTransList.
		TransportNetwork vNetWork = new TransportNetwork(inBackKey, inActivity, this, "sendDeviceInfo",
				"User/SendDeviceInfo", mSendDeviceInfoBack, inDealUiListener, 0,EngineConst.CMD_SEND_LOCAL);
		try {
			BUUser vUser=BUUser.getUser();
			TelephonyManager tm =  (TelephonyManager) inActivity.getSystemService(Context.TELEPHONY_SERVICE); //取出 IMEI(International Mobile Equipment Identity) 
			PackageManager packageManager=	inActivity.getPackageManager();
			PackageInfo packInfo = packageManager.getPackageInfo(inActivity.getPackageName(), 0); 
			// The package's versionName is sent as device_version, while app_version comes from
			// DatasConfig.VERSION, so the two keys carry values from different sources.
			String version = packInfo.versionName;
			
			vNetWork.mBody.put("user_id",vUser.mUserId);
			vNetWork.mBody.put("coor_lng",coor_lng);
			vNetWork.mBody.put("coor_lat", coor_lat);
			vNetWork.mBody.put("device_id", tm.getDeviceId());   //String  设备ID
			vNetWork.mBody.put("client_type", "A");
			vNetWork.mBody.put("device_version", version); 
			vNetWork.mBody.put("app_version", DatasConfig.VERSION);
			vNetWork.mBody.put("token", token);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		addTransList(vNetWork);
	}

	
	private OnBackDealDataListener mSendDeviceInfoBack = new OnBackDealDataListener() {
		public void OnDealData(TransportNetwork inTransCommand) {
			int vMessageCode = inTransCommand.mCmdBack.mCmdBackMesg.MessageCode;
		}
	};
	
	
}
