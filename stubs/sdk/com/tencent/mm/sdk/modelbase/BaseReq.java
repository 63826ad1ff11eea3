// Stand-in for the outside WeChat share SDK (com.tencent.mm.sdk): base of the requests sent to the share app.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
	public String transaction;
}
