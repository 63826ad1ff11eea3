/*
 * Reports the current user's location status to the server through one shared instance from
 * getUserStatus, which creates it on the first call and returns that same object afterwards.
 */
package com.engine.data;

import android.app.Activity;

import com.engine.json.JSONException;
import com.engine.pub.EngineConst;
import com.engine.trans.TransportNetwork;
import com.engine.trans.TransportNetwork.OnBackDealDataListener;
import com.engine.trans.TransportNetwork.OnBackDealUiListener;

public class HJUserStatus extends BUBase
{
	public long mUserId;
	public String mLocationStatus;
	
	
	public static HJUserStatus mUserStatus = null;
	
	public static HJUserStatus getUserStatus()
	{
		if(mUserStatus == null)
		{
			mUserStatus = new HJUserStatus();
		}
		return mUserStatus;
	}
	
	private OnBackDealDataListener mSendUserStatusBack = new OnBackDealDataListener()
	{
		@Override
		public void OnDealData(TransportNetwork inTransCommand)
		{
			// A successful reply changes no state here.
			if (inTransCommand.mCmdBack.mCmdBackMesg.MessageCode == 0)
			{
			}
		}
	};

	public void sendUserStatus(String inBackKey, Activity inActivity, String inStatus, OnBackDealUiListener inDealUiListener)
	{
		// Stored before the request is sent, so mLocationStatus holds the new value even if the
		// request fails.
		mLocationStatus = inStatus;
		TransportNetwork vNetWork = new TransportNetwork(inBackKey, inActivity, this, "sendUserStatus", "User/SendUserStatus", mSendUserStatusBack,
				inDealUiListener, 0, EngineConst.CMD_SEND_LOCAL);
		try
		{
			BUUser	vUser = BUUser.getUser();
			// The id comes from BUUser, not from this object's mUserId, which nothing here sets.
			vNetWork.mBody.put("user_id", vUser.mUserId);
			vNetWork.mBody.put("location_status", inStatus);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		addTransList(vNetWork);
	}
}
