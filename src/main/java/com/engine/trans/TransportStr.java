/*
 * Links a request ID, its DatasBase owner and its callback to the TransportNetwork that carries
 * it. The constructor leaves mTransportNetwork null until it is assigned.
 */
package com.engine.trans;

import com.engine.data.DatasBase;

/**
 * One pending request of a DatasBase, matched back by its network object.
 */
public class TransportStr {

	public String mId;
	public DatasBase mOwner;
	public TransportNetwork mTransportNetwork;
	public DatasBase.OnDataBackListener mOnDataBackListener;

	public TransportStr(String inId, DatasBase inOwner, DatasBase.OnDataBackListener inListener) {
		mId = inId;
		mOwner = inOwner;
		mOnDataBackListener = inListener;
	}
}
