/*
 * Shows another user's profile: onCreate reads a person id from the intent and, unless it is -1,
 * sends two requests, one for the profile and one for the picture list, each answered on its own
 * listener. The profile reply fills in the avatar and nickname. The pictures reply adds one square
 * thumbnail per picture to a horizontal row. Remote images go through setImageResouce, which shows
 * a cached file, downloads it in a DownLoadHeadTask first, or falls back to a drawable. Tapping
 * the picture area opens the image viewer for the same id, and the connect button opens a chat
 * built from the loaded profile.
 */
package com.galviren.galviren.activity.chat;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.engine.data.HJPerson;
import com.engine.data.HJUserPicInfo;
import com.engine.data.HJUserPicList;
import com.engine.trans.CmdBack;
import com.engine.trans.TransportNetwork;
import com.galviren.galviren.R;
import com.galviren.galviren.activity.BaseActivity;
import com.galviren.model.Person;
import com.galviren.pub.BaseFun;
import com.galviren.utils.CommonUtils;
import com.galviren.utils.circleImageView.CircleImageView;

import net.tsz.afinal.FinalBitmap;

public class PersonInfoActivity extends BaseActivity {
	/**
	 * Intent extra key, read here and passed on unchanged to PersonImageViewerActivity.
	 */
	public final static String PERSONID = "person_id";
	private FinalBitmap bitmapManager;
	private ImageView bt_back;
	private CircleImageView user_headImg;
	private TextView connect_btn;
	private TextView user_name;
	private LinearLayout photoslist;
	private long person_id;
	private RelativeLayout rl_pics;
	private int winW, winH, itemW, itemH;
	private HJPerson mPerson;
	private HJUserPicList mUserPics;
	private View.OnClickListener onPhotosShow = new View.OnClickListener() {

		public void onClick(View v) 
		{
			Intent intent = new Intent(PersonInfoActivity.this,PersonImageViewerActivity.class);
			intent.putExtra(PERSONID, person_id);
			startActivity(intent);			
		}
	};
	private View.OnClickListener onSendMsgClick = new View.OnClickListener() {

		public void onClick(View v) {
			// Copies the profile fields at tap time, so a tap before the profile reply arrives
			// sends whatever the new HJPerson holds.
			Person chatperson = new Person();
			chatperson.FriendUserID = mPerson.user_id;
			chatperson.FriendPic = mPerson.user_pic;
			chatperson.FriendNickName = mPerson.nick_name;
			chatperson.FriendSex = mPerson.user_sex;
			Intent toChatIntent = new Intent(PersonInfoActivity.this, ChatActivity.class);
			toChatIntent.putExtra("person", chatperson);
			// Marks the chat as opened from this screen; ChatActivity reads this value.
			toChatIntent.putExtra("from", 1);
			
			startActivity(toChatIntent);
		}
	};	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personal_information_activity);
		// initData must run first: it creates mPerson, mUserPics and bitmapManager and computes
		// itemW, all of which the views and the listeners use.
		initData();
		initView();
		// Without the extra, person_id keeps its default of 0 and the requests are still sent;
		// only an explicit -1 skips them.
		if (-1!=person_id)
		{
			mPerson.GetUserInfo("getpersoninfo", this, person_id, inBgDealUiListener);
			mUserPics.GetUserPicList("getuserpics", this, person_id, inDealUiListener);
		}
	}
	private void initData() {
        initBaseData();		
        initProgress();
        Intent intent = this.getIntent();
		if (intent!=null && intent.hasExtra(PERSONID))
		{
			person_id = intent.getLongExtra(PERSONID, -1);
		}
		mPerson = new HJPerson();
		mUserPics = new HJUserPicList();
		
		bitmapManager = this.getInstance().getBitmapManager();
		bitmapManager.configLoadfailImage(R.drawable.photo_normal);
		bitmapManager.configLoadingImage(R.drawable.photo_normal);		
		winW = getResources().getDisplayMetrics().widthPixels;
		winH = getResources().getDisplayMetrics().heightPixels;
		// four square thumbnails across the screen width
		itemW = (winW-40)/4;
		// With a 1080-pixel-wide screen, itemW = (1080-40)/4 = 260, so each thumbnail is 260 by
		// 260 pixels.
		itemH = itemW;
		
	}

	private void initView() {
		rl_pics = (RelativeLayout) findViewById(R.id.rl_pics);
		rl_pics.setOnClickListener(onPhotosShow);		
		
		photoslist = (LinearLayout) findViewById(R.id.ll_horizontal_container);
		photoslist.setOnClickListener(onPhotosShow);
		
		bt_back = (ImageView)findViewById(R.id.bt_back);
		bt_back.setOnClickListener(mButtonBackClick);

		user_headImg = (CircleImageView)findViewById(R.id.user_headImg);
		// Shows the default face until the profile reply redraws this view with mPerson.user_pic.
		user_headImg.setImageResource(R.drawable.user_default_face);
		
		user_name = (TextView)findViewById(R.id.user_name);
		connect_btn = (TextView)findViewById(R.id.tv_add_goods);
		connect_btn.setOnClickListener(onSendMsgClick);
		
	}
	 @Override
	public void onBackPressed() {
	    	finish();
	    	// Set after finish so the closing screen slides down instead of using the default
	    	// transition.
	    	overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
	    }
	 /**
	  * Three cases: a null or non-http uri shows resId; an http uri already stored under "P" is
	  * shown straight away; any other http uri is downloaded first.
	  */
	 private void setImageResouce(ImageView im, String uri, int resId) {
			if (uri!=null)
			{
				if (uri.startsWith("http"))
				{
					if (CommonUtils.isFileexist(uri, "P"))
					{
						bitmapManager.display(im,uri);
					}
					else
					{
						DownLoadHeadTask task = new DownLoadHeadTask();
						task.currentImg = im;
						task.resId = resId;
						task.execute(uri);
					}
				}
				else
				{
					im.setImageResource(resId);
				}				
			}
			else
			{
				im.setImageResource(resId);
			}
		}
	/**
	 * Downloads one image off the UI thread, then on the UI thread either shows the stored file or
	 * falls back to resId.
	 */
	class DownLoadHeadTask extends AsyncTask<String, Void, Boolean> {
		public ImageView currentImg;
		private String picUrl;
		public int resId;
		@Override
		protected Boolean doInBackground(String... params) {
			Boolean b;
			try {
				// Stored in a field because onPostExecute needs the url, and it only receives the
				// Boolean result.
				picUrl = params[0];
				b = CommonUtils.downloadFile(picUrl, "P");
			} catch (Exception e) {
				e.printStackTrace();
				b = false;
			}
			return b;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result)
			{
				bitmapManager.display(currentImg,picUrl);
			}
			else
			{
				currentImg.setImageResource(resId);
			}
			super.onPostExecute(result);
		}
	}
	private View.OnClickListener mButtonBackClick = new View.OnClickListener() {

		public void onClick(View v) {
			onBackPressed();
		}
	};
	private TransportNetwork.OnBackDealUiListener inDealUiListener = new TransportNetwork.OnBackDealUiListener() {
		// Reassigned for every picture, so it holds no state from one thumbnail to the next.
		private ViewGroup.LayoutParams lp;
		@Override
		public void OnDealUi(CmdBack inCmdBack) {
			// Each of the two replies cancels the loading indicator when it arrives.
			cancelLoading();
			if (inCmdBack.mCmdBackMesg.MessageCode==0)
			{
				for (HJUserPicInfo picInfo : mUserPics.mPics)
				{
					ImageView im = new ImageView(PersonInfoActivity.this);
					lp = im.getLayoutParams();
					if (lp==null)
					{
						// A freshly built ImageView has no layout params yet, so this branch sets
						// the itemW by itemH size.
						lp = new ViewGroup.LayoutParams(itemW, itemH);
					}
					else
					{
						lp.width = itemW;
						lp.height = itemH;
					}
					
					im.setLayoutParams(lp);
					im.setScaleType(ImageView.ScaleType.CENTER_CROP);
					setImageResouce(im,picInfo.pic_url,R.drawable.nopic_default);
					photoslist.addView(im);
				}	
			}
			else
			{
				// A nonzero MessageCode means the request failed; its MessageName is shown to the
				// user instead of thumbnails.
				BaseFun.showPositiveDialog(PersonInfoActivity.this, inCmdBack.mCmdBackMesg.MessageName);
			}				
		}};
	private TransportNetwork.OnBackDealUiListener inBgDealUiListener = new TransportNetwork.OnBackDealUiListener() {
			@Override
			public void OnDealUi(CmdBack inCmdBack) {
				cancelLoading();
				if (inCmdBack.mCmdBackMesg.MessageCode==0)
				{
					// The profile reply has filled mPerson by now, so the avatar is replaced and
					// the name is set.
					setImageResouce(user_headImg,mPerson.user_pic,R.drawable.user_default_face);
					user_name.setText(mPerson.nick_name);
    			}
				else
				{
					BaseFun.showPositiveDialog(PersonInfoActivity.this, inCmdBack.mCmdBackMesg.MessageName);
				}				
			}};		
}
