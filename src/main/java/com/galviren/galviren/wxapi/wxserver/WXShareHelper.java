/*
 * Sends ShareContent objects to WeChat through the SDK's IWXAPI. getInstance creates one
 * process-wide helper, which registers the app id when it is built and keeps the first Context it
 * was given for toasts and resources. shareByWeixin reads the content's share way and passes it to
 * one of four senders. Each sender checks its required field, builds a WXMediaMessage around the
 * matching media object, tags the request with a time-based transaction and posts it with the
 * caller's scene. A missing required field shows a toast instead of sending.
 */
package com.galviren.galviren.wxapi.wxserver;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.Toast;

import com.galviren.galviren.R;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXMusicObject;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXShareHelper {

    private IWXAPI wxApi;
    private Context mcontext;
    private static String weixinAppId;
    private static final int THUMB_SIZE = 150;
    private static WXShareHelper instance = null;

    /**
     * Runs only once, from getInstance; createWXAPI and registerApp both read the static
     * weixinAppId, so it has to be assigned before initWeixinShare is called.
     */
    private WXShareHelper(Context context) {
        mcontext = context;
        weixinAppId = "YOUR_WEIXIN_APP_ID";
        if (weixinAppId != null) {
            initWeixinShare(mcontext);
        }
    }

    private void initWeixinShare(Context mcontext) {
        wxApi = WXAPIFactory.createWXAPI(mcontext, weixinAppId, true);
        wxApi.registerApp(weixinAppId);
    }

    /**
     * Once the helper exists, later calls ignore their context argument and return the helper
     * bound to the first context.
     */
    public static WXShareHelper getInstance(Context context) {
        if (instance == null) {
            instance = new WXShareHelper(context);
        }
        return instance;
    }

    /**
     * 在shareWay中选择分享类型，根据分享类型选择不同分享方式，将shareContent分享到myScene指定入口
     *
     * @param shareContent
     * @param myScene
     */
    public void shareByWeixin(ShareContent shareContent, int myScene) {
        // Share ways are 1 text, 2 picture, 3 webpage and 4 music. Any other value sends nothing
        // and shows no message.
        if (shareContent == null) {
            Toast.makeText(mcontext, "请初始化分享对象！", Toast.LENGTH_SHORT).show();
            return;
        }
        // getShareWay is protected, so it is reachable here only because the helper shares
        // ShareContent's package; ShareContentWebpage returns 3 and ShareContentMusic returns 4.
        int shareWay = shareContent.getShareWay();
        switch (shareWay) {
            case 1:
                shareText(myScene, shareContent);
                break;
            case 2:
                sharePicture(myScene, shareContent);
                break;
            case 3:
                shareWebPage(myScene, shareContent);
                break;
            case 4:
                shareMusic(myScene, shareContent);
                break;
        }
    }

    /**
     * 发送文字
     */
    public void shareText(int scene, ShareContent sharecontext) {
        if (sharecontext == null) {
            Toast.makeText(mcontext, "请初始化分享对象！", Toast.LENGTH_SHORT).show();
        } else {
            // Only a null text blocks sending, so an empty string is still sent; the text fills
            // both the object body and the message description.
            String text = sharecontext.getContent();
            if (text == null) {
                Toast.makeText(mcontext, "内容为空，分享失败！", Toast.LENGTH_SHORT).show();
            } else {
                WXTextObject textObj = new WXTextObject();
                textObj.text = text;
                WXMediaMessage msg = new WXMediaMessage();
                msg.mediaObject = textObj;
                msg.description = text;

                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = buildTransaction("textshare");
                req.message = msg;
                req.scene = scene;
                wxApi.sendReq(req);
            }
        }
    }

    /**
     * 发送图片
     */
    public void sharePicture(int scene, ShareContent sharecontext) {
        if (sharecontext == null) {
            Toast.makeText(mcontext, "请初始化分享对象！", Toast.LENGTH_SHORT).show();
        } else {
            Bitmap bmp = WXUtil.getBitmap(sharecontext.getPicture());
            if (bmp == null) {
                Toast.makeText(mcontext, "内容为空，分享失败！", Toast.LENGTH_SHORT).show();
            } else {
                WXImageObject imgObj = new WXImageObject(bmp);
                WXMediaMessage msg = new WXMediaMessage();
                msg.mediaObject = imgObj;

                // The thumbnail is forced to 150 by 150 pixels whatever the aspect ratio. It is
                // made before recycle because createScaledBitmap reads bmp's pixels, and after
                // recycle bmp can no longer be drawn or scaled.
                Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
                bmp.recycle();
                msg.thumbData = WXUtil.bmpToByteArray(thumbBmp, true);

                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = buildTransaction("imgshareappdata");
                req.message = msg;
                req.scene = scene;
                wxApi.sendReq(req);
            }
        }
    }

    /**
     * 分享网页
     *
     * @param scene
     * @param sharecontext
     */
    public void shareWebPage(int scene, ShareContent sharecontext) {
        if (sharecontext == null) {
            Toast.makeText(mcontext, "请初始化分享对象！", Toast.LENGTH_SHORT).show();
        } else {
            WXWebpageObject webpage = new WXWebpageObject();
            // The URL is the only required field here; a null title, description or picture does
            // not stop the request.
            webpage.webpageUrl = sharecontext.getURL();
            if (webpage.webpageUrl == null) {
                Toast.makeText(mcontext, "内容为空，分享失败！", Toast.LENGTH_SHORT).show();
            } else {
                WXMediaMessage msg = new WXMediaMessage(webpage);
                msg.title = sharecontext.getTitle();
                msg.description = sharecontext.getContent();
                msg.thumbData = sharecontext.getPicture();
                // With no stored picture, the app icon resource is decoded and converted to bytes
                // for the thumbnail, so the shared card still carries an image.
                if (msg.thumbData == null) {
                    msg.thumbData = WXUtil.bmpToByteArray(BitmapFactory.decodeResource(mcontext.getResources(), R.drawable.icon), true);
                }
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = buildTransaction("webpage");
                req.message = msg;
                req.scene = scene;
                wxApi.sendReq(req);
            }
        }
    }

    /**
     * 分享音乐
     *
     * @param scene
     * @param sharecontext
     */
    public void shareMusic(int scene, ShareContent sharecontext) {
        if (sharecontext == null) {
            Toast.makeText(mcontext, "请初始化分享对象！", Toast.LENGTH_SHORT).show();
        } else {
            WXMusicObject music = new WXMusicObject();
            // Follows the same steps as shareWebPage: the music URL is required, and a missing
            // picture falls back to the app icon thumbnail.
            music.musicUrl = sharecontext.getURL();
            if (music.musicUrl == null) {
                Toast.makeText(mcontext, "内容为空，分享失败！", Toast.LENGTH_SHORT).show();
            } else {
                WXMediaMessage msg = new WXMediaMessage(music);
                msg.title = sharecontext.getTitle();
                msg.description = sharecontext.getContent();
                msg.thumbData = sharecontext.getPicture();
                if (msg.thumbData == null) {
                    msg.thumbData = WXUtil.bmpToByteArray(BitmapFactory.decodeResource(mcontext.getResources(), R.drawable.icon), true);
                }
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = buildTransaction("music");
                req.message = msg;
                req.scene = scene;
                wxApi.sendReq(req);
            }
        }
    }

    /**
     * Appends the current time in milliseconds to the type, so "music" becomes "music" followed by
     * the millisecond count, and a null type gives the digits alone. Two calls in the same
     * millisecond with the same type produce equal strings.
     */
    private String buildTransaction(String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis())
                : type + System.currentTimeMillis();
    }
}
