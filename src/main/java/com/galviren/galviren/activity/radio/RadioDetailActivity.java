/*
 * Shows a radio page in a WebView, starting from the URL, id, name, description and thumbnail
 * passed as Intent extras. A receiver registered for BROADCAST lets RadioHisActivity replace those
 * values and reload the page while this screen stays alive, and every update rebuilds the share
 * payload. onWXShare hands that payload to WXShareActivity, and onRadioAbout opens
 * RadioHisActivity for the current id. initData must run before initView because the page loads
 * the url read there, and onDestroy tears down the WebView and unregisters the receiver.
 */
package com.galviren.galviren.activity.radio;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.galviren.galviren.R;
import com.galviren.galviren.activity.BaseActivity;
import com.galviren.galviren.wxapi.WXShareActivity;
import com.galviren.galviren.wxapi.wxserver.ShareContent;
import com.galviren.galviren.wxapi.wxserver.ShareContentWebpage;

public class RadioDetailActivity extends BaseActivity{
	
	private TextView tv_title;
	private WebView radio_wb;
	/**
	 * Extra keys shared with RadioHisActivity and used both on the launch Intent and on the
	 * broadcast, so both paths fill the same fields.
	 */
	public static String RADIO_URL = "radio_url";
	public static String RADIO_ID = "RadioId";
	public static String RADIO_THUMB = "RadioThumb";
	public static String RADIO_NAME = "RadioName";
	public static String RADIO_DESC = "RadioDesc";
	private String url,radio_id,radio_name,radio_desc;
	private byte[] thumb;
	/**
	 * Action RadioHisActivity sends after an episode is picked; the registration in initData only
	 * accepts senders holding the permission named there.
	 */
	public static String BROADCAST = "android.intent.action.CART_BROADCAST";
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.radio_detail_activity);
		initData();
		initView();
	}
	
	/**
	 * Registers the receiver before reading extras; any extra that is absent leaves its field
	 * null.
	 */
	private void initData() {
		IntentFilter intentFilter = new IntentFilter();  
	    intentFilter.addAction(BROADCAST);  
	    registerReceiver(receiver, intentFilter, "com.galviren.galviren.permission.BROADCAST", null);  
		
		Intent radioIntent = getIntent();
		if(radioIntent != null){
			if(radioIntent.hasExtra(RADIO_URL)){
				url = radioIntent.getStringExtra(RADIO_URL);
			}
			if(radioIntent.hasExtra(RADIO_ID)){
				radio_id = radioIntent.getStringExtra(RADIO_ID);
			}
			if(radioIntent.hasExtra(RADIO_NAME)){
				radio_name = radioIntent.getStringExtra(RADIO_NAME);
			}
			if(radioIntent.hasExtra(RADIO_DESC)){
				radio_desc = radioIntent.getStringExtra(RADIO_DESC);
			}
			if(radioIntent.hasExtra(RADIO_THUMB)){
				thumb = radioIntent.getByteArrayExtra(RADIO_THUMB);
			}
		}
		// Share title puts radio_name into a fixed sentence; the description, page url and
		// thumbnail bytes go in unchanged.
		sharecontent = new ShareContentWebpage("我正在听"+radio_name+"电台，告诉你不知道却很想知道的那些事儿", radio_desc, url, thumb);
	}
	
	private void initView(){
		tv_title = (TextView)findViewById(R.id.tv_title);
		if(radio_name!=null){
			tv_title.setText(radio_name);
		}
		radio_wb = (WebView)findViewById(R.id.radio_wb);
		initWebView(radio_wb);
		radio_wb.loadUrl(url);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Hides and detaches the WebView's children before destroying it, then unregisters the
		// receiver from initData so no later broadcast reaches the destroyed WebView.
		radio_wb.setVisibility(View.GONE);
		radio_wb.removeAllViews();
		radio_wb.destroyDrawingCache();
		radio_wb.destroy();
		unregisterReceiver(receiver);
	}
	
	private BroadcastReceiver receiver = new BroadcastReceiver(){  
  
	    @Override  
	    public void onReceive(Context context, Intent intent) {  
	    	Log.e("cxd bbbbbbb", "" + url);
	        if (intent != null) {  
	        	if(intent.hasExtra(RADIO_URL)){
					url = intent.getStringExtra(RADIO_URL);
				}
	        	if(intent.hasExtra(RADIO_ID)){
					radio_id = intent.getStringExtra(RADIO_ID);
				}
				if(intent.hasExtra(RADIO_NAME)){
					radio_name = intent.getStringExtra(RADIO_NAME);
				}
				if(intent.hasExtra(RADIO_DESC)){
					radio_desc = intent.getStringExtra(RADIO_DESC);
				}
				if(intent.hasExtra(RADIO_THUMB)){
					thumb = intent.getByteArrayExtra(RADIO_THUMB);
				}
	        }
	        sharecontent = new ShareContentWebpage("我正在听"+radio_name+"电台，告诉你不知道却很想知道的那些事儿", radio_desc, url, thumb);
	        radio_wb.loadUrl(url);
	        Log.e("cxd bbbbbbb", "" + url);
	    }  
	};
	
	@SuppressLint({ "JavascriptInterface", "SetJavaScriptEnabled" })
	private void initWebView(WebView mWebView) {
		
		// Wide viewport with overview mode fits the page to the screen width; JavaScript and zoom
		// are turned on for the page.
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setSupportZoom(true);
		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		mWebView.setWebViewClient(new WebViewClient() {
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				
				view.loadUrl(url);
				return true;
			}
		});
		radio_wb.setOnKeyListener(new View.OnKeyListener() {
		    @Override
		        public boolean onKey(View v, int keyCode, KeyEvent event) {
		        // Back is consumed only on its down event and only when the WebView has history,
		        // so back walks page history first; otherwise returning false leaves it to
		        // onBackPressed.
		        if(event.getAction() == KeyEvent.ACTION_DOWN){
		            if(keyCode == KeyEvent.KEYCODE_BACK) {
		                //如果不做任何处理,则应用会退出
		                if (radio_wb.canGoBack()) {
		                	//后退
		                	radio_wb.goBack();
		                	return true;
		                } 
		            }
		        }
		        return false;
		    }
		});
	}
	
	/**
	 * Built in initData and rebuilt on each broadcast, so a share always carries the last loaded
	 * station.
	 */
	private ShareContent sharecontent;
	/**
	 * Sends sharecontent as a Serializable extra under "wxshare_content" and slides the share
	 * screen up.
	 */
	public void onWXShare(View v){
		Intent shareintent = new Intent(this, WXShareActivity.class);
		Bundle b = new Bundle();
		b.putSerializable("wxshare_content", sharecontent);
		shareintent.putExtras(b);
		startActivity(shareintent);
		overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
	}
	
	/**
	 * Passes only radio_id, read back in RadioHisActivity under the same RADIO_ID key.
	 */
	public void onRadioAbout(View v){
		Intent his_intent = new Intent(this,RadioHisActivity.class);
		his_intent.putExtra(RADIO_ID, radio_id);
		startActivity(his_intent);
	}
	
	public void onBackClick(View v){
		finish();
	}
	
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}
}
