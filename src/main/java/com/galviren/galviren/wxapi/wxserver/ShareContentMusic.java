/*
 * Holds a music share: title, description and music URL, plus the cover bitmap stored as JPEG
 * bytes that getBytes compresses to at most 32768 bytes, or null for a null bitmap. Share way 4
 * makes shareByWeixin send it through shareMusic.
 */
package com.galviren.galviren.wxapi.wxserver;

import android.graphics.Bitmap;

public class ShareContentMusic extends ShareContent {

	private static final long serialVersionUID = 1L;

	private String title;
	private String content;
	private String url;
	private byte[] picResource;

	public ShareContentMusic(String title, String descraption, String url,
			Bitmap bmp) {
		this.title = title;
		this.content = descraption;
		this.url = url;
		picResource = getBytes(bmp);
	}

	@Override
	protected int getShareWay() {
		return 4;
	}

	@Override
	protected String getContent() {
		return content;
	}

	@Override
	protected String getTitle() {
		return title;
	}

	@Override
	protected String getURL() {
		return url;
	}

	@Override
	protected byte[] getPicture() {
		return picResource;
	}
}
