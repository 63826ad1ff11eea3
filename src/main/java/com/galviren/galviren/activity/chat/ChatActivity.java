/*
 * Runs a one-to-one chat with the partner in mFromPerson. It first loads the latest stored
 * messages, starts background downloads of their voice and picture files, then asks HJPersonMsg
 * for anything newer than the highest server message ID. Outgoing text, picture and voice messages
 * go into message_pool as isLocal placeholders so they show at once; the send callback removes
 * them, stores the server's reply and reloads from local storage. Scrolling to the top while idle
 * fetches older history and puts it in front. Every change to the shared message_pool ends in
 * refreshMessage, which hands the list to the adapter.
 */
package com.galviren.galviren.activity.chat;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.model.LatLng;
import com.engine.data.HJPersonMsg;
import com.engine.trans.CmdBack;
import com.engine.trans.TransportNetwork;
import com.galviren.galviren.CftApplication;
import com.galviren.galviren.R;
import com.galviren.galviren.activity.BaseActivity;
import com.galviren.galviren.activity.server.BDLBSHelper;
import com.galviren.galviren.adapter.PersonChatAdapter;
import com.galviren.manager.MessageManager;
import com.galviren.manager.PersonManager;
import com.galviren.model.Person;
import com.galviren.model.PersonMessage;
import com.galviren.utils.AppLog;
import com.galviren.utils.BitmapCommon;
import com.galviren.utils.CommonUtils;
import com.galviren.utils.DateUtil;
import com.galviren.utils.EmoticonsEditText;
import com.galviren.utils.L;
import com.galviren.xlistview.MsgListView;
import com.galviren.xlistview.MsgListViewHeader;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Acts as the click handler for every bottom-bar control and as the VoiceMenu scene callback, so
 * each finished recording arrives here and is sent as a voice message.
 */
@SuppressLint("NewApi")
public class ChatActivity extends BaseActivity implements DialogInterface.OnCancelListener,
		View.OnClickListener, VoiceMenu.ITalkto {

	/**
	 * Pattern for the send_time of every message built on this device.
	 */
	public static final String MS_FORMART = "yyyy-MM-dd HH:mm:ss";
	/**
	 * Downloaded voice files are looked up here as hash + ".amr", and resized photos are cached
	 * here as hash + ".ajpg". The hash is the source string's hashCode with '-' replaced by '_',
	 * so a hash of -123 gives the name "_123".
	 */
	private static final String PATH = "/sdcard/MyVoiceForder/Record/";
	/**
	 * Codes stored in msg_type. getMsgAddFile compares against the literals "S" and "P", so
	 * changing these values would break the download split.
	 */
	public static final String TEXT = "T";
	public static final String PIC = "P";
	public static final String SOUND = "S";

	public CftApplication cftApp;

	public int pageNum = 1;
	/**
	 * Number of newest messages read from local storage by getLocalLastData.
	 */
	public int pageSize = 10;

	private ImageView mButtonBack;
	private TextView mTitle;

	private LinearLayout mTitleLayout;//标题布局

	private PersonChatAdapter adapter;

	/**
	 * Static, so a later ChatActivity started without a "person" extra keeps the previous partner.
	 * onCreate builds the screen only when this is non-null.
	 */
	protected static Person mFromPerson = null;
	private MsgListView listView;
	/**
	 * Kept current by onScroll. isTop gates the history request when scrolling stops.
	 */
	private boolean isTop = false;
	private boolean isBottom = true;
	/**
	 * True from onResume to onPause. It is public static so other code can tell that a chat screen
	 * is in front.
	 */
	public static boolean isChating = false;
	protected MyHandler loadHandler;
	/**
	 * Highest server message ID seen. It starts from the partner's EndMsgId, is only raised by
	 * getMsgMaxID, and is passed with every fetch and send so the server can return newer
	 * messages.
	 */
	private long msgMaxID = 0;
	private long msgMinId;
	private long mUserID;
	/**
	 * When 0, initView hides the title bar, and picker and camera requests are started through
	 * getParent(), so their results go to the parent.
	 */
	private int from; // 1 独立Activity 0 嵌入父Activity中
	private String mUserPic, mUserSex;
	private Thread mThread = null;
	private int num = 0;
	private BDLBSHelper lbsHelper;
	private MessageManager msgManager;
	private PersonManager pmanager;
	private HJPersonMsg presomMsg;
	private LayoutInflater minflater;
	/**
	 * Set by selectImageFromCamera before the camera opens, and read back when a capture result or
	 * a "camera" broadcast arrives.
	 */
	private String localCameraPath = "";
	private EmoticonsEditText messageInput = null;
	private Button btn_chat_add, btn_chat_send;
	/**
	 * The list the adapter displays. getLocalLastData replaces it, getLocalNewData appends to it,
	 * and the history callback inserts at index 0.
	 */
	private List<PersonMessage> message_pool;
	private List<PersonMessage> additems;
	private LatLng latlng;
	private double LocalLon, LocalLat;
	/**
	 * Partner's user ID, published as a static value while a chat is open.
	 */
	public static long current_s_id = -1;
	/**
	 * Counter for the temporary msg_id of messages built here. initFirstData resets it to 1, and
	 * each built message takes the next value.
	 */
	private long localMsgID;

	private ImageView iv_picture, iv_camera;

	// 录音
	private VoiceMenu voicemenu;

	private LinearLayout chat_bar_layout;
	private LinearLayout more_bar_layout;
	private ImageView mZhanwei;
	private Button btn_chat_voice;

	private ImageView mKeyboardIV;

	private String mMsgTag;
	private FrameLayout fl_content;

	private ObjectAnimator animator;// 录音中转圈动画
	private ImageView white_dot_circle;
	private RelativeLayout rl_timer;
	private TextView tv_time_dec;
	/**
	 * Recording limit in seconds. RECORD_TIME turns it into milliseconds: 60.000f * 1000 = 60000,
	 * which is the length of the rotation animation. maxrecordtime is the countdown shown while
	 * recording.
	 */
	private float NUM = 60.000f;// 录音时长
	protected long RECORD_TIME = (long) (NUM * 1000);// 录音时长
	private float maxrecordtime = NUM;// 录音时间
	/**
	 * ".0" prints 12.3 as "12.3" but 0.5 as ".5", which is why onTimerRun adds a leading "0" below
	 * one second.
	 */
	private DecimalFormat decimalFormat = new DecimalFormat(".0");// 保留1位小数
	private RelativeLayout rl_voice_layer;
	private String goods_pic = ""; // 商品图片，非空时进入页面后自动发送

	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.person_chat_activity);

		IntentFilter filter = new IntentFilter();
		filter.addAction("cft.updatemessage");
		// Only senders holding this app's signature permission reach it (MainActivity forwards picked pictures).
		this.registerReceiver(receiver, filter, "com.galviren.galviren.permission.BROADCAST", null);

		pmanager = PersonManager.getInstance(ChatActivity.this);
		msgManager = MessageManager.getInstance(ChatActivity.this);
		loadHandler = new MyHandler();
		message_pool = new ArrayList<PersonMessage>();
		presomMsg = new HJPersonMsg();
		lbsHelper = BDLBSHelper.getinstance(this);

		// Defaults to 1, the standalone layout, when the extra is missing.
		Intent chater = getIntent();
		from = chater.getIntExtra("from", 1);
		// Opening the chat clears the partner's unread count. getLocalLastData later saves that
		// count.
		if ((Person) getIntent().getSerializableExtra("person") != null) {
			mFromPerson = (Person) getIntent().getSerializableExtra("person");
			mFromPerson.NewMsgCount = 0;
		}
		if (chater.getStringExtra("goods_pic") != null
				&& !"".equals(chater.getStringExtra("goods_pic"))) {
			goods_pic = chater.getStringExtra("goods_pic");
		}

		// The order matters. initData copies mUserID and mUserPic before initView hands them to
		// the adapter, and initFirstData runs after initView so refreshMessage finds a non-null
		// adapter.
		if (mFromPerson != null) {
			initBaseData();
			initProgress();
			initData();
			initView();
			setEventListener();
			initFirstData();

			// 有商品图片时直接发送
			if (goods_pic != null && !"".equals(goods_pic)) {
				// sendPicMsg encodes the bitmap held by CftApplication, not the file named by
				// goods_pic. The path only serves as a flag here.
				sendPicMsg(goods_pic);
			}
		}

	}
	
	
	

	public void initView() {
		mTitleLayout = (LinearLayout) findViewById(R.id.layout_title);
		// Embedded mode (from == 0) hides this screen's own title bar.
		if (from == 0) {
			mTitleLayout.setVisibility(View.GONE);
		}else {
			mTitleLayout.setVisibility(View.VISIBLE);
		}
		mButtonBack = (ImageView) findViewById(R.id.bt_back);

		mTitle = (TextView) findViewById(R.id.tv_title);
		mTitle.setText(mFromPerson.FriendNickName == null ? ""
				: mFromPerson.FriendNickName);

		listView = (MsgListView) findViewById(R.id.chat_list);

		white_dot_circle = (ImageView) findViewById(R.id.white_dot_circle);
		rl_timer = (RelativeLayout) findViewById(R.id.rl_timer);
		tv_time_dec = (TextView) findViewById(R.id.tv_time_dec);
		rl_voice_layer = (RelativeLayout) findViewById(R.id.rl_voice_layer);
		voicemenu = (VoiceMenu) findViewById(R.id.voicemenu);
		fl_content = (FrameLayout) findViewById(R.id.fl_content);
		mKeyboardIV = (ImageView) findViewById(R.id.iv_keyboard);
		btn_chat_voice = (Button) findViewById(R.id.btn_chat_voice);
		btn_chat_send = (Button) findViewById(R.id.btn_chat_send);
		btn_chat_add = (Button) findViewById(R.id.btn_chat_add);
		messageInput = (EmoticonsEditText) findViewById(R.id.edit_user_comment);
		chat_bar_layout = (LinearLayout) findViewById(R.id.layout_chat_bar);
		more_bar_layout = (LinearLayout) findViewById(R.id.layout_more);
		iv_picture = (ImageView) findViewById(R.id.tv_picture);
		iv_camera = (ImageView) findViewById(R.id.tv_camera);
		mZhanwei = (ImageView) findViewById(R.id.zhanwei);

		// The adapter gets the user's ID, nickname and picture and the partner's picture and
		// nickname. Messages that arrive later are passed to it through refreshMessage.
		adapter = new PersonChatAdapter(ChatActivity.this, message_pool,
				mUserID + "", mUser.mNickName, mUserPic, mFromPerson.FriendPic,
				mFromPerson.FriendNickName, listView);
		listView.setAdapter(adapter);

		// Touching the list closes the keyboard and the more panel. mZhanwei stays INVISIBLE,
		// keeping its space, while the voice menu shows, and is GONE otherwise. Returning false
		// lets the list still scroll.
		listView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hideSoftInputView();
				if (voicemenu.getVisibility() == View.GONE) {
					mZhanwei.setVisibility(View.GONE);
				} else {
					mZhanwei.setVisibility(View.INVISIBLE);
				}
				more_bar_layout.setVisibility(View.GONE);

				return false;
			}
		});

	}

	private void initData() {
		// Copies the logged-in user's fields from mUser. It must run before initView and before
		// any message is built.
		mUserID = mUser.mUserId;
		mUserPic = mUser.mUserPic;
		mUserSex = mUser.mUserSex;
		// Seeds the server ID boundary from the partner's last known message, so the first fetch
		// asks only for newer ones.
		msgMaxID = mFromPerson.EndMsgId;
		current_s_id = mFromPerson.FriendUserID;
	}

	private void initFirstData() {
		// Local data loads first, so that getNetNewData computes the max ID from what is already
		// on screen.
		localMsgID = 1;
		getLocalLastData();
		getNetNewData();
	}

	/**
	 * 获取最新数据，不包括在线消息
	 */
	private void getLocalLastData() {

		// Replaces message_pool with a new list of the newest pageSize messages. Any history
		// loaded earlier by scrolling is no longer shown.
		message_pool = msgManager.getMessageListLast(mUserID + "",
				mFromPerson.FriendUserID + "", pageSize);
		getMsgAddFile(message_pool);
		mFromPerson.userID = mUserID;
		mFromPerson.NewMsgCount = 0;
		pmanager.savePerson(mFromPerson);
		refreshMessage(message_pool);
	}

	/**
	 * 根据最大ID，查询最近的消息
	 */
	private void getLocalNewData() {
		// Appends only stored messages above the current max ID. mOnDataBackGetMsg calls this
		// after saving the server reply, so new messages reach the screen through storage.
		long maxMsgId = getMsgMaxID(message_pool);
		List<PersonMessage> msgList = msgManager.getMessageListLastByMsgID(
				mUserID + "", mFromPerson.FriendUserID + "", maxMsgId);
		if (msgList.size() > 0) {
			getMsgAddFile(msgList);
			for (int i = 0; i < msgList.size(); i++) {
				PersonMessage personMsg = msgList.get(i);
				message_pool.add(personMsg);
			}
			refreshMessage(message_pool);
		}
	}

	/**
	 * 获取网络最新数据
	 */
	private void getNetNewData() {
		// The location is refreshed first because it is sent with the request. It falls back to
		// 0.0 when no fix exists.
		getLocation();
		msgMaxID = getMsgMaxID(message_pool);
		L.d("xmx", "界面加载的时候  本地消息数量：   " + message_pool.size());
		// The reply lands in mOnDataBackGetMsg.
		presomMsg.getPersonOneMsg("sendMsg", ChatActivity.this,
				mUserID, LocalLon + "", LocalLat + "",
				mFromPerson.FriendUserID, msgMaxID,
				mOnDataBackGetMsg);
	}

	/**
	 * 为语音信息添加amr文件 和图片信息文件
	 * 
	 * @param inPersonMssage
	 */
	private void getMsgAddFile(List<PersonMessage> inPersonMssage) {
		// Splits the batch by type and starts at most one worker thread per type. Each thread
		// posts to loadHandler when it finishes, so the list redraws. An empty list starts
		// nothing.
		if (inPersonMssage.size() > 0) {
			List<PersonMessage> voiceList = new ArrayList<PersonMessage>();
			List<PersonMessage> picList = new ArrayList<PersonMessage>();
			int len = inPersonMssage.size();
			for (int i = 0; i < len; i++) {
				PersonMessage personMsg = inPersonMssage.get(i);
				if (personMsg.msg_type.equals("S")) {
					voiceList.add(personMsg);
				} else if (personMsg.msg_type.equals("P")) {
					picList.add(personMsg);
				}
			}
			if (voiceList.size() > 0) {
				DownloadVoiceThread voiceThread = new DownloadVoiceThread(
						voiceList);
				Thread tempThread = new Thread(voiceThread);
				tempThread.start();
			}
			if (picList.size() > 0) {
				DownloadPicThread picThread = new DownloadPicThread(picList);
				Thread tempThread = new Thread(picThread);
				tempThread.start();
			}
		}
	}

	private void getLocation() {
		// Without a fix, both coordinates become 0.0 rather than keeping the previous values.
		latlng = lbsHelper.getBDLocationLatLng();
		if (latlng != null) {
			LocalLat = latlng.latitude;
			LocalLon = latlng.longitude;
		} else {
			LocalLat = 0.0;
			LocalLon = 0.0;
		}
	}

	/**
	 * 获取列表中最大的消息ID
	 * 
	 * @param message_pool
	 * @return long
	 */
	private long getMsgMaxID(List<PersonMessage> message_pool) {
		// This updates the msgMaxID field as well as returning it, and the value never decreases.
		// isLocal placeholders are skipped because their IDs come from the local counter. Example:
		// msgMaxID 40, and a pool with server IDs 35 and 42 plus a local ID 43 gives 42.
		for (int i = 0; i < message_pool.size(); i++) {
			long msgid = message_pool.get(i).msg_id;
			if (!message_pool.get(i).isLocal && (msgMaxID < msgid)) {
				msgMaxID = msgid;
			}
		}
		return msgMaxID;
	}

	/**
	 * 获取列表中最小的消息ID
	 * 
	 * @param message_pool
	 * @return long
	 */
	private long getMsgMinID(List<PersonMessage> message_pool) {
		// The first element seeds the minimum, so the starting constant is returned only for an
		// empty pool. Example: IDs 50, 48, 52 give 48. Unlike the max, local placeholders are
		// counted.
		msgMinId = 100000000;
		for (int i = 0; i < message_pool.size(); i++) {
			long msgid = message_pool.get(i).msg_id;
			if (i == 0) {
				msgMinId = msgid;
			}
			if (msgMinId > msgid) {
				msgMinId = msgid;
			}
		}
		return msgMinId;
	}

	public void initNetData() {
	}

	public void setEventListener() {
		listView.setOnScrollListener(onListViewScrolled);
		listView.setCacheColorHint(Color.TRANSPARENT);

		// Only the header view is used, for history loading, so the footer stays hidden.
		listView.mFooterView.setVisibility(View.GONE);

		mButtonBack.setOnClickListener(mButtonBackClick);

		voicemenu.setOnVoiceRecordListner(voicelistner);
		voicemenu.setOnSceneClickListner(this);
		voicemenu.setVoiceMenu(60, false);

		mKeyboardIV.setOnClickListener(this);
		btn_chat_voice.setOnClickListener(this);
		btn_chat_send.setOnClickListener(this);
		btn_chat_add.setOnClickListener(this);
		messageInput.setOnClickListener(this);
		iv_picture.setOnClickListener(this);
		iv_camera.setOnClickListener(this);

	}

	/**
	 * Handler that receives stopPlayVoice flags. setHandler may replace it; otherwise the default
	 * handler simply gets the message.
	 */
	Handler startVoiceHandler = new Handler();

	public void setHandler(Handler handler) {
		startVoiceHandler = handler;
	}

	/**
	 * Wraps the flag in Message.what. onPause posts 1.
	 */
	public void stopPlayVoice(int flag) {
		Message msg = new Message();
		msg.what = flag;
		startVoiceHandler.sendMessage(msg);
	}

	@Override
	protected void onResume() {
		// Set before super.onResume so the flag is already true while the screen resumes.
		isChating = true;

		super.onResume();
	}

	@Override
	protected void onPause() {
		isChating = false;

		// Posts flag 1 when the screen leaves the front.
		stopPlayVoice(1);

		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with registerReceiver in onCreate, which registers even when mFromPerson is null.
		this.unregisterReceiver(receiver);
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The three checks are independent, so one intent can trigger a fetch and a photo send
			// together.
			if ("cft.updatemessage".equals(action)) {
				if ("message_person_chat".equals(intent
						.getStringExtra("message_update"))) {
					// A push for this chat reuses the normal network fetch, which raises msgMaxID
					// from the pool first.
					getNetNewData();
					L.d("hxh", "推送过来的信息  此时最大ID：   " + msgMaxID);
				}
				if ("album".equals(intent.getStringExtra("photo_flag"))) {
					// An "album" broadcast carries the picked image as a Uri string in "Uri".
					String uristring = intent.getStringExtra("Uri");
					Uri uri = Uri.parse(uristring);
					sendPhoto(uri);
				}
				if ("camera".equals(intent.getStringExtra("photo_flag"))) {
					// A "camera" broadcast relies on the localCameraPath set when the capture
					// started.
					sendMsg(PIC, localCameraPath);
				}
			}
		}
	};

	/**
	 * 滚动监听
	 */
	private AbsListView.OnScrollListener onListViewScrolled = new AbsListView.OnScrollListener() {

		public void onScrollStateChanged(AbsListView view, int scrollState) {

			// History is requested only when the list has stopped at its top. The smallest ID in
			// the pool is the boundary, and the reply goes to mOnDataBackGetHisMsg.
			if (isTop && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				msgMinId = getMsgMinID(message_pool);
				getLocation();
				L.d("xmx", "msgMinId：   " + msgMinId);
				presomMsg.getPersonHisMsg("getHisMsg", ChatActivity.this,
						mUser.mUserId, mFromPerson.FriendUserID, LocalLon + "",
						LocalLat + "", msgMinId, mOnDataBackGetHisMsg);
			}
			if (isBottom) {

			}
		}

		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

			if (firstVisibleItem == 0) {
				isTop = true;
			} else {
				isTop = false;
			}
			// The list is at the bottom when the last visible row is the last row. For example,
			// first 5 + visible 5 == total 10.
			if (firstVisibleItem + visibleItemCount == totalItemCount) {
				isBottom = true;
			} else {
				isBottom = false;
			}
		}
	};

	protected void refreshMessage(List<PersonMessage> messages) {
		// Does nothing before initView has created the adapter.
		if (adapter != null) {
			adapter.refreshList(messages);
		}
	}

	/**
	 * Built as if the partner sent it, with the partner as sender and the user as receiver.
	 * Because isLocal is false, the send callbacks never remove it and getMsgMaxID counts its
	 * counter-based ID.
	 */
	private PersonMessage initWelcomeMsg() {
		String time = DateUtil.date2Str(Calendar.getInstance(), MS_FORMART);
		PersonMessage message = new PersonMessage();
		message.msg_id = localMsgID++;
		message.to_user_id = mUserID;
		message.to_user_pic = mUserPic;
		message.to_user_sex = mUserSex;
		message.to_user_nick = mUser.mNickName;

		message.send_user_id = mFromPerson.FriendUserID;
		message.send_user_pic = mFromPerson.FriendPic;
		message.send_user_nick = mFromPerson.FriendNickName;
		message.send_user_sex = mFromPerson.FriendSex;
		message.msg_type = TEXT;
		message.content_url = "";
		message.msg_time_len = 0;
		message.content_text = "请问您需要什么服务？";
		message.send_time = time;
		message.coor_lng = LocalLon + "";
		message.coor_lat = LocalLat + "";
		message.isLocal = false;
		message.isread = 1;
		return message;
	}

	/**
	 * Builds a picture message from the bitmap stored on CftApplication, not from the content
	 * string, and sends it the same way sendMsg does. Unlike sendMsg, it marks the message read
	 * and catches every exception.
	 */
	public void sendPicMsg(String content) {
		try {
			String msgContent = "";
			int length = 0;
			String newpath=(content.hashCode()+"").replaceAll("-", "_");
			String s= PATH+newpath+".ajpg";
			msgContent = CommonUtils.getImageBase64(CftApplication.getInstance().getBitmap(), 70);
			String content_url = "";
			
			String time = DateUtil.date2Str(Calendar.getInstance(),
					MS_FORMART);
			PersonMessage message = new PersonMessage();
			message.msg_id = localMsgID++;
			message.send_user_id = mUserID;
			message.send_user_pic = mUserPic;
			message.send_user_sex = mUserSex;
			message.send_user_nick = mUser.mNickName;

			message.to_user_id = mFromPerson.FriendUserID;
			message.to_user_pic = mFromPerson.FriendPic;
			message.to_user_nick = mFromPerson.FriendNickName;
			message.to_user_sex = mFromPerson.FriendSex;
			message.msg_type = PIC;
			message.content_url = content_url;
			message.msg_time_len = length;
			message.content_text = msgContent;
			message.send_time = time;
			message.coor_lng = LocalLon + "";
			message.coor_lat = LocalLat + "";
			// Marked isLocal as a placeholder. mOnDataBackSendMsg removes it once the server
			// answers.
			message.isLocal = true;
			message.isread = 1;
			message_pool.add(message);
			refreshMessage(message_pool);
			presomMsg.sendPersonMsg("sendMsg", ChatActivity.this,
					message, msgMaxID,
					mOnDataBackSendMsg);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	
	}
	
	// 发送消息（文本、图片、语音）
	public void sendMsg(String msgType, String content) {
		try {
			String msgContent = "";
			int length = 0;
			String content_url = "";
			if (PIC.equals(msgType)) {
				// The picture file is sent Base64-encoded.
				msgContent = CommonUtils.getImageBase64(content);
				content_url = content;// 显示的时候用
			} else if (SOUND.equals(msgType)) {
				// An empty or null path leaves the body empty and the length 0.
				if (content != null && !"".equals(content)) {
					File voiceFile = new File(content);
					// The duration is measured from the AMR file, and GetImageStr encodes the same
					// file as the body.
					length = CommonUtils.getAmrDuration(voiceFile);
					msgContent = CommonUtils.GetImageStr(content);
				}
			} else {
				msgContent = content;
			}
			String time = DateUtil.date2Str(Calendar.getInstance(),
					MS_FORMART);
			PersonMessage message = new PersonMessage();
			message.msg_id = localMsgID++;
			message.send_user_id = mUserID;
			message.send_user_pic = mUserPic;
			message.send_user_sex = mUserSex;
			message.send_user_nick = mUser.mNickName;

			message.to_user_id = mFromPerson.FriendUserID;
			message.to_user_pic = mFromPerson.FriendPic;
			message.to_user_nick = mFromPerson.FriendNickName;
			message.to_user_sex = mFromPerson.FriendSex;
			message.msg_type = msgType;
			message.content_url = content_url;
			message.msg_time_len = length;
			message.content_text = msgContent;
			message.send_time = time;
			message.coor_lng = LocalLon + "";
			message.coor_lat = LocalLat + "";
			// Placeholder shown until the send callback reloads the stored copy.
			message.isLocal = true;
			message_pool.add(message);
			refreshMessage(message_pool);
			// msgMaxID goes along so the reply can include messages newer than what is shown. The
			// reply is handled in mOnDataBackSendMsg.
			presomMsg.sendPersonMsg("sendMsg", ChatActivity.this,
					message, msgMaxID,
					mOnDataBackSendMsg);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** 标签点击触摸播发结果监听 */
	@Override
	public void onTalktoScene1(String file) {
		Toast.makeText(this, " 点击了1" + file, 200).show();
		// Stores the scene number 1 in mMsgTag, then sends the clip as a voice message; scenes 2
		// to 7 below do the same with their own numbers.
		mMsgTag = "1";
		sendMsg(SOUND, file);
	}

	@Override
	public void onTalktoScene2(String file) {
		Toast.makeText(this, " 点击了1" + file, 200).show();
		mMsgTag = "2";
		sendMsg(SOUND, file);
	}

	@Override
	public void onTalktoScene3(String file) {
		mMsgTag = "3";
		sendMsg(SOUND, file);
	}

	@Override
	public void onTalktoScene4(String file) {
		mMsgTag = "4";
		sendMsg(SOUND, file);
	}

	@Override
	public void onTalktoScene5(String file) {
		mMsgTag = "5";
		sendMsg(SOUND, file);
	}

	@Override
	public void onTalktoScene6(String file) {
		mMsgTag = "6";
		sendMsg(SOUND, file);
	}

	@Override
	public void onTalktoScene7(String file) {
		mMsgTag = "7";
		sendMsg(SOUND, file);
	}

	/** 立即发送录音文件 */
	@Override
	public void onTalkImmediate(String file) {
		// Sends the clip without changing mMsgTag.
		sendMsg(SOUND, file);
	}

	// 录音状态监听
	private VoiceMenu.IVoiceRecord voicelistner = new VoiceMenu.IVoiceRecord() {

		@Override
		public void onTimerRun() {
			Log.d("frag", "onTimerRun");
			maxrecordtime -= 0.1;
			if (maxrecordtime < 0) {
				tv_time_dec.setText("0.0");
			} else if (maxrecordtime < 1) {
				tv_time_dec.setText("0" + decimalFormat.format(maxrecordtime));
			} else {
				tv_time_dec.setText(decimalFormat.format(maxrecordtime));
			}
		}

		@Override
		public void onRecordStart() {
			Log.d("frag", "onRecordStart");

			// Rotates 360 * 60 / 4 = 5400 degrees, which is 15 turns over 60000 ms, or one turn
			// every 4 seconds, at constant speed.
			animator = ObjectAnimator.ofFloat(white_dot_circle, "rotation",
					0.0f, 360.0f * NUM / 4);// 转360 * NUM / 4度
			animator.setInterpolator(new LinearInterpolator());// 设置匀速旋转
			animator.setDuration(RECORD_TIME);// 动画时长
			animator.start();// 开始动画

			// Resets the countdown so each recording starts from the full limit.
			maxrecordtime = NUM;
			tv_time_dec.setText("" + NUM);
			white_dot_circle.setVisibility(View.VISIBLE);
			rl_timer.setVisibility(View.VISIBLE);

		}

		@Override
		public void onRecordEnd() {
			Log.d("frag", "onRecordEnd");

			white_dot_circle.setVisibility(View.GONE);
			rl_timer.setVisibility(View.GONE);
		}

		@Override
		public void onAttachMaxTime() {
			Log.d("frag", "onAttachMaxTime");
			// Reaching the limit hides the same indicators as a normal end.
			white_dot_circle.setVisibility(View.GONE);
			rl_timer.setVisibility(View.GONE);
		}

		@Override
		public void onVoiceMenuOpened() {
			// Alpha 153 of 255, about 60%, dims the screen behind the open voice menu. Alpha 0
			// removes the dimming.
			rl_voice_layer.setBackgroundColor(Color.argb(153, 0, 0, 0));

		}

		@Override
		public void onVoiceMenuClosed() {
			rl_voice_layer.setBackgroundColor(Color.argb(0, 0, 0, 0));

		}

	};

	/****************************
	 * 返回事件监听
	 **********************************/
	private View.OnClickListener mButtonBackClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			// Returns RESULT_OK with an empty intent. The slide transition is set right after
			// finish.
			ChatActivity.this.setResult(RESULT_OK, intent);
			finish();
			overridePendingTransition(R.anim.push_right_in,
					R.anim.push_right_out);
		}
	};

	public View.OnClickListener mOnKeyboardClick = new View.OnClickListener() {
		public void onClick(View v) {
			// Same steps as the iv_keyboard case in onClick, except that mZhanwei is left
			// unchanged.
			mKeyboardIV.setVisibility(View.GONE);
			voicemenu.setVisibility(View.GONE);
			chat_bar_layout.setVisibility(View.VISIBLE);
			more_bar_layout.setVisibility(View.GONE);
		}
	};

	public TransportNetwork.OnBackDealUiListener mOnDataBackGetHisMsg = new TransportNetwork.OnBackDealUiListener() {
		@Override
		public void OnDealUi(CmdBack inCmdBack) {
			// MessageCode 0 means success. Other codes are ignored, so the header keeps its state.
			if (inCmdBack.mCmdBackMesg.MessageCode == 0) {
				L.d("hxh", "下拉加载数据 -------------数据下载完成");
				if (presomMsg.mPersonMsgList.size() > 0) {
					for (int i = 0; i < presomMsg.mPersonMsgList.size(); i++) {
						PersonMessage personMsg = presomMsg.mPersonMsgList
								.get(i);
						// Each history message is stored. A result of 0 from saveMessage marks
						// that message read.
						long id = msgManager.saveMessage(personMsg);
						if (id == 0) {
							presomMsg.mPersonMsgList.get(i).isread = 1;
						}
					}
					// The batch is inserted at index 0 in reply order, so the older messages
					// appear above the current ones.
					message_pool.addAll(0, presomMsg.mPersonMsgList);
					refreshMessage(message_pool);
				} else {
					L.d("hxh", "下拉加载数据 -------------已经没数据了");
					// An empty reply tells the header that no more history exists.
					listView.mHeaderView
							.setState(MsgListViewHeader.STATE_NO_MORE);

				}
			}
		}
	};

	public TransportNetwork.OnBackDealUiListener mOnDataBackGetMsg = new TransportNetwork.OnBackDealUiListener() {
		@Override
		public void OnDealUi(CmdBack inCmdBack) {
			if (inCmdBack.mCmdBackMesg.MessageCode == 0) {
				// Adds the partner to the stored chat list if missing, so a first conversation
				// gets an entry.
				boolean isChatPerson = pmanager
						.isChatPerson(mUserID + "", mFromPerson.FriendUserID + "");

				Log.d("xmx", "userid:" + mUserID);

				mFromPerson.userID = mUserID;
				Log.d("xmx", "userid:" + mFromPerson.userID + ",friendid:"
						+ mFromPerson.FriendUserID);
				if (!isChatPerson) {
					Log.d("xmx", "save friend:" + mFromPerson.FriendUserID);
					pmanager.savePerson(mFromPerson);
				}
				int len;
				if (presomMsg.mPersonMsgList.size() > 0) {

					len = presomMsg.mPersonMsgList.size();
					// maxMsg ends as the last element of the reply, which is taken as the newest
					// message for the partner's summary.
					PersonMessage maxMsg = presomMsg.mPersonMsgList.get(0);
					for (int i = 0; i < len; i++) {
						PersonMessage personMsg = presomMsg.mPersonMsgList
								.get(i);
						msgManager.saveMessage(personMsg);
						maxMsg = personMsg;
					}

					mFromPerson.TalkEndTime = maxMsg.send_time;
					// The summary shows the text, or the URL when the text is empty, as with
					// pictures and voice.
					if (maxMsg.content_text != null
							&& !"".equals(maxMsg.content_text)) {
						mFromPerson.EndTalkMsg = maxMsg.content_text;
					} else {
						mFromPerson.EndTalkMsg = maxMsg.content_url;
					}
					mFromPerson.EndMsgId = maxMsg.msg_id;
					pmanager.updateLastMessage(mFromPerson);
					// New messages reach the screen by reading storage, not from the reply list.
					getLocalNewData();

				} else {
					// With no new messages, a partner of type "B" and an empty screen, a welcome
					// message is shown. Once shown it fills the pool, so it is added at most once
					// per load.
					if (mFromPerson.FriendType != null && "B".equals(mFromPerson.FriendType)) {
						if (message_pool.size() == 0) {
							message_pool.add(initWelcomeMsg());
							refreshMessage(message_pool);
						}
					}
				}
			}
		}
	};

	public TransportNetwork.OnBackDealUiListener mOnDataBackSendMsg = new TransportNetwork.OnBackDealUiListener() {
		@Override
		public void OnDealUi(CmdBack inCmdBack) {

			if (inCmdBack.mCmdBackMesg.MessageCode == 0) {

				boolean isChatPerson = pmanager
						.isChatPerson(mUserID + "", mFromPerson.FriendUserID + "");
				Log.d("xmx", "isChatPerson:" + isChatPerson);
				if (!isChatPerson) {
					Log.d("xmx", "save firend:" + mFromPerson.FriendUserID);
					pmanager.savePerson(mFromPerson);
				}
				// Removes every placeholder. k-- re-checks the same index after a removal shifts
				// the list: in [A, L1, L2, B], removing L1 at 1 moves L2 to 1, which is then
				// checked again.
				for (int k = 0; k < message_pool.size(); k++) {
					if (message_pool.get(k).isLocal) {
						message_pool.remove(k);
						k--;
					}
				}
				refreshMessage(message_pool);
				int len;
				if (presomMsg.mPersonMsgList.size() > 0) {
					len = presomMsg.mPersonMsgList.size();
					PersonMessage maxMsg = presomMsg.mPersonMsgList.get(0);
					for (int i = 0; i < len; i++) {
						PersonMessage personMsg = presomMsg.mPersonMsgList
								.get(i);
						msgManager.saveMessage(personMsg);
						maxMsg = personMsg;
					}

					mFromPerson.TalkEndTime = maxMsg.send_time;
					if (maxMsg.content_text != null
							&& !"".equals(maxMsg.content_text)) {
						mFromPerson.EndTalkMsg = maxMsg.content_text;
					} else {
						mFromPerson.EndTalkMsg = maxMsg.content_url;
					}
					mFromPerson.EndMsgId = maxMsg.msg_id;
					pmanager.updateLastMessage(mFromPerson);
					// Reloads the newest page from storage, so the sent message returns as its
					// stored copy and file downloads start again.
					getLocalLastData();

				}
			} else {
				// On failure the placeholders are also removed, so the unsent message disappears
				// from the list.
				for (int k = 0; k < message_pool.size(); k++) {
					if (message_pool.get(k).isLocal) {
						message_pool.remove(k);
						k--;
					}
				}
				refreshMessage(message_pool);
			}
		}
	};

	/**
	 * Created with the no-argument constructor in onCreate, so it is bound to the main thread's
	 * looper. This lets the download threads trigger list refreshes safely on the UI thread.
	 */
	class MyHandler extends Handler {
		public MyHandler() {
		}

		public MyHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			L.d("hxh  ui", "部分数据下载完成，更新UI");
			// Redraws only when there is something to show.
			if (message_pool != null && message_pool.size() > 0)
				refreshMessage(message_pool);
		}
	}

	/**
	 * Runs on its own thread, started by getMsgAddFile. The message is posted after the try block,
	 * so the list refreshes even when a download throws part way.
	 */
	class DownloadVoiceThread implements Runnable {

		List<PersonMessage> voiceList;
		boolean isneedreflash = false;

		public DownloadVoiceThread(List<PersonMessage> mVoiceList) {
			this.voiceList = mVoiceList;
		}

		@Override
		public void run() {
			try {
				for (int i = 0; i < voiceList.size(); i++) {
					PersonMessage voiceMsg = voiceList.get(i);
					String voiceUrl = voiceMsg.content_url;
					String newpath=(voiceUrl.hashCode()+"").replaceAll("-", "_");
					String pathName = PATH + newpath+".amr";
					File voiceFile = new File(pathName);
					// File.length() is 0 for a missing file, so only voice files not yet stored
					// under PATH are downloaded.
					if (voiceFile.length() == 0) {
						boolean reflash = CommonUtils.downloadFile(voiceUrl,
								"S");
						if (reflash) {
							isneedreflash = true;
						}
					}
				}
				voiceList = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
			loadHandler.sendEmptyMessage(0);

		}
	}

	/**
	 * Unlike the voice thread, it calls downloadFile for every picture without first checking for
	 * a local copy.
	 */
	class DownloadPicThread implements Runnable {

		List<PersonMessage> picList;
		boolean isneedreflash = false;

		public DownloadPicThread(List<PersonMessage> mPicList) {
			this.picList = mPicList;
		}

		@Override
		public void run() {
			try {
				for (int i = 0; i < picList.size(); i++) {
					PersonMessage picMsg = picList.get(i);
					boolean reflash = CommonUtils.downloadFile(
							picMsg.content_url, "P");
					if (reflash) {
						isneedreflash = true;
					}
				}
				picList = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
			loadHandler.sendEmptyMessage(0);
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_camera:
			selectImageFromCamera();

			break;
		case R.id.tv_picture:
			selectImageFromLocal();
			break;
		// Switches to voice input: closes the keyboard, shows the voice menu and keyboard toggle,
		// and hides the text bar and the more panel.
		case R.id.btn_chat_voice:
			hideSoftInputView();
			mZhanwei.setVisibility(View.INVISIBLE);
			mKeyboardIV.setVisibility(View.VISIBLE);
			voicemenu.setVisibility(View.VISIBLE);
			chat_bar_layout.setVisibility(View.GONE);
			more_bar_layout.setVisibility(View.GONE);
			break;
		case R.id.edit_user_comment:
			more_bar_layout.setVisibility(View.GONE);
			break;
		// Opens the more panel with the camera and picture buttons above the text bar.
		case R.id.btn_chat_add:
			hideSoftInputView();
			mKeyboardIV.setVisibility(View.GONE);
			voicemenu.setVisibility(View.GONE);
			mZhanwei.setVisibility(View.INVISIBLE);
			chat_bar_layout.setVisibility(View.VISIBLE);
			more_bar_layout.setVisibility(View.VISIBLE);
			break;
		case R.id.btn_chat_send:
			// Empty input sends nothing. If sendMsg throws, the text is restored so it is not
			// lost.
			String message = messageInput.getText().toString();
			if (!"".equals(message)) {
				try {
					sendMsg(TEXT, message);
					messageInput.setText("");
				} catch (Exception e) {
					messageInput.setText(message);
				}
				hideSoftInputView();
			}

			break;
		// Returns to text input. The case has no break and falls into default, which only breaks.
		case R.id.iv_keyboard:
			mKeyboardIV.setVisibility(View.GONE);
			voicemenu.setVisibility(View.GONE);
			mZhanwei.setVisibility(View.GONE);
			chat_bar_layout.setVisibility(View.VISIBLE);
			more_bar_layout.setVisibility(View.GONE);
		default:
			break;
		}
	}

	public void selectImageFromLocal() {
		Intent intent;
		// Below KitKat it uses GET_CONTENT with an image type; from KitKat on, it uses ACTION_PICK
		// on the MediaStore images. Request code 2 matches the gallery case in onActivityResult.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
		} else {
			intent = new Intent(Intent.ACTION_PICK,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		}
		if (from == 0) {
			// Started through the parent, so the result goes to the parent's onActivityResult
			// instead of this one.
			getParent().startActivityForResult(intent, 2);
		} else {
			startActivityForResult(intent, 2);
		}
	}

	public void selectImageFromCamera() {
		Intent openCameraIntent = new Intent(
				MediaStore.ACTION_IMAGE_CAPTURE);
		File dir = new File(Environment.getExternalStorageDirectory()
				+ "/bmobimdemo/image/");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// The capture file is named from the current time in milliseconds. Its path is kept in
		// localCameraPath before the camera opens, because the result intent does not return it.
		File file = new File(dir, String.valueOf(System.currentTimeMillis())
				+ ".jpg");
		localCameraPath = file.getPath();
		Uri imageUri = Uri.fromFile(file);
		// EXTRA_OUTPUT makes the camera write the photo to this file. Request code 1 matches the
		// camera case in onActivityResult.
		openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		openCameraIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
		if (from == 0) {
			getParent().startActivityForResult(openCameraIntent, 1);
		} else {
			startActivityForResult(openCameraIntent, 1);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed picks are ignored.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 1:
				try {
					sendMsg(PIC, localCameraPath);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 2:
				if (data != null) {
					Uri selectedImage = data.getData();
					sendPhoto(selectedImage);

				}
				break;
			}
		}
	}

	private void sendPhoto(Uri selectedImage) {
		Cursor c;
		if (selectedImage != null) {
			L.d("hxh", selectedImage.toString());
			// Resolves the Uri to a file path through the MediaStore DATA column. A missing column
			// or an empty cursor gives null, which shows a toast and sends nothing.
			c = getContentResolver().query(selectedImage, null, null, null,
					null);
			int columnIndex = c.getColumnIndex(MediaStore.Images.Media.DATA);
			String localSelectPath = c.moveToFirst() && columnIndex >= 0 ? c.getString(columnIndex) : null;
			System.out.println(localSelectPath);
			c.close();
			if (localSelectPath == null || localSelectPath.equals("null")) {
				Toast.makeText(getApplicationContext(), "找不到您想要的图片", Toast.LENGTH_SHORT).show();
				return;
			}
			try {
				// Caches a scaled copy under PATH, named by the hash of the source path. Picking
				// the same file again reuses the cached copy instead of scaling it again.
				String newpath=(localSelectPath.hashCode()+"").replaceAll("-", "_");
				String imgFilePath = PATH+newpath+".ajpg";
				File f = new File(imgFilePath);

				if (!f.exists()) {
					// Scales the picture to SAVE_IMAGE_WIDTH by SAVE_IMAGE_HEIGHT, passing the
					// value 60.
					BitmapCommon.saveBitmapToFileForWH(localSelectPath,
							imgFilePath, BitmapCommon.SAVE_IMAGE_WIDTH,
							BitmapCommon.SAVE_IMAGE_HEIGHT, 60);
				} else {
					AppLog.d("cxd photo", "已存在");
				}
				// Sends the cached copy, not the original, so the Base64 body comes from the
				// smaller file.
				sendMsg(PIC, imgFilePath);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void hideSoftInputView() {
		InputMethodManager manager = ((InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE));
		// Acts only when the window's soft-input mode is not STATE_HIDDEN and some view has focus,
		// since the focused view's window token is needed.
		if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
			if (getCurrentFocus() != null)
				manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		} 
	}
	
	public void showSoftInputView() {
		// Shows the keyboard for messageInput only when the mode is hidden or unspecified and a
		// view has focus.
		if (getWindow().getAttributes().softInputMode == WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN || getWindow().getAttributes().softInputMode == WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED) {
			if (getCurrentFocus() != null)
				((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(messageInput, 0);
		} 
	}
}
