// Stand-in for the outside WeChat share SDK (com.tencent.mm.sdk): picture content. The caller recycles
// the bitmap right after building this, so the picture is kept as PNG bytes.
package com.tencent.mm.sdk.modelmsg;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class WXImageObject implements WXMediaMessage.IMediaObject {
	public byte[] imageData;

	public WXImageObject(Bitmap bitmap) {
		ByteArrayOutputStream vOut = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, vOut);
		imageData = vOut.toByteArray();
	}
}
