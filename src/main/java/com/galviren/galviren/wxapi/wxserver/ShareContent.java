package com.galviren.galviren.wxapi.wxserver;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;

/**
 * Serializable so it can travel as an intent extra. Pictures are held as byte[] because Bitmap
 * itself is not Serializable.
 */
public abstract class ShareContent implements Serializable {

    private static final long serialVersionUID = 1L;

    protected abstract String getContent();

    protected abstract String getTitle();

    protected abstract String getURL();

    protected abstract byte[] getPicture();

    protected abstract int getShareWay();

    /**
     * Returns null for a null bitmap. JPEG quality steps through 100, 90 … 0. If the data is still
     * over 32768 bytes, the bitmap is scaled to half its width and height and the steps restart at 100.
     */
    protected byte[] getBytes(Bitmap bitmap) {
        if (bitmap != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int per = 100;
            bitmap.compress(Bitmap.CompressFormat.JPEG, per, baos);
            // Lower the JPEG quality until the data fits into 32 KB
            while (baos.toByteArray().length > 32768) {
                baos.reset();
                bitmap.compress(Bitmap.CompressFormat.JPEG, per, baos);
                if (per > 0) {
                    per -= 10;
                } else {
                    bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, bitmap.getWidth() / 2), Math.max(1, bitmap.getHeight() / 2), true);
                    per = 100;
                }
            }
            return baos.toByteArray();
        }
        return null;
    }

    protected Bitmap getBitmap(byte[] buf) {
        if (buf == null) {
            return null;
        }
        return BitmapFactory.decodeByteArray(buf, 0, buf.length);
    }
}
