/*
 * Keeps a list of pending transport records, one per SendData call, and matches each completion
 * message its handler receives back to a record. SendData appends a TransportStr tied to this
 * object and a callback. When mHandler gets a message whose obj is that record's network object,
 * DealNotice and DealData pass this object to the callback and the record is dropped.
 * CancelOneWork and ClearAll remove records without calling back.
 */
package com.engine.data;

import android.os.Handler;
import android.os.Message;

import com.engine.json.JSONException;
import com.engine.json.JSONObject;
import com.engine.pub.DatasConfig;
import com.engine.pub.TransportQueue;
import com.engine.trans.TransportStr;
import com.galviren.utils.AppLog;

import java.util.ArrayList;

public class DatasBase {

	public interface OnDataBackListener {
		public void OnDataBack(DatasBase inDatas);
	}
	
	/**
	 * Pending records in send order; each leaves on completion, cancel or clear.
	 */
	private ArrayList<TransportStr> mTransList = new ArrayList<TransportStr>(); 
	
	public DatasBase() {
	}
	
	/**
	 * A JSON put failure is only printed, so the header keeps whatever fields were added before
	 * the error.
	 */
	public void GenHead() {
		DatasConfig vDatasConfig = DatasConfig.getDatasConfig();
		JSONObject vHead = new JSONObject();
		
		try {
			vHead.put("platform", 20);
			vHead.put("width", DatasConfig.KEY_INT_SCREENWIDTH);
			vHead.put("height", DatasConfig.KEY_INT_SCREENHEIGHT);
			vHead.put("term_id", DatasConfig.TERM_ID);
			vHead.put("timestamp", System.currentTimeMillis());	
		} catch (JSONException e) {
			e.printStackTrace();
		}		
	}
	
	public void GenBody() {
	}

	public void SendData(String inId, OnDataBackListener inOnDataBackListener) {
		AppLog.d("xmx", "SendData");
		TransportQueue vQueue = TransportQueue.getTransprotQueue();
		TransportStr vTransprotStr = new TransportStr(inId, this, inOnDataBackListener);
		mTransList.add(vTransprotStr);
	}
	
	/**
	 * Built with the no-argument Handler constructor, so messages are handled on the thread whose
	 * Looper was current when this object was made. Matching is by reference: msg.obj must be the
	 * very network object of a record. Only the first match is handled and removed, and breaking
	 * right after remove keeps the loop from indexing past the shrunken list.
	 */
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage (Message msg) {
			AppLog.d("xmx", "handleMessage,mTransList.Size=" + mTransList.size());
			int len = mTransList.size();
			for (int i = 0; i < len; i++) {
				TransportStr vTransprotStr = mTransList.get(i);
				if (msg.obj == vTransprotStr.mTransportNetwork) {
					DealNotice(vTransprotStr.mId, vTransprotStr);
					mTransList.remove(i);
					break;  
				}
			}
		}
    };
		
	public void DealNotice(String inId, TransportStr inTransportStr) {
		AppLog.d("xmx", "DealNotice");
		DealData(inId, inTransportStr);
	}
	
	public void DealData(String inId, TransportStr inTransportStr) {
		AppLog.d("xmx", "DealData sure");
		if (inTransportStr.mOnDataBackListener != null) {
			AppLog.d("xmx", "DealData-->OnDataBack");
			inTransportStr.mOnDataBackListener.OnDataBack(DatasBase.this);
		}
	}
	
	public void CancelOneWork(String inId) {
		TransportQueue vQueue = TransportQueue.getTransprotQueue();
		int len = mTransList.size();
		for (int i = 0; i < len; i++) {
			TransportStr vTransprotStr = mTransList.get(i);
			// Suffix match: a record with id "lobby12" is removed by inId "12". Only the first
			// such record goes, and no callback runs for it.
			if (vTransprotStr.mId.endsWith(inId)) {
				mTransList.remove(i);
				break;
			}
		}
	}

	public void ClearAll() {
		TransportQueue vQueue = TransportQueue.getTransprotQueue();
		for (int i = 0; i < mTransList.size(); i++) {
			TransportStr vTransportStr = mTransList.get(i);
		}
		mTransList.clear();
	}
}
