/*
 * Lists the past programmes of one radio station whose id arrives as RADIO_ID. onCreate starts the
 * request through the shared HJRadio object and then builds the views; the result arrives in
 * mOnDataBackGetList, which swaps in the list held by HJRadio and fills the name and description
 * headers. Tapping a row starts RadioDetailActivity and broadcasts that episode's URL and row
 * thumbnail with the station info, so a detail screen already open reloads.
 */
package com.galviren.galviren.activity.radio;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.engine.data.HJRadio;
import com.engine.trans.CmdBack;
import com.engine.trans.TransportNetwork;
import com.galviren.galviren.R;
import com.galviren.galviren.activity.BaseActivity;
import com.galviren.galviren.adapter.RadioHisListAdapter;
import com.galviren.galviren.wxapi.wxserver.WXUtil;
import com.galviren.model.RadioHisInfo;
import com.galviren.utils.BitmapCommon;

import java.util.ArrayList;
import java.util.List;

public class RadioHisActivity extends BaseActivity implements AdapterView.OnItemClickListener{
	
	private ImageView mButtonBack;
	private ListView mListView;
	private RadioHisListAdapter mAdapter;
	/**
	 * Starts empty so the adapter has a list before the response; replaced on a successful result.
	 */
	private List<RadioHisInfo> mDataset;
	private TextView mRadioName,mRadioDesc;
	private String mRadioId;
	
	private HJRadio mRadio;
	 	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.radio_his_list);
		mDataset = new ArrayList<RadioHisInfo>();
		mRadio  = HJRadio.getHJRadio();
		
		Intent radioInfo = getIntent();
		mRadioId = radioInfo.getStringExtra(RadioDetailActivity.RADIO_ID);
		
		initBaseData();
		initProgress();
		// The callback writes to mAdapter and the header TextViews, which initView creates.
		initData();
		initView();
	}
	
	@Override
	protected void onResume(){
		super.onResume();
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		
		mAdapter = null;
		mDataset = null;
	}
	
	private void initData(){
		showLoading();
		// The loading indicator shown here is cancelled first thing in the callback, whatever the
		// result code.
		mRadio.getProgramHisList("getRadioHisList", this, mRadioId, mOnDataBackGetList);
	}
	
	private void initView(){
		mButtonBack = (ImageView) findViewById(R.id.bt_back);		
		mButtonBack.setOnClickListener(mButtonBackClick);
		mAdapter = new RadioHisListAdapter(this,mDataset);
		mListView = (ListView)findViewById(R.id.radio_his_listview);
		mRadioName = (TextView)findViewById(R.id.tv_radioname);
		mRadioDesc = (TextView)findViewById(R.id.tv_radiodesc);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
	}

	private View.OnClickListener mButtonBackClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {		
			// Returns RESULT_OK with an empty Intent and slides out to the right.
			Intent intent = new Intent(); 
			RadioHisActivity.this.setResult(RESULT_OK, intent);
			RadioHisActivity.this.finish();
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);

		}
	};
	
	public TransportNetwork.OnBackDealUiListener mOnDataBackGetList = new TransportNetwork.OnBackDealUiListener() {
		
		@Override
		public void OnDealUi(CmdBack in_cmdBack) {
			
			cancelLoading();			
			// Only MessageCode 0 updates the screen; any other code just hides loading and keeps
			// the current list.
			if(in_cmdBack.mCmdBackMesg.MessageCode == 0) {
				// mDataset now refers to the same list object mRadio holds, so onItemClick indexes
				// the list handed to the adapter.
				mDataset = mRadio.mRadioHisList;
				mAdapter.setDataset(mDataset);
				// A null or empty name or description shows "--".
				if(null!=mRadio.radio_name && !"".equals(mRadio.radio_name)){
					mRadioName.setText(mRadio.radio_name);
				}else{
					mRadioName.setText("--");
				}
				if(null!=mRadio.radio_desc && !"".equals(mRadio.radio_desc)){
					mRadioDesc.setText(mRadio.radio_desc);
				}else{
					mRadioDesc.setText("--");
				}
				
			}
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		RadioHisInfo info = mDataset.get(position);
		// The detail screen is started with no extras; all episode data travels in the broadcast
		// below, which RadioDetailActivity's receiver uses to set its fields and reload.
		Intent intent = new Intent(this, RadioDetailActivity.class);
		startActivity(intent);
		Intent broadcast = new Intent(RadioDetailActivity.BROADCAST);
		broadcast.putExtra(RadioDetailActivity.RADIO_URL, info.play_url);//url
		broadcast.putExtra(RadioDetailActivity.RADIO_ID, mRadioId);//radio_id
		// Thumbnail is taken from the image in the tapped row, not from the data item.
		broadcast.putExtra(RadioDetailActivity.RADIO_THUMB, getImageBitmap(view));//thumb
		// A null name or description is sent as an empty string.
		broadcast.putExtra(RadioDetailActivity.RADIO_NAME, mRadio.radio_name==null?"":mRadio.radio_name);//radio_name
		broadcast.putExtra(RadioDetailActivity.RADIO_DESC, mRadio.radio_desc==null?"":mRadio.radio_desc);//radio_desc
		sendBroadcast(broadcast);
	}
	
	/**
	 * Finds iv_radio_pic inside the given row, turns its drawable into a Bitmap and then into
	 * bytes through WXUtil.bmpToByteArray.
	 */
	private byte[] getImageBitmap(View v) {  
        ImageView img = (ImageView) v.findViewById(R.id.iv_radio_pic);  
        return WXUtil.bmpToByteArray(BitmapCommon.drawableToBitmap(img.getDrawable()), false);
    } 
	
}
