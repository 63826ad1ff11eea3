/*
 * Stores the phone number for a verification-code request and sends that request through a lazily
 * created shared instance. The reply listener checks the result code but keeps nothing from the
 * response body.
 */
package com.engine.data;

import android.app.Activity;

import com.engine.json.JSONException;
import com.engine.json.JSONObject;
import com.engine.pub.EngineConst;
import com.engine.trans.TransportNetwork;

public class HJPersonalSetting extends BUBase {

    public String mPhoneNo;

    /**
     * The private constructor forces callers through getPersonalSetting. mPhoneNo starts empty instead
     * of null.
     */
    private HJPersonalSetting() {
        super();

        // 初始化
        mPhoneNo = "";
    }

    public static HJPersonalSetting sPersonalSetting = null;

    /**
     * Lazily creates the only instance; the private constructor means this is the sole way to get
     * one.
     */
    public static HJPersonalSetting getPersonalSetting() {
        if (sPersonalSetting == null) {
            sPersonalSetting = new HJPersonalSetting();
        }
        return sPersonalSetting;
    }

    /**
     * 得到验证码
     *
     * @param inBackKey
     * @param inActivity
     */
    public void getVerifyCode(String inBackKey, Activity inActivity, String phone_no, TransportNetwork.OnBackDealUiListener inDealUiListener) {
        // Recorded before sending, so mPhoneNo holds the latest number even if the request later
        // fails.
        mPhoneNo = phone_no;
        // Registers mGetVerifyCode as the data listener; the UI listener is passed through to
        // TransportNetwork unchanged.
        TransportNetwork vNetWork = new TransportNetwork(inBackKey,
                inActivity, this, "GetWxQRCode", "User/VerifyCode", mGetVerifyCode,
                inDealUiListener, 0, EngineConst.CMD_SEND_LOCAL);
        try {
            vNetWork.mBody.put("phone_no", phone_no);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        addTransList(vNetWork);
    }

    private TransportNetwork.OnBackDealDataListener mGetVerifyCode = new TransportNetwork.OnBackDealDataListener() {
        @Override
        public void OnDealData(TransportNetwork inTransCommand) {
            // On MessageCode 0 the body is read into a local and then discarded, so no field of
            // this object changes when the reply arrives.
            if (inTransCommand.mCmdBack.mCmdBackMesg.MessageCode == 0) {

                JSONObject vResponse = inTransCommand.mResponseBody;

            }
        }

    };
}
