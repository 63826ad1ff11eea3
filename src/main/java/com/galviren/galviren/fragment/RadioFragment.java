/*
 * Shows a list of radio programs fetched from the server. onAttach requires a MainActivity host
 * and registers mHandler with it, so the activity can trigger a reload by sending message 1.
 * onCreateView takes the shared HJRadio and BUUser instances and starts an empty list. initView
 * binds the ListView to a RadioListAdapter. initData and the handler both call getProgramList, and
 * its reply in mOnDataBackGetList replaces the adapter's data on success.
 */
package com.galviren.galviren.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.engine.data.BUUser;
import com.engine.data.HJRadio;
import com.engine.trans.CmdBack;
import com.engine.trans.TransportNetwork;
import com.galviren.galviren.MainActivity;
import com.galviren.galviren.R;
import com.galviren.galviren.activity.BaseFragment;
import com.galviren.galviren.adapter.RadioListAdapter;
import com.galviren.galviren.wxapi.wxserver.WXUtil;
import com.galviren.model.RadioInfo;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class RadioFragment  extends BaseFragment{

    private HJRadio mRadio;
    private MainActivity mActivity;
    private BUUser mUser;

    private ListView radioListView;
    private RadioListAdapter adapter;
    private List<RadioInfo> mRadioList;


    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only what == 1 triggers a refetch; every other message is ignored.
            switch (msg.what) {
                case 1:
                    mRadio.getProgramList("getRadioList", mActivity,
                            mUser.mUserId, mOnDataBackGetList);
                    break;
            }
        }
    };

    public TransportNetwork.OnBackDealUiListener mOnDataBackGetList = new TransportNetwork.OnBackDealUiListener() {
        public void OnDealUi(CmdBack inCmdBack) {
            // A non-zero code leaves the list already shown unchanged; on success the adapter
            // takes mRadio's list directly.
            if (inCmdBack.mCmdBackMesg.MessageCode == 0) {
                mRadioList = mRadio.mRadioList;
                adapter.setDataset(mRadioList);
                adapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException unless the host is MainActivity; the handler is registered so
        // that activity can request refreshes.
        mActivity=(MainActivity)activity;
        mActivity.setRadioHandler(mHandler);
    }
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.radio_fragment1,container,false);
        mRadio = HJRadio.getHJRadio();
        mUser = BUUser.getUser();
        mRadioList = new ArrayList<RadioInfo>();
        return  view;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public void initView(){
        radioListView=(ListView)findViewById(R.id.radio_listview);
        // The adapter starts with the empty list created in onCreateView, so onCreateView must run
        // before initView.
        adapter=new RadioListAdapter(mActivity,mRadioList);
        radioListView.setAdapter(adapter);
        radioListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
            }
        });
    }

    public void initData(){
        mRadio.getProgramList("getRadioList", mActivity,
                mUser.mUserId, mOnDataBackGetList);
    }

    public void initNetData(){}

    public void setEventListener(){}



    private byte[] getImageBitmap(View view){
        // The cast needs the picture view to hold a BitmapDrawable; the bitmap goes to
        // WXUtil.bmpToByteArray with false.
        ImageView picView = (ImageView)view.findViewById(R.id.iv_program_pic);
        return WXUtil.bmpToByteArray(((BitmapDrawable)picView.getDrawable()).getBitmap(),false);
    }
}
