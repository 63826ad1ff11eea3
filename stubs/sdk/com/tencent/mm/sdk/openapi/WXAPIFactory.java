// Stand-in for the outside WeChat share SDK (com.tencent.mm.sdk): plays the share app, which accepts
// every request and keeps the last one sent so that tests can read it.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class WXAPIFactory {
	private static volatile BaseReq sLastReq;

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new IWXAPI() {
			@Override
			public boolean registerApp(String inAppId) {
				return true;
			}

			@Override
			public boolean sendReq(BaseReq inReq) {
				sLastReq = inReq;
				// Always true; the real API returns false when the share app is missing.
				return true;
			}
		};
	}

	/** The last request sent through any API object, or null. */
	public static BaseReq getLastReq() {
		return sLastReq;
	}
}
