/*
 * Builds one TransportNetwork per picture request (list, add, modify, delete), fills its JSON body
 * and queues it with addTransList. Replies come back through one of two data listeners:
 * list-shaped replies rebuild the shared mPics from a data_list array, and the modify reply
 * overwrites the single mModifiedpic object in place. Any successful reply on the list listener
 * replaces whatever list an earlier call stored.
 */
package com.engine.data;

import android.app.Activity;

import com.engine.json.JSONArray;
import com.engine.json.JSONException;
import com.engine.json.JSONObject;
import com.engine.pub.EngineConst;
import com.engine.trans.TransportNetwork;
import com.engine.trans.TransportNetwork.OnBackDealDataListener;
import com.engine.trans.TransportNetwork.OnBackDealUiListener;

import java.util.ArrayList;
import java.util.List;

public class HJUserPicList extends BUBase
{
	/**
	 * Filled only by mMultiResult; holds the last list the server returned, replaced as a whole on
	 * each successful reply.
	 */
	public List<HJUserPicInfo> mPics = new ArrayList<HJUserPicInfo>();
	public HJUserPicInfo mModifiedpic = new HJUserPicInfo();
	
	private OnBackDealDataListener mMultiResult = new OnBackDealDataListener()
	{
		@Override
		public void OnDealData(TransportNetwork inTransCommand)
		{
			// A non-zero message code leaves mPics untouched, so a failed request keeps the
			// earlier list.
			if (inTransCommand.mCmdBack.mCmdBackMesg.MessageCode == 0)
			{
				JSONObject vResponse = inTransCommand.mResponseBody;
				try
				{
					JSONArray vItemList = vResponse.getJSONArray("data_list");
					// A null or zero-length array clears mPics, so an empty reply shows as no
					// pictures rather than keeping old ones.
					if (vItemList!=null && vItemList.length() > 0)
					{
						// Clearing before the loop means a JSONException partway through leaves
						// mPics holding only the items parsed before it.
						mPics.clear();
						int vSize = vItemList.length();
						for (int i = 0; i < vSize; i++)
						{
							JSONObject vJsonObject = vItemList.getJSONObject(i);
							HJUserPicInfo vItem = new HJUserPicInfo();
							vItem.pic_id = vJsonObject.getLong("pic_id");
							vItem.pic_name = vJsonObject.getString("pic_name");
							vItem.pic_url = vJsonObject.getString("pic_url");
							vItem.price = vJsonObject.getString("price");
							vItem.pic_desc = vJsonObject.getString("pic_desc");
							vItem.create_Time = vJsonObject.getString("create_Time");
							mPics.add(vItem);
						}
					}
					else
					{
						mPics.clear();
					}
				} catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		}
	};

	private OnBackDealDataListener mSingleResult = new OnBackDealDataListener()
	{
		@Override
		public void OnDealData(TransportNetwork inTransCommand)
		{
			if (inTransCommand.mCmdBack.mCmdBackMesg.MessageCode == 0)
			{
				JSONObject vResponse = inTransCommand.mResponseBody;
				try
				{
					// Fields are assigned one by one, so a JSONException on a later key leaves
					// mModifiedpic holding a mix of new and old values.
					mModifiedpic.pic_id = vResponse.getLong("pic_id");
					mModifiedpic.pic_name = vResponse.getString("pic_name");
					mModifiedpic.pic_url = vResponse.getString("pic_url");
					mModifiedpic.price = vResponse.getString("price");
					mModifiedpic.pic_desc = vResponse.getString("pic_desc");
					mModifiedpic.create_Time = vResponse.getString("create_Time");
				} catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		}
	};

	public void GetUserPicList(String inBackKey, Activity inActivity, long user_id, OnBackDealUiListener inDealUiListener)
	{
		TransportNetwork vNetWork = new TransportNetwork(inBackKey, inActivity, this, "GetUserPicList", "User/GetUserPicList", mMultiResult,
				inDealUiListener, 0, EngineConst.CMD_SEND_LOCAL);
		try
		{
			vNetWork.mBody.put("user_id", user_id);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		// Body fields are put before queuing; a put that fails is only printed and the request is
		// still queued without that field.
		addTransList(vNetWork);
	}
	
	public void AddUserPic(String inBackKey, Activity inActivity, long user_id, String pic_content,
			String pic_name, int price, String pic_desc, OnBackDealUiListener inDealUiListener)
	{
		// The reply is handled by mMultiResult, so a successful add replaces mPics with the
		// data_list in the response.
		TransportNetwork vNetWork = new TransportNetwork(inBackKey, inActivity, this, "AddUserPic", "User/AddUserPic", mMultiResult,
				inDealUiListener, 0, EngineConst.CMD_SEND_LOCAL);
		try
		{
			vNetWork.mBody.put("user_id", user_id);
			vNetWork.mBody.put("pic_content", pic_content);
			vNetWork.mBody.put("pic_name", pic_name);
			vNetWork.mBody.put("price", price);
			vNetWork.mBody.put("pic_desc", pic_desc);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		addTransList(vNetWork);
	}
	
	public void ModifyUserPic(String inBackKey, Activity inActivity, long user_id, long pic_id, String is_pic_changed, String pic_content,
			String pic_name, int price, String pic_desc, OnBackDealUiListener inDealUiListener)
	{
		// Only this request uses mSingleResult, so its reply goes to mModifiedpic and leaves mPics
		// unchanged.
		TransportNetwork vNetWork = new TransportNetwork(inBackKey, inActivity, this, "ModifyUserPic", "User/ModifyUserPic", mSingleResult,
				inDealUiListener, 0, EngineConst.CMD_SEND_LOCAL);
		try
		{
			vNetWork.mBody.put("user_id", user_id);
			vNetWork.mBody.put("pic_id", pic_id);
			vNetWork.mBody.put("is_pic_changed", is_pic_changed);
			vNetWork.mBody.put("pic_content", pic_content);
			vNetWork.mBody.put("pic_name", pic_name);
			vNetWork.mBody.put("price", price);
			vNetWork.mBody.put("pic_desc", pic_desc);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		addTransList(vNetWork);
	}
	
	public void DeleteUserPic(String inBackKey, Activity inActivity, long user_id, long pic_id, OnBackDealUiListener inDealUiListener)
	{
		// Like AddUserPic, the reply is read as a list, so mPics reflects the data_list returned
		// after the delete.
		TransportNetwork vNetWork = new TransportNetwork(inBackKey, inActivity, this, "DeleteUserPic", "User/DeleteUserPic", mMultiResult,
				inDealUiListener, 0, EngineConst.CMD_SEND_LOCAL);
		try
		{
			vNetWork.mBody.put("user_id", user_id);
			vNetWork.mBody.put("pic_id", pic_id);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		addTransList(vNetWork);
	}
}
