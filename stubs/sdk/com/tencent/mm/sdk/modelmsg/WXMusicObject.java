// Stand-in for the outside WeChat share SDK (com.tencent.mm.sdk): music content.
package com.tencent.mm.sdk.modelmsg;

public class WXMusicObject implements WXMediaMessage.IMediaObject {
	public String musicUrl;
}
