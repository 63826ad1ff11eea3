/*
 * Holds a webpage share whose share way 3 makes WXShareHelper.shareByWeixin call shareWebPage,
 * which sends the URL together with the title, description and thumbnail.
 */
package com.galviren.galviren.wxapi.wxserver;

import android.graphics.Bitmap;

public class ShareContentWebpage extends ShareContent {

    private static final long serialVersionUID = 1L;

    private String title;
    private String content;
    private String url;
    private byte[] picResource;

    public ShareContentWebpage(String title, String descraption, String url, Bitmap bmp) {
        this.title = title;
        this.content = descraption;
        this.url = url;
        picResource = getBytes(bmp);
    }

    /**
     * Stores bmpData as given and skips the 32768-byte compression that the Bitmap constructor
     * applies; a null array makes shareWebPage fall back to the app icon thumbnail.
     */
    public ShareContentWebpage(String title, String descraption, String url, byte[] bmpData) {
        this.title = title;
        this.content = descraption;
        this.url = url;
        picResource = bmpData;
    }

    @Override
    protected int getShareWay() {
        return 3;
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
