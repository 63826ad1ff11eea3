/*
 * Fetches a radio program list and one radio's program history, and parses each reply into its own
 * list on a lazily created shared instance. getProgramList feeds mRadioList through
 * mGetProgramListBack. getProgramHisList feeds mRadioHisList, radio_name and radio_desc through
 * mGetProgramHisListBack. Both listeners start a background picture download per parsed row. The
 * two flows write separate lists, but repeated calls of the same kind overwrite each other's
 * results.
 */
package com.engine.data;

import android.app.Activity;
import android.os.AsyncTask;

import com.engine.json.JSONArray;
import com.engine.json.JSONException;
import com.engine.json.JSONObject;
import com.engine.pub.EngineConst;
import com.engine.trans.TransportNetwork;
import com.galviren.model.RadioHisInfo;
import com.galviren.model.RadioInfo;
import com.galviren.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class HJRadio extends BUBase {

    /**
     * mradio_id and muser_id record the last request arguments; radio_name and radio_desc are
     * filled from the history reply, not from a request.
     */
    public String mradio_id;
    public String radio_name;
    public String radio_desc;
    public long muser_id;

    public static HJRadio sHJRadio = null;
    public List<RadioInfo> mRadioList = new ArrayList<RadioInfo>();
    public List<RadioHisInfo> mRadioHisList = new ArrayList<RadioHisInfo>();

    /**
     * Lazily creates the shared instance; the constructor is not private, so separate instances
     * can still be built with new.
     */
    public static HJRadio getHJRadio() {
        if (sHJRadio == null) {
            sHJRadio = new HJRadio();
        }
        return sHJRadio;
    }

    public void getProgramList(String inBackKey, Activity inActivity, long user_id, TransportNetwork.OnBackDealUiListener inDealUiListener) {
        muser_id = user_id;
        TransportNetwork vNetWork = new TransportNetwork(inBackKey,
                inActivity, this, "getProgramList", "User/GetProgramList", mGetProgramListBack,
                inDealUiListener, 0, EngineConst.CMD_SEND_LOCAL);
        // A JSONException from put is printed, and the request is still sent.
        try {
            vNetWork.mBody.put("user_id", user_id);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        addTransList(vNetWork);
    }

    // onBackDeal Data
    private TransportNetwork.OnBackDealDataListener mGetProgramListBack = new TransportNetwork.OnBackDealDataListener() {
        @Override
        public void OnDealData(TransportNetwork inTransCommand) {
            // Any non-zero MessageCode leaves mRadioList untouched.
            if (inTransCommand.mCmdBack.mCmdBackMesg.MessageCode == 0) {
                JSONObject vResponse = inTransCommand.mResponseBody;
                try {
                    JSONArray vItemList = vResponse.getJSONArray("data_list");
                    // Both branches clear first, so a null or empty data_list empties the list.
                    if (vItemList == null || vItemList.length() <= 0) {
                        mRadioList.clear();
                    } else {


                        mRadioList.clear();
                        int vRowCount = vItemList.length();
                        // A missing key in any row throws out of the loop; rows parsed before it
                        // remain in mRadioList.
                        for (int i = 0; i < vRowCount; i++) {
                            JSONObject vJsonObject = vItemList.getJSONObject(i);

                            RadioInfo vItem = new RadioInfo();
                            vItem.radio_id = vJsonObject.getLong("radio_id");
                            vItem.radio_name = vJsonObject.getString("radio_name");
                            vItem.radio_desc = vJsonObject.getString("radio_desc");
                            vItem.program_id = vJsonObject.getLong("program_id");
                            vItem.program_name = vJsonObject.getString("program_name");
                            vItem.program_pic = vJsonObject.getString("program_pic");
                            vItem.program_begin_time = vJsonObject.getString("program_begin_time");
                            vItem.program_end_time = vJsonObject.getString("program_end_time");
                            // program_status is read as an int; a non-numeric value throws and
                            // stops the loop at that row.
                            vItem.program_status = vJsonObject.getInt("program_status");
                            vItem.program_status_name = vJsonObject.getString("program_status_name");
                            vItem.user_pic = vJsonObject.getString("user_pic");
                            vItem.user_id = vJsonObject.getLong("user_id");
                            vItem.nick_name = vJsonObject.getString("nick_name");
                            vItem.play_url = vJsonObject.getString("play_url");
                            // Two downloads start per row, for program_pic and user_pic, after the
                            // row is fully parsed.
                            new DownloadPictiLocalTask().execute(vItem.program_pic);
                            new DownloadPictiLocalTask().execute(vItem.user_pic);
                            mRadioList.add(vItem);
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }

    };

    // 节目历史

    public void getProgramHisList(String inBackKey, Activity inActivity, String radio_id, TransportNetwork.OnBackDealUiListener inDealUiListener) {
        // radio_id is sent as a String here, while the program list parses radio_id as a long, so
        // callers must convert it.
        mradio_id = radio_id;
        TransportNetwork vNetWork = new TransportNetwork(inBackKey,
                inActivity, this, "getProgramHisList", "User/GetProgramHisList", mGetProgramHisListBack,
                inDealUiListener, 0, EngineConst.CMD_SEND_LOCAL);
        try {
            vNetWork.mBody.put("radio_id", radio_id);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        addTransList(vNetWork);
    }

    // onBackDeal Data
    private TransportNetwork.OnBackDealDataListener mGetProgramHisListBack = new TransportNetwork.OnBackDealDataListener() {
        @Override
        public void OnDealData(TransportNetwork inTransCommand) {
            if (inTransCommand.mCmdBack.mCmdBackMesg.MessageCode == 0) {
                JSONObject vResponse = inTransCommand.mResponseBody;
                try {
                    // radio_name and radio_desc are read before the array. If either key is
                    // missing, the exception skips the list update entirely and mRadioHisList
                    // keeps its previous rows.
                    radio_name = vResponse.getString("radio_name");
                    radio_desc = vResponse.getString("radio_desc");
                    JSONArray vItemList = vResponse.getJSONArray("data_list");
                    if (vItemList == null || vItemList.length() <= 0) {
                        mRadioHisList.clear();
                    } else {


                        mRadioHisList.clear();
                        int vRowCount = vItemList.length();
                        for (int i = 0; i < vRowCount; i++) {
                            JSONObject vJsonObject = vItemList.getJSONObject(i);

                            RadioHisInfo vItem = new RadioHisInfo();
                            vItem.program_id = vJsonObject.getLong("program_id");
                            vItem.user_pic = vJsonObject.getString("user_pic");
                            vItem.user_id = vJsonObject.getLong("user_id");
                            vItem.nick_name = vJsonObject.getString("nick_name");
                            vItem.program_pic = vJsonObject.getString("program_pic");
                            vItem.play_url = vJsonObject.getString("play_url");
                            vItem.begin_time = vJsonObject.getString("begin_time");
                            vItem.end_time = vJsonObject.getString("end_time");
                            // Only user_pic is downloaded for history rows; program_pic is stored
                            // but not fetched.
                            new DownloadPictiLocalTask().execute(vItem.user_pic);
                            mRadioHisList.add(vItem);
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }

    };

    /**
     * Same single-URL background download as the one in HJPersonMsg: only params[0] is used,
     * failures are printed, and the result is always null.
     */
    private class DownloadPictiLocalTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            try {
                CommonUtils.downloadFile(params[0], "P");

            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            return null;
        }

    }
}
