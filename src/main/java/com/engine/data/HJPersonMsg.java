/*
 * Builds and sends private-message requests (send, inbox, one conversation, history) plus a
 * user-info lookup, and turns their replies into PersonMessage objects. Each request method
 * records its arguments in fields, fills a TransportNetwork body with matching keys and hands it
 * to addTransList from BUBase. Replies come back through one of three data listeners, which all
 * clear and refill the shared mPersonMsgList from the reply's data_list_lobby array. Two of these
 * listeners also start a background DownloadPictiLocalTask for each sender and receiver picture.
 * Because every listener writes the same list, whichever reply is handled last decides what
 * callers read.
 */
package com.engine.data;

import android.app.Activity;
import android.os.AsyncTask;

import com.engine.json.JSONArray;
import com.engine.json.JSONException;
import com.engine.json.JSONObject;
import com.engine.pub.EngineConst;
import com.engine.trans.TransportNetwork;
import com.galviren.model.PersonMessage;
import com.galviren.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class HJPersonMsg extends BUBase {
    /**
     * Each request method copies its arguments into these fields before sending. The reply
     * listeners in this class never read them, so they only record the parameters of the most
     * recent call.
     */
    public long mUserID;
    public long mToUserID;
    public long mSendUserID;
    public long mOtherUserID;
    public String mCoorLng;
    public String mCoorLat;
    public String mMsgTag;
    public long mMsgMaxID;
    public String mMsgType;
    public int mMsgTimeLen;
    public String mContentText;
    /**
     * Set only by sendPersonMsg, to the message object passed in.
     */
    PersonMessage mPersonMsg;

    public static HJPersonMsg sPersonMsg = null;
    /**
     * Shared result list for all three reply listeners; each one clears it before refilling, so it
     * never mixes rows from two replies unless a parse fails midway.
     */
    public List<PersonMessage> mPersonMsgList = new ArrayList<PersonMessage>();

    /**
     * Lazily creates the shared instance on first call. The constructor is not private, so an
     * object built with new has its own separate list.
     */
    public static HJPersonMsg getHJPersonMsg() {
        if (sPersonMsg == null) {
            sPersonMsg = new HJPersonMsg();
        }
        return sPersonMsg;
    }

    public void GetUserInfo(String inBackKey, Activity inActivity, long user_id,
                            TransportNetwork.OnBackDealUiListener inDealUiListener) {
        // Passes null where the other methods pass a data listener, so no parser in this class
        // touches the reply to this request.
        TransportNetwork vNetWork = new TransportNetwork(inBackKey, inActivity,
                this, "GetUserInfo", "User/GetUserInfo", null,
                inDealUiListener, 0, EngineConst.CMD_SEND_LOCAL);
        // A JSONException from put is printed and swallowed, and the request is still handed to
        // addTransList after the catch, possibly without that key.
        try {
            vNetWork.mBody.put("user_id", user_id);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        addTransList(vNetWork);
    }

    // sendPersonMsg
    public void sendPersonMsg(String inBackKey, Activity inActivity,
                              PersonMessage personMsg, long msg_max_id,
                              TransportNetwork.OnBackDealUiListener inDealUiListener) {

        // msg_max_id comes from its own argument, not from the PersonMessage, so both must be
        // supplied.
        mPersonMsg = personMsg;
        mSendUserID = personMsg.send_user_id;
        mCoorLng = personMsg.coor_lng;
        mCoorLat = personMsg.coor_lat;
        mMsgMaxID = msg_max_id;
        mToUserID = personMsg.to_user_id;
        mMsgType = personMsg.msg_type;
        mMsgTimeLen = personMsg.msg_time_len;
        mContentText = personMsg.content_text;

        // The reply is parsed by mSendMsgPersonBack, which replaces mPersonMsgList with the
        // returned message list rather than appending the sent message.
        TransportNetwork vNetWork = new TransportNetwork(inBackKey, inActivity,
                this, "SendMsgLobby", "Msg/SendMsgPerson", mSendMsgPersonBack,
                inDealUiListener, 0, EngineConst.CMD_SEND_LOCAL);
        try {
            // Body keys mirror the PersonMessage field names, plus msg_max_id.
            vNetWork.mBody.put("send_user_id", personMsg.send_user_id);
            vNetWork.mBody.put("coor_lng", personMsg.coor_lng);
            vNetWork.mBody.put("coor_lat", personMsg.coor_lat);
            vNetWork.mBody.put("msg_max_id", msg_max_id);
            vNetWork.mBody.put("to_user_id", personMsg.to_user_id);
            vNetWork.mBody.put("msg_type", personMsg.msg_type);
            vNetWork.mBody.put("msg_time_len", personMsg.msg_time_len);
            vNetWork.mBody.put("content_text", personMsg.content_text);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        addTransList(vNetWork);

    }

    // getPersonMsg
    public void getPersonMsg(String inBackKey, Activity inActivity, long user_id, String coor_lng, String coor_lat, long msg_max_id,
                             TransportNetwork.OnBackDealUiListener inDealUiListener) {
        mUserID = user_id;
        mCoorLng = coor_lng;
        mCoorLat = coor_lat;
        mMsgMaxID = msg_max_id;
        // Shares mGetMsgPersonBack with getPersonOneMsg, so both fill mPersonMsgList the same way
        // and neither downloads pictures.
        TransportNetwork vNetWork = new TransportNetwork(inBackKey, inActivity,
                this, "getMsgPerson", "Msg/GetMsgPerson", mGetMsgPersonBack,
                inDealUiListener, 0, EngineConst.CMD_SEND_LOCAL);
        try {
            vNetWork.mBody.put("user_id", user_id);
            vNetWork.mBody.put("coor_lng", coor_lng);
            vNetWork.mBody.put("coor_lat", coor_lat);
            vNetWork.mBody.put("msg_max_id", msg_max_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        addTransList(vNetWork);

    }

    // 根据发送者，接送者找出对话记录
    public void getPersonOneMsg(String inBackKey, Activity inActivity, long user_id, String coor_lng, String coor_lat, long other_user_id, long msg_max_id,
                                TransportNetwork.OnBackDealUiListener inDealUiListener) {
        mUserID = user_id;
        mCoorLng = coor_lng;
        mCoorLat = coor_lat;
        mOtherUserID = other_user_id;
        mMsgMaxID = msg_max_id;
        // Same listener as getPersonMsg; the only difference in the body is the extra
        // other_user_id key.
        TransportNetwork vNetWork = new TransportNetwork(inBackKey, inActivity,
                this, "getMsgPersonOne", "Msg/GetMsgPersonOne", mGetMsgPersonBack,
                inDealUiListener, 0, EngineConst.CMD_SEND_LOCAL);
        try {
            vNetWork.mBody.put("user_id", user_id);
            vNetWork.mBody.put("coor_lng", coor_lng);
            vNetWork.mBody.put("coor_lat", coor_lat);
            vNetWork.mBody.put("other_user_id", other_user_id);
            vNetWork.mBody.put("msg_max_id", msg_max_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        addTransList(vNetWork);

    }


    // 根据发送者，接送者找出对话记录
    public void getPersonHisMsg(String inBackKey, Activity inActivity, long user_id, long other_user_id, String coor_lng, String coor_lat,
                                long msg_max_id, TransportNetwork.OnBackDealUiListener inDealUiListener) {
        // Argument order differs from getPersonOneMsg: here other_user_id comes before coor_lng
        // and coor_lat, not after them.
        mUserID = user_id;
        mOtherUserID = other_user_id;
        mCoorLng = coor_lng;
        mCoorLat = coor_lat;
        mMsgMaxID = msg_max_id;

        // Uses mGetMsgPersonHisBack, which parses like mGetMsgPersonBack but also starts a picture
        // download per message.
        TransportNetwork vNetWork = new TransportNetwork(inBackKey, inActivity,
                this, "getMsgPersonHis", "Msg/GetMsgPersonHis", mGetMsgPersonHisBack,
                inDealUiListener, 0, EngineConst.CMD_SEND_LOCAL);
        try {
            vNetWork.mBody.put("user_id", user_id);
            vNetWork.mBody.put("other_user_id", other_user_id);
            vNetWork.mBody.put("coor_lng", coor_lng);
            vNetWork.mBody.put("coor_lat", coor_lat);
            vNetWork.mBody.put("msg_max_id", msg_max_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        addTransList(vNetWork);

    }


    // onBackDeal Data
    private TransportNetwork.OnBackDealDataListener mGetMsgPersonBack = new TransportNetwork.OnBackDealDataListener() {
        @Override
        public void OnDealData(TransportNetwork inTransCommand) {
            // Only MessageCode 0 is parsed; any other code leaves mPersonMsgList exactly as it
            // was.
            if (inTransCommand.mCmdBack.mCmdBackMesg.MessageCode == 0) {
                JSONObject vResponse = inTransCommand.mResponseBody;
                try {
                    JSONArray vItemList = vResponse.getJSONArray("data_list_lobby");
                    // Both branches clear the list, so a null or empty array yields an empty list
                    // rather than keeping old rows.
                    if (vItemList == null || vItemList.length() <= 0) {
                        mPersonMsgList.clear();
                    } else {
                        mPersonMsgList.clear();
                        int vRowCount = vItemList.length();
                        // Every field is read with getLong or getString. If a row lacks a key, the
                        // JSONException ends the loop, and the rows already added stay in the
                        // list, e.g. three rows where the third is bad leave two items.
                        for (int i = 0; i < vRowCount; i++) {
                            JSONObject vJsonObject = vItemList.getJSONObject(i);

                            PersonMessage vItem = new PersonMessage();
                            vItem.msg_id = vJsonObject.getLong("msg_id");
                            vItem.send_user_id = vJsonObject.getLong("send_user_id");
                            vItem.send_user_pic = vJsonObject.getString("send_user_pic");
                            vItem.send_user_nick = vJsonObject.getString("send_user_nick");
                            vItem.send_user_sex = vJsonObject.getString("send_user_sex");
                            vItem.to_user_sex = vJsonObject.getString("to_user_sex");

                            vItem.to_user_id = vJsonObject.getLong("to_user_id");
                            vItem.to_user_pic = vJsonObject.getString("to_user_pic");
                            vItem.to_user_nick = vJsonObject.getString("to_user_nick");
                            vItem.msg_type = vJsonObject.getString("msg_type");
                            vItem.content_url = vJsonObject.getString("content_url");
                            vItem.content_text = vJsonObject.getString("content_text");
                            vItem.send_time = vJsonObject.getString("send_time");
                            vItem.coor_lng = vJsonObject.getString("coor_lng");
                            vItem.coor_lat = vJsonObject.getString("coor_lat");
                            // Every parsed message is marked unread regardless of what the reply
                            // says.
                            vItem.isread = 0;

                            mPersonMsgList.add(vItem);
                        }
                    }

                    int vCount = mPersonMsgList.size();

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }

    };


    // onBackDeal Data
    private TransportNetwork.OnBackDealDataListener mGetMsgPersonHisBack = new TransportNetwork.OnBackDealDataListener() {
        @Override
        public void OnDealData(TransportNetwork inTransCommand) {
            // Same parsing as mGetMsgPersonBack, with an extra AsyncTask download for each row's
            // send_user_pic and to_user_pic.
            if (inTransCommand.mCmdBack.mCmdBackMesg.MessageCode == 0) {
                JSONObject vResponse = inTransCommand.mResponseBody;
                try {
                    JSONArray vItemList = vResponse.getJSONArray("data_list_lobby");
                    if (vItemList == null || vItemList.length() <= 0) {
                        mPersonMsgList.clear();
                    } else {
                        mPersonMsgList.clear();
                        int vRowCount = vItemList.length();
                        for (int i = 0; i < vRowCount; i++) {
                            JSONObject vJsonObject = vItemList.getJSONObject(i);

                            PersonMessage vItem = new PersonMessage();
                            vItem.msg_id = vJsonObject.getLong("msg_id");
                            vItem.send_user_id = vJsonObject.getLong("send_user_id");
                            vItem.send_user_pic = vJsonObject.getString("send_user_pic");
                            vItem.send_user_nick = vJsonObject.getString("send_user_nick");
                            // The download starts before the remaining fields are read, so if a
                            // later getString throws, the picture is still fetched even though the
                            // row is never added.
                            new DownloadPictiLocalTask().execute(vItem.send_user_pic);
                            vItem.send_user_sex = vJsonObject.getString("send_user_sex");
                            vItem.to_user_sex = vJsonObject.getString("to_user_sex");

                            vItem.to_user_id = vJsonObject.getLong("to_user_id");
                            vItem.to_user_pic = vJsonObject.getString("to_user_pic");
                            // One task per picture: a reply of 10 rows starts 20 downloads,
                            // including repeats of the same URL.
                            new DownloadPictiLocalTask().execute(vItem.to_user_pic);
                            vItem.to_user_nick = vJsonObject.getString("to_user_nick");
                            vItem.msg_type = vJsonObject.getString("msg_type");
                            vItem.content_url = vJsonObject.getString("content_url");
                            vItem.content_text = vJsonObject.getString("content_text");
                            vItem.send_time = vJsonObject.getString("send_time");
                            vItem.coor_lng = vJsonObject.getString("coor_lng");
                            vItem.coor_lat = vJsonObject.getString("coor_lat");
                            vItem.isread = 0;

                            mPersonMsgList.add(vItem);
                        }
                    }

                    int vCount = mPersonMsgList.size();

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }

    };


    private TransportNetwork.OnBackDealDataListener mSendMsgPersonBack = new TransportNetwork.OnBackDealDataListener() {
        @Override
        public void OnDealData(TransportNetwork inTransCommand) {
            // Parses the send reply exactly like the history listener, including both downloads,
            // and replaces mPersonMsgList with the returned rows.
            if (inTransCommand.mCmdBack.mCmdBackMesg.MessageCode == 0) {
                JSONObject vResponse = inTransCommand.mResponseBody;
                try {
                    JSONArray vItemList = vResponse.getJSONArray("data_list_lobby");
                    if (vItemList == null || vItemList.length() <= 0) {
                        mPersonMsgList.clear();
                    } else {
                        mPersonMsgList.clear();
                        int vRowCount = vItemList.length();
                        for (int i = 0; i < vRowCount; i++) {
                            JSONObject vJsonObject = vItemList.getJSONObject(i);

                            PersonMessage vItem = new PersonMessage();
                            vItem.msg_id = vJsonObject.getLong("msg_id");
                            vItem.send_user_id = vJsonObject.getLong("send_user_id");
                            vItem.send_user_pic = vJsonObject.getString("send_user_pic");
                            vItem.send_user_nick = vJsonObject.getString("send_user_nick");
                            new DownloadPictiLocalTask().execute(vItem.send_user_pic);
                            vItem.send_user_sex = vJsonObject.getString("send_user_sex");
                            vItem.to_user_sex = vJsonObject.getString("to_user_sex");

                            vItem.to_user_id = vJsonObject.getLong("to_user_id");
                            vItem.to_user_pic = vJsonObject.getString("to_user_pic");
                            vItem.to_user_nick = vJsonObject.getString("to_user_nick");
                            new DownloadPictiLocalTask().execute(vItem.to_user_pic);
                            vItem.msg_type = vJsonObject.getString("msg_type");
                            vItem.content_url = vJsonObject.getString("content_url");
                            vItem.content_text = vJsonObject.getString("content_text");
                            vItem.send_time = vJsonObject.getString("send_time");
                            vItem.coor_lng = vJsonObject.getString("coor_lng");
                            vItem.coor_lat = vJsonObject.getString("coor_lat");
                            vItem.isread = 0;

                            mPersonMsgList.add(vItem);
                        }
                    }

                    int vCount = mPersonMsgList.size();

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }

    };

    /**
     * Background downloader for a single picture URL. The result is always null and no completion
     * callback is overridden, so callers cannot tell whether the download succeeded.
     */
    private class DownloadPictiLocalTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            try {
                // Only the first argument is used; extra URLs passed to execute are ignored.
                CommonUtils.downloadFile(params[0], "P");

            } catch (Exception e) {
                // Any exception, including an absent params[0], is printed and dropped.
                e.printStackTrace();
                return null;
            }
            return null;
        }

    }

}
