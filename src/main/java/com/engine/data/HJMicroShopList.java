/*
 * Wraps the shop-related server calls and keeps their parsed results in public fields for the
 * caller to read. Each request method builds a TransportNetwork from a command name, a path, one
 * of three data listeners (or none) and the caller's UI listener. It then fills the request's JSON
 * body and passes it to addTransList. When a reply arrives with message code 0, the chosen
 * listener parses it into mShopTypes, mShops or mMyShop, so each field reflects the last
 * successful reply of its kind. The modify calls that pass no data listener leave local state as
 * it was.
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

public class HJMicroShopList extends BUBase {
	/**
	 * Rebuilt by each successful shop type reply; a reply whose message code is not 0 leaves it as
	 * it was.
	 */
	public List<ShopType> mShopTypes = new ArrayList<ShopType>();
	public List<HJMicroShopInfo> mShops = new ArrayList<HJMicroShopInfo>();
	/**
	 * Filled in place by mSingleResult, so one object is reused by the detail, description and
	 * cover replies rather than being replaced.
	 */
	public HJMicroShopInfo mMyShop = new HJMicroShopInfo();
	
	/**
	 * Data listener for GetShopTypeList; it reads the "data_list" array of the reply into
	 * mShopTypes.
	 */
	private OnBackDealDataListener mShopTypeDataBack = new OnBackDealDataListener() {
		@Override
		public void OnDealData(TransportNetwork inTransCommand) {
			if (inTransCommand.mCmdBack.mCmdBackMesg.MessageCode == 0) {
				JSONObject vResponse = inTransCommand.mResponseBody;
				try {
					JSONArray vItemList = vResponse.getJSONArray("data_list");
					// A non-empty array rebuilds the list from scratch and an empty one clears it,
					// so the list never mixes entries from two replies.
					if ((vItemList != null) && (vItemList.length() > 0)) {
						ShopType vItem = null;
						// The list is cleared before parsing, so a JSONException part way through
						// keeps only the items read so far; for example, if the third of five
						// items fails, two entries remain.
						mShopTypes.clear();
						for (int i = 0, vCount = vItemList.length(); i < vCount; i++) {
							JSONObject vJsonObject = vItemList.getJSONObject(i);
							vItem = new ShopType();
							vItem.shop_type_id = vJsonObject.getLong("shop_type_id");
							vItem.shop_type_name = vJsonObject.getString("shop_type_name");
							mShopTypes.add(vItem);
						}
					}
					else{						
						mShopTypes.clear();
					}
				} catch (JSONException e) {
					e.printStackTrace();					
				}			
			}
		}
	};	
	
	/**
	 * Data listener for GetShopList; it parses "data_list" into mShops the same way the type
	 * listener fills mShopTypes.
	 */
	private OnBackDealDataListener mMultiResult = new OnBackDealDataListener() {
		@Override
		public void OnDealData(TransportNetwork inTransCommand) {
			if (inTransCommand.mCmdBack.mCmdBackMesg.MessageCode == 0) {
				JSONObject vResponse = inTransCommand.mResponseBody;
				try {
					JSONArray vItemList = vResponse.getJSONArray("data_list");
					if ((vItemList != null) && (vItemList.length() > 0)) {
						HJMicroShopInfo vItem = null;
						// As with the type list, a JSONException part way through leaves mShops
						// holding only the shops parsed before the failure.
						mShops.clear();
						for (int i = 0, vCount = vItemList.length(); i < vCount; i++) {
							JSONObject vJsonObject = vItemList.getJSONObject(i);
							vItem = new HJMicroShopInfo();
							vItem.shop_id = vJsonObject.getLong("shop_id");
							vItem.shop_type_id = vJsonObject.getLong("shop_type_id");
							vItem.shop_name = vJsonObject.getString("shop_name");
							vItem.phone = vJsonObject.getString("phone");
							vItem.shop_desc = vJsonObject.getString("shop_desc");
							vItem.address = vJsonObject.getString("address");
							// msg_distance is read only here; single-shop replies never set it on
							// mMyShop.
							vItem.msg_distance = vJsonObject.getDouble("msg_distance");
							vItem.coor_lng = vJsonObject.getDouble("coor_lng");
							vItem.coor_lat = vJsonObject.getDouble("coor_lat");
							vItem.shop_pic = vJsonObject.getString("shop_pic");
							vItem.user_id = vJsonObject.getLong("user_id");
							vItem.nick_name = vJsonObject.getString("nick_name");
							vItem.user_pic = vJsonObject.getString("user_pic");							
							vItem.user_sex = vJsonObject.getString("user_sex");
							mShops.add(vItem);
						}
					}
					else{
						mShops.clear();
					}
				} catch (JSONException e) {
					e.printStackTrace();					
				}			
			}
		}
	};	
	
	/**
	 * Reads one shop record from the top level of the reply, not from a "data_list" array. It is
	 * shared by GetShopDetail, ModifyDesc and ModifyShopPic.
	 */
	private OnBackDealDataListener mSingleResult = new OnBackDealDataListener() {		
		@Override
		public void OnDealData(TransportNetwork inTransCommand) {
			if (inTransCommand.mCmdBack.mCmdBackMesg.MessageCode == 0) {
				JSONObject vResponse = inTransCommand.mResponseBody;
				try {
					// Fields are assigned in this order; a missing key stops parsing, leaving
					// earlier fields updated and later ones holding older values.
					mMyShop.shop_id = vResponse.getLong("shop_id");
					mMyShop.shop_type_id = vResponse.getLong("shop_type_id");
					mMyShop.shop_name = vResponse.getString("shop_name");		
					mMyShop.phone = vResponse.getString("phone");
					mMyShop.shop_desc = vResponse.getString("shop_desc");
					mMyShop.address = vResponse.getString("address");
					mMyShop.coor_lng = vResponse.getDouble("coor_lng");
					mMyShop.coor_lat = vResponse.getDouble("coor_lat");
					mMyShop.shop_pic = vResponse.getString("shop_pic");
					mMyShop.user_id = vResponse.getLong("user_id");
					mMyShop.nick_name = vResponse.getString("nick_name");		
					mMyShop.user_pic = vResponse.getString("user_pic");
					mMyShop.user_sex = vResponse.getString("user_sex");
				} catch (JSONException e) {
					e.printStackTrace();					
				}			
			}
		}
	};

    //获取微店列表
    public void GetShopList(String inBackKey, Activity inActivity, long user_id, long shop_type_id, double coor_lng, double coor_lat, OnBackDealUiListener inDealUiListener){
        // Every request in this file uses the same argument pattern; only the command name, the
        // path and the data listener change.
        TransportNetwork vNetWork = new TransportNetwork(inBackKey, inActivity, this, "GetShopList", "Shop/GetShopList", mMultiResult, inDealUiListener, 0, EngineConst.CMD_SEND_LOCAL);
        try {
            // A JSONException while filling the body is only printed, so the request is still
            // queued with whatever keys were put before it.
            vNetWork.mBody.put("user_id", user_id);
            vNetWork.mBody.put("shop_type_id", shop_type_id);
            vNetWork.mBody.put("coor_lng", coor_lng);
            vNetWork.mBody.put("coor_lat", coor_lat);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.addTransList(vNetWork);
    }

	//取得微店分类列表
	public void GetShopTypeList(String inBackKey, Activity inActivity, long user_id, OnBackDealUiListener inDealUiListener){
		// A successful reply ends up in mShopTypes through mShopTypeDataBack.
		TransportNetwork vNetWork = new TransportNetwork(inBackKey, inActivity, this, "GetShopTypeList", "Shop/GetShopTypeList", mShopTypeDataBack, inDealUiListener, 0, EngineConst.CMD_SEND_LOCAL);
		try {
			vNetWork.mBody.put("user_id", user_id);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		this.addTransList(vNetWork);
	}	
	
	//根据微店ID，获取微店详情
	public void GetShopDetail(String inBackKey, Activity inActivity, long shop_id, OnBackDealUiListener inDealUiListener){
		// A successful reply overwrites the fields of mMyShop through mSingleResult.
		TransportNetwork vNetWork = new TransportNetwork(inBackKey, inActivity, this, "GetShopDetail", "Shop/GetShopDetail", mSingleResult, inDealUiListener, 0, EngineConst.CMD_SEND_LOCAL);
		try {
			vNetWork.mBody.put("shop_id", shop_id);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		this.addTransList(vNetWork);
	}
	
	//修改微店地址详情
	public void ModifyAddress(String inBackKey, Activity inActivity, long shop_id, String address, OnBackDealUiListener inDealUiListener){
		// With a null data listener nothing is parsed locally, so mMyShop.address keeps its old
		// value after this call.
		TransportNetwork vNetWork = new TransportNetwork(inBackKey, inActivity, this, "ModifyAddress", "Shop/ModifyAddress", null, inDealUiListener, 0, EngineConst.CMD_SEND_LOCAL);
		try {
			vNetWork.mBody.put("shop_id", shop_id);
			vNetWork.mBody.put("address", address);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		this.addTransList(vNetWork);
	}	 
	
	//修改订购电话号码
	public void ModifyPhone(String inBackKey, Activity inActivity, long shop_id, String phone, OnBackDealUiListener inDealUiListener){
		// Null data listener: mMyShop.phone is not updated from the reply.
		TransportNetwork vNetWork = new TransportNetwork(inBackKey, inActivity, this, "ModifyPhone", "Shop/ModifyPhone", null, inDealUiListener, 0, EngineConst.CMD_SEND_LOCAL);
		try {
			vNetWork.mBody.put("shop_id", shop_id);
			vNetWork.mBody.put("phone", phone);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		this.addTransList(vNetWork);
	}		
	
	//修改微店描述详情
	public void ModifyDesc(String inBackKey, Activity inActivity, long shop_id, String shop_desc, OnBackDealUiListener inDealUiListener){
		// The reply is parsed as a full shop record into mMyShop, so it needs the same keys as a
		// detail reply; otherwise parsing stops at the first missing key.
		TransportNetwork vNetWork = new TransportNetwork(inBackKey, inActivity, this, "ModifyDesc", "Shop/ModifyDesc", mSingleResult, inDealUiListener, 0, EngineConst.CMD_SEND_LOCAL);
		try {
			vNetWork.mBody.put("shop_id", shop_id);
			vNetWork.mBody.put("shop_desc", shop_desc);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		this.addTransList(vNetWork);
	}		
	
	//修改微店封面
	public void ModifyShopPic(String inBackKey, Activity inActivity, long shop_id, String pic_content, OnBackDealUiListener inDealUiListener){
		// The reply goes through mSingleResult as well, with the same requirement that it carry a
		// full shop record.
		TransportNetwork vNetWork = new TransportNetwork(inBackKey, inActivity, this, "ModifyShopPic", "Shop/ModifyShopPic", mSingleResult, inDealUiListener, 0, EngineConst.CMD_SEND_LOCAL);
		try {
			vNetWork.mBody.put("shop_id", shop_id);
			vNetWork.mBody.put("pic_content", pic_content);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		this.addTransList(vNetWork);
	}			
	
	//修改微店分类
	public void ModifyShopType(String inBackKey, Activity inActivity, long shop_id,long shop_type_id, OnBackDealUiListener inDealUiListener){
		// Null data listener: mMyShop.shop_type_id is not updated from the reply.
		TransportNetwork vNetWork = new TransportNetwork(inBackKey, inActivity, this, "ModifyShopType", "Shop/ModifyShopType", null, inDealUiListener, 0, EngineConst.CMD_SEND_LOCAL);
		try {
			vNetWork.mBody.put("shop_id", shop_id);
			vNetWork.mBody.put("shop_type_id", shop_type_id);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		this.addTransList(vNetWork);
	}				

	/**
	 * Inner, non-static class, so each ShopType instance holds a reference to the HJMicroShopList
	 * that created it.
	 */
	public class ShopType {
		public long shop_type_id;
		public String shop_type_name;
	}
}
