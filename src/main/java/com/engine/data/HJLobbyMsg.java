/*
 * Sends lobby messages and fetches the lobby feed, then turns each JSON reply into LobbyMessage
 * items held in one shared list. sendMsgLobby and getMsgLobby copy their arguments into fields,
 * build a TransportNetwork whose body carries them, and queue it with addTransList. The matching
 * listener runs when the reply is dealt with; both listeners rebuild mLobbyMsgList from the
 * "data_list_lobby" array and raise maxMsgID, which persists across replies. getHJLobbyMsg hands
 * out one lazily made instance, though the public constructor still allows others.
 */
package com.engine.data;

import android.app.Activity;
import android.os.AsyncTask;

import com.engine.json.JSONArray;
import com.engine.json.JSONException;
import com.engine.json.JSONObject;
import com.engine.pub.EngineConst;
import com.engine.trans.TransportNetwork;
import com.galviren.model.LobbyMessage;
import com.galviren.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class HJLobbyMsg extends BUBase {
	
	/**
	 * Set on the first getHJLobbyMsg call and never reset here.
	 */
	public static HJLobbyMsg sLobbyMsg = null;
	
	/**
	 * These fields hold the parameters of the most recent call; getMsgLobby updates only the user,
	 * coordinates and max id, leaving the rest from an earlier send.
	 */
	public long mUserID;
	public String mCoorLng, mCoorLat;
	public long mMsgMaxID;
	public String mUserSex, mMsgType, mMsgTag ;
	public int mMsgTimeLen;
	public String  mContentText;
	/**
	 * Highest msg_id seen in any reply so far. It only grows and is never reset, so it spans both
	 * listeners and all calls.
	 */
	public  long maxMsgID = 0;

	public static HJLobbyMsg getHJLobbyMsg(){
		
		if (sLobbyMsg == null) {
			sLobbyMsg = new 	HJLobbyMsg();
		}
		
		return sLobbyMsg;
		
	}
	
		public List<LobbyMessage> mLobbyMsgList;
		/**
		 * Acts only when MessageCode is 0; any other code leaves the list as it was. A non-empty
		 * array replaces the list's contents, while an empty or null array just clears it. A
		 * JSONException while reading an item stops the loop, so items already added stay and
		 * later ones are lost.
		 */
		private TransportNetwork.OnBackDealDataListener mGetMsgLobbyBack = new TransportNetwork.OnBackDealDataListener() {
			@Override
			public void OnDealData(TransportNetwork inTransCommand) {
				if (inTransCommand.mCmdBack.mCmdBackMesg.MessageCode == 0) {
					JSONObject vResponse = inTransCommand.mResponseBody;
					JSONObject vJsonObt;
					
					try {
						JSONArray vItemList = vResponse
								.getJSONArray("data_list_lobby");
						if (vItemList != null && vItemList.length() > 0) {
							
							mLobbyMsgList.clear();
							int len = vItemList.length();
							for (int i = 0; i < len; i++) {
								vJsonObt = vItemList.getJSONObject(i);
								LobbyMessage vItem = new LobbyMessage();
								vItem.msg_id=vJsonObt.getLong("msg_id") ;
								vItem.send_user_id=vJsonObt.getLong("send_user_id");
								vItem.user_pic=vJsonObt.getString("user_pic");
								
								// One background download starts per item before its other fields
								// are read, so a later JSONException on that item does not stop
								// the download.
								new DownloadPictiLocalTask().execute(vItem.user_pic);  
								vItem.nick_name=vJsonObt.getString("nick_name");
								vItem.send_user_sex=vJsonObt.getString("send_user_sex");
								vItem.msg_type=vJsonObt.getString("msg_type");
								vItem.msg_tag=vJsonObt.getString("msg_tag");
								vItem.content_url=vJsonObt.getString("content_url");
								vItem.content_text=vJsonObt.getString("content_text");
								vItem.send_time=vJsonObt.getString("send_time");
								vItem.coor_lng=vJsonObt.getString("coor_lng");
								vItem.coor_lat=vJsonObt.getString("coor_lat");						
								// Feed items are marked not local; the send listener leaves
								// isLocal at its default.
								vItem.isLocal=false;
								vItem.isread=0 ;
								
								//保存ID
								if (maxMsgID < vJsonObt.getLong("msg_id")) {
									maxMsgID = vJsonObt.getLong("msg_id");
								}
								// max_msg_id is the running maximum at the moment the item is
								// read, not the batch's final maximum. With maxMsgID at 10 and ids
								// 12, 11, 15, the items get 12, 12 and 15.
								vItem.max_msg_id = maxMsgID ;
								mLobbyMsgList.add(vItem);
							}
						} else {
							mLobbyMsgList.clear();
						}

						mLobbyMsgList.size();
						
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
			
			}
		};
	
		/**
		 * Passes the first URL to CommonUtils.downloadFile with "P". Any exception is only printed
		 * and the task yields null, so nothing reports success or failure.
		 */
		private  class DownloadPictiLocalTask extends AsyncTask<String, String, String> {
			@Override
			protected String doInBackground(String... params) {
				try {
					CommonUtils.downloadFile(params[0],"P");  
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}

		}
		
	   /**
	    * Parses the same way as the get listener except that isLocal is not set; the reply to a
	    * send also replaces the whole list.
	    */
	   private TransportNetwork.OnBackDealDataListener mSendMsgLobbyBack = new TransportNetwork.OnBackDealDataListener() {
			
			@Override
			public void OnDealData(TransportNetwork inTransCommand) {
				if (inTransCommand.mCmdBack.mCmdBackMesg.MessageCode == 0) {
					JSONObject vResponse = inTransCommand.mResponseBody;
					JSONObject vJsonObt;
					
					try {
						JSONArray vItemList = vResponse.getJSONArray("data_list_lobby");
						
							if (vItemList != null && vItemList.length() >0) {
								
							mLobbyMsgList.clear();	
							int len = vItemList.length();
							for (int i = 0; i < len; i++) {
								vJsonObt = vItemList.getJSONObject(i);
									
								LobbyMessage vItem = new LobbyMessage();
								vItem.msg_id=vJsonObt.getLong("msg_id") ;
								vItem.send_user_id=vJsonObt.getLong("send_user_id");
								vItem.user_pic=vJsonObt.getString("user_pic");
								
								new DownloadPictiLocalTask().execute(vItem.user_pic);  
								vItem.nick_name=vJsonObt.getString("nick_name");
								vItem.send_user_sex=vJsonObt.getString("send_user_sex");
								vItem.msg_type=vJsonObt.getString("msg_type");
								vItem.msg_tag=vJsonObt.getString("msg_tag");
								vItem.content_url=vJsonObt.getString("content_url");
								vItem.content_text=vJsonObt.getString("content_text");
								vItem.send_time=vJsonObt.getString("send_time");
								vItem.coor_lng=vJsonObt.getString("coor_lng");
								vItem.coor_lat=vJsonObt.getString("coor_lat");
								
								//保存ID
								if (maxMsgID < vJsonObt.getLong("msg_id")) {
									maxMsgID = vJsonObt.getLong("msg_id");
								}
								
								
								vItem.isread=0 ;
								vItem.max_msg_id = maxMsgID ;
								
								mLobbyMsgList.add(vItem);
								
							}
						}else {
							mLobbyMsgList.clear();
						}
							
						mLobbyMsgList.size();
						
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
			
			}
		};
		
		//构造函数
		public  HJLobbyMsg(){
			// The list is created once here; listeners clear and refill it instead of replacing
			// it, so references held elsewhere see each update.
			mLobbyMsgList = new ArrayList<LobbyMessage>();
		}
		
		//发送大厅信息
		public void sendMsgLobby(String inBackKey, 
				       Activity inActivity, 
				       long m_user_id,
				       String m_coor_lng,
				       String m_coor_lat,
				       long m_msg_max_id ,
				       String m_user_sex,
				       String m_msg_type,
				       String m_msg_tag,
				       int m_msg_time_len,
				       String m_content_text,
				       TransportNetwork.OnBackDealUiListener mDealUiListener) {
			// Arguments are stored in fields before the request is built. A JSON put failure is
			// only printed, and the request is still queued with the body keys added before it.
			mUserID = m_user_id;
			mCoorLng=m_coor_lng ;
			mCoorLat =m_coor_lat;
			mMsgMaxID = m_msg_max_id ;
			mUserSex=m_user_sex;
			mMsgType =m_msg_type ;
			mMsgTag = m_msg_tag ;
			mMsgTimeLen =m_msg_time_len ;
			mContentText = m_content_text ;
			
			// Positional arguments: back key, activity, this object, command name, path, reply
			// listener, UI listener, 0 and the send mode constant.
			TransportNetwork vNetWork = new TransportNetwork(inBackKey, 
														     inActivity,
														     this, 
														     "SendMsgLobby",
														     "Msg/SendMsgLobby", 
														     mSendMsgLobbyBack, 
														     mDealUiListener,
														     0,
														     EngineConst.CMD_SEND_LOCAL);
			
			try {
				vNetWork.mBody.put("user_id", m_user_id);
				vNetWork.mBody.put("coor_lng", m_coor_lng);
				vNetWork.mBody.put("coor_lat", m_coor_lat);
				vNetWork.mBody.put("msg_max_id", m_msg_max_id);
				vNetWork.mBody.put("user_sex", m_user_sex);
				vNetWork.mBody.put("msg_type", m_msg_type);
				vNetWork.mBody.put("msg_tag", m_msg_tag);  
				vNetWork.mBody.put("msg_time_len", m_msg_time_len);
				vNetWork.mBody.put("content_text", m_content_text); 
			} catch (JSONException e) {
				e.printStackTrace();
			}
            
			addTransList(vNetWork);
		}
		
		//获取大厅信息
		  public void getMsgLobby(String inBackKey, 
			       Activity inActivity, 
			       long m_user_id,
			       String m_coor_lng,
			       String m_coor_lat,
			       long m_msg_max_id ,
			       String usertype ,
			       TransportNetwork.OnBackDealUiListener mDealUiListener) {
			  
				/*用户类型为B时不查询大厅*/
				if (usertype == null || !"B".equals(usertype) ) {					
						// Reached for any usertype other than "B", including null; for "B" nothing
						// is stored or sent and no listener runs.
						mUserID = m_user_id;
						mCoorLng=m_coor_lng ;
						mCoorLat =m_coor_lat;
						mMsgMaxID = m_msg_max_id ;		
						
						TransportNetwork vNetWork = new TransportNetwork(inBackKey, 
										 inActivity,
										 this, 
										 "getMsgLobby",
										 "Msg/GetMsgLobby", 
										 mGetMsgLobbyBack, 
										 mDealUiListener,
										 0,
										 EngineConst.CMD_SEND_LOCAL);		 

				try {
					vNetWork.mBody.put("user_id", m_user_id);
					vNetWork.mBody.put("coor_lng", m_coor_lng);
					vNetWork.mBody.put("coor_lat", m_coor_lat);
					vNetWork.mBody.put("msg_max_id", m_msg_max_id);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				addTransList(vNetWork);
				}
			
		}
}
