/*
 * Shows a WeChat share screen for a ShareContent passed in the launching intent under the key
 * "wxshare_content", and sends it through the shared WXShareHelper to a chat or to the timeline.
 * onCreate must set the layout before initView looks up the views, and initData runs first so the
 * click handlers can read shareContent. Every exit, whether cancel, a share or the back key, goes
 * through onBackPressed, which finishes with a push-down animation.
 */
package com.galviren.galviren.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galviren.galviren.R;
import com.galviren.galviren.activity.BaseActivity;
import com.galviren.galviren.wxapi.wxserver.ShareContent;
import com.galviren.galviren.wxapi.wxserver.WXShareHelper;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

public class WXShareActivity extends BaseActivity {
    private TextView wxshare_talk, wxshare_frends;
    private Button wxshare_cancel;

    private ShareContent shareContent;
    private WXShareHelper mhelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.wxshare_activity);

        initData();
        initView();
    }

    private void initData() {
        mhelper = WXShareHelper.getInstance(WXShareActivity.this);
        Intent intent = getIntent();
        // Without the extra, shareContent stays null and both share rows ignore taps, so only
        // cancel or back can close the screen.
        if (intent != null && intent.hasExtra("wxshare_content")) {
            shareContent = (ShareContent) intent.getSerializableExtra("wxshare_content");
        }
    }

    private void initView() {
        wxshare_talk = (TextView) findViewById(R.id.wxshare_talk);
        wxshare_frends = (TextView) findViewById(R.id.wxshare_frends);
        wxshare_cancel = (Button) findViewById(R.id.btn_single);

        wxshare_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        wxshare_talk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (shareContent != null) {
                    // WXSceneSession targets a chat, while the sibling handler uses
                    // WXSceneTimeline; the screen closes as soon as the request has been handed to
                    // the helper.
                    mhelper.shareByWeixin(shareContent, SendMessageToWX.Req.WXSceneSession);
                    onBackPressed();
                }
            }
        });

        wxshare_frends.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (shareContent != null) {
                    mhelper.shareByWeixin(shareContent, SendMessageToWX.Req.WXSceneTimeline);
                    onBackPressed();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
    }
}
