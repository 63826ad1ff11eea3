/*
 * Groups the receivers of one job's result. The Context is compared by identity in removeObsever.
 * The data listener is called first with the whole job, then each UI listener gets its CmdBack. A
 * null UI listener is not added, so the list can be empty.
 */
package com.engine.trans;

import android.content.Context;

import com.engine.trans.TransportNetwork.OnBackDealDataListener;
import com.engine.trans.TransportNetwork.OnBackDealUiListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The listeners waiting for one job, and the screen that asked for it.
 */
public class TransportResponse {

	public Context mResponseActivity;
	public OnBackDealDataListener mOnBackDealData;
	public List<OnBackDealUiListener> mListOnBackDealUi = new ArrayList<OnBackDealUiListener>();

	public TransportResponse(Context inContext, OnBackDealDataListener inDataListener, OnBackDealUiListener inUiListener) {
		mResponseActivity = inContext;
		mOnBackDealData = inDataListener;
		if (inUiListener != null)
			mListOnBackDealUi.add(inUiListener);
	}
}
