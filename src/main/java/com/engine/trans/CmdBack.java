/*
 * Result of one network job: the business object that issued it, the caller's key for telling
 * requests apart, and the code and message. TransportNetwork fills in mCmdBackMesg, where code 0
 * means success and -1 means a transport failure.
 */
package com.engine.trans;

import com.engine.data.BUBase;

/**
 * The result of one job, handed to each OnBackDealUiListener.
 */
public class CmdBack {

	public static class CmdBackMesg {
		public int MessageCode;
		public String MessageName;
	}

	public BUBase mOwner;
	public String mBackKey;
	public CmdBackMesg mCmdBackMesg = new CmdBackMesg();

	public CmdBack(BUBase inOwner, String inBackKey) {
		mOwner = inOwner;
		mBackKey = inBackKey;
	}
}
