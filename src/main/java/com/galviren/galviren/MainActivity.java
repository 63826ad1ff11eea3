/*
 * Runs the main screen: a sliding side menu plus three tab fragments switched by hiding and
 * showing, and it drives the app's background work through Handler-posted runnables started in
 * onCreate. Repeating runnables watch whether the app is in front and report that status, send
 * coordinates, wait for a push token and a location fix before registering the device, and tick
 * the chat handler every three minutes. Broadcasts carrying push notices start async tasks that
 * fetch square or private messages. Their callbacks filter and store the messages, update the
 * unread badge, forward them to the chat handler and raise notifications. Fragments install their
 * own chat, radio and location handlers through the setters, and until then messages go to plain
 * default Handlers.
 */
package com.galviren.galviren;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.LocalActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.model.LatLng;
import com.engine.data.BUBase;
import com.engine.data.BUDevice;
import com.engine.data.BUUser;
import com.engine.data.HJLobbyMsg;
import com.engine.data.HJPersonMsg;
import com.engine.data.HJUserStatus;
import com.engine.pub.DatasConfig;
import com.engine.pub.PUMemInfo;
import com.engine.pub.SDFiletools;
import com.engine.trans.CmdBack;
import com.engine.trans.TransportNetwork;
import com.galviren.galviren.activity.chat.ChatActivity;
import com.galviren.galviren.activity.chat.ChatListActivity;
import com.galviren.galviren.activity.menu.MicroShopActivity;
import com.galviren.galviren.activity.menu.PhotoAlbumActivity;
import com.galviren.galviren.activity.menu.SettingActivity;
import com.galviren.galviren.activity.menu.SubscribeActivity;
import com.galviren.galviren.activity.server.BDLBSHelper;
import com.galviren.galviren.activity.server.PushIntentService;
import com.galviren.galviren.activity.server.UpdateService;
import com.galviren.galviren.activity.user.SplashActivity;
import com.galviren.galviren.fragment.MenuFragment;
import com.galviren.galviren.fragment.RadioFragment;
import com.galviren.galviren.fragment.ShoppingFragment;
import com.galviren.galviren.fragment.SquareFragment;
import com.galviren.interfaces.MenuControlInterface;
import com.galviren.manager.MessageManager;
import com.galviren.manager.PersonManager;
import com.galviren.model.LobbyMessage;
import com.galviren.model.Person;
import com.galviren.model.PersonMessage;
import com.galviren.pub.BaseFun;
import com.galviren.pub.ScreenManager;
import com.galviren.pub.pubContans;
import com.galviren.slidingmenu.BaseSlidingFragmentActivity;
import com.galviren.slidingmenu.SlidingMenu;
import com.galviren.utils.AppLog;
import com.galviren.utils.CommonUtils;
import com.galviren.utils.L;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalBitmap;

@SuppressLint("NewApi")
public class MainActivity extends BaseSlidingFragmentActivity implements
		View.OnClickListener, MenuControlInterface {
	/**
	 * Public static index that is set to 0 whenever the micro shop or photo album screen is
	 * opened.
	 */
	public static int viewindex = -1;
	/**
	 * Static copy of the logged-in user, taken in onCreate; the callbacks, tasks and version check
	 * all read it, so they assume onCreate has run on the logged-in path.
	 */
	public static BUUser mUser = null;
	private List<LobbyMessage> message_pool;
	private HJUserStatus mUserStatus;
	/**
	 * 3,600,000 ms, one hour: a sender found in DatasConfig.shieldMap with an entry younger than
	 * this has its square messages dropped.
	 */
	private static long shieldTime = 3600000;// 一个小时一个单位
	/**
	 * 180,000 ms, so getMsgRunnable fires every three minutes.
	 */
	private static long autoGetmsgTime = 180000;// 3分钟自动获取信息
	private MenuFragment mFrag;
	private LocalActivityManager mManger;
	private LinearLayout vContent;
	public SlidingMenu mSlidingMenu;
	/**
	 * 定位相关
	 */
	private BDLBSHelper mBDhelper;
	private String longitude = null;// 定位经度
	private String latitude = null;// 定位纬度
	public String mClientType = "A";// 供APP端的客户端类型
	public String mDeviceID;// 设备唯一标识 Android(TOKEN)
	public String mDeviceVersion;// 设备型号
	public String mAppVersion;// app版本号
	private BUDevice mDevice;
	public String mToken;
	private PersonManager mPersonDB;

	private TextView squareTV, shoppingTV, raidoTV;

	// Fragment
	private RadioFragment radioFragment;
	private SquareFragment squareFragment;
	private ShoppingFragment shopFragment;

	private RelativeLayout leftLayout;
	private RelativeLayout centerLayout;
	private RelativeLayout rightLayout;
	/**
	 * Index of the visible tab: 0 square, 1 shopping, 2 radio. It starts at 0 because
	 * initChildFragment leaves only the square fragment shown.
	 */
	private int FragIndex = 0;
	private long exitTime = 0;
	/**
	 * Set to 1 once the background status "0" has been sent and reset to 0 on each return to the
	 * foreground, so "0" goes out at most once per background stay.
	 */
	int flag = 0;// 标记后台状态是否已经发送过
	/**
	 * True while the app is judged to be in the background; the message callbacks read it to
	 * decide whether to raise a notification.
	 */
	private boolean isBackGround = false;// 是不是在后台

	Handler IsBackGroundHandler = new Handler();
	/**
	 * Background monitor, run every 2 seconds. Status 0 means another package's task is on top and
	 * 2 means this app is. The shared DatasConfig.APPStatus, which other code also writes, decides
	 * which transition block runs.
	 */
	Runnable isbackRun = new Runnable() {
		public void run() {
			int status;
			if (isApplicationBroughtToBackground(getApplicationContext())) {
				status = 0;
			} else {
				status = 2;
			}
			// Shared state 2 with the app in front: reset the shared state to 0 and report status
			// "2".
			if (DatasConfig.APPStatus == 2 && status == 2) {
				// App 进入前台
				DatasConfig.APPStatus = 0;
				flag = 0;
				isBackGround = false;
				L.d("HXH  app", " 我现在AAAAAAAAAAAAAAAAAAAA私人聊天");
				mUserStatus.sendUserStatus("sendStatus", MainActivity.this,
						"2", mSendStatus);
			}
			// Shared state 1 with the app in front: report status "1" and also send code 4 to the
			// chat handler.
			if (DatasConfig.APPStatus == 1 && status == 2) {
				DatasConfig.APPStatus = 0;
				flag = 0;
				isBackGround = false;
				L.d("HXH  app", " 我现在  BBBBBBBBBBBBBBBBBBBB 广场");
				mUserStatus.sendUserStatus("sendStatus", MainActivity.this,
						"1", mSendStatus);
				sendmessage(4);
			}
			// && binds tighter than ||, so this reads as (state 2 or state 0) while in the
			// background. The state becomes 3, and status "0" is sent only if flag is still 0.
			if (DatasConfig.APPStatus == 2 && status == 0
					|| DatasConfig.APPStatus == 0 && status == 0) {
				DatasConfig.APPStatus = 3;
				if (flag == 0) {
					isBackGround = true;
					L.d("HXH  app", " 我现在在CCCCCCCCCCCCCCCCCCCCCCCCCC后台");
					mUserStatus.sendUserStatus("sendStatus", MainActivity.this,
							"0", mSendStatus);
				}
				flag = 1;
			}
			// Re-applied on every tick: the wake lock is held while this app is in front and
			// released while it is in the background.
			if (status == 0) {
				sManager.releaseWakeLock();
			} else {
				sManager.acquireWakeLock();
			}
			// The runnable reposts itself, so the 2-second chain runs until onDestroy removes the
			// callback.
			IsBackGroundHandler.postDelayed(isbackRun, 2000);
		};
	};
	// 屏幕锁定
	private ScreenManager sManager;

	/**
	 * Callback for the status reports; it has an empty body, so the server's reply is ignored.
	 */
	public TransportNetwork.OnBackDealUiListener mSendStatus = new TransportNetwork.OnBackDealUiListener() {

		@Override
		public void OnDealUi(CmdBack inCmdBack) {
		}

	};
	/**
	 * what 1 refreshes the unread badge; fragments reach this handler through getSquareHandler.
	 */
	Handler squareHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:

				setNoread();
				break;

			default:
				break;
			}
		}

	};
	private ImageView menu;
	private ImageView chat;
	private ImageView noread;
	/**
	 * Only three of the registered actions are acted on here; "cft.myview", "cft.newmessage" and
	 * "cft.noticemessage" are received and ignored.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@SuppressLint("NewApi")
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("galviren.finish".equals(action)) {
				Log.e("cxd", "main activity 退出登录");
				finish();
			}
			if ("galviren.squaremessage".equals(action)) {

				// The ticker, title and text are stored in fields before the task starts, because
				// the fetch callback reads them later to build the notification.
				if ("message_square".equals(intent
						.getStringExtra("message_notice"))) {
					mtiker = intent.getStringExtra("ticker");
					mtitle = intent.getStringExtra("title");
					mtext = intent.getStringExtra("text");
					new DownloadSquareTask().executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
				}
				if ("message_person".equals(intent
						.getStringExtra("message_notice"))) {
					mtiker = intent.getStringExtra("ticker");
					mtitle = intent.getStringExtra("title");
					mtext = intent.getStringExtra("text");
					// Missing ids become "", which makes DownloadPersonTask skip the friend lookup
					// rather than parse null.
					send_user_id = intent.getStringExtra("send_user_id") == null ? ""
							: intent.getStringExtra("send_user_id");
					to_user_id = intent.getStringExtra("to_user_id") == null ? ""
							: intent.getStringExtra("to_user_id");
					new DownloadPersonTask().executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
				}
			}
			// setNotification wraps a "cft.updatemessage" intent in a broadcast PendingIntent, so
			// tapping a notification arrives here and brings the app's task to the front. The
			// "message_person_chat" refresh broadcast also lands here but matches neither branch.
			if ("cft.updatemessage".equals(action)) {

				if ("bg_message_person_chat".equals(intent
						.getStringExtra("message_update"))) {
					startMainactivitytoforeground(MainActivity.this,
							ChatListActivity.class);
				}
				if ("message_square_chat".equals(intent
						.getStringExtra("message_update"))) {
					startMainactivitytoforeground(MainActivity.this,
							MainActivity.class);
				}
			}
		}
	};
	private String mtiker;
	private String mtitle;
	private String mtext;
	private String send_user_id;
	private String to_user_id;
	private float downX;
	private float lastX;

	private int notifyid = 0;
	/**
	 * 易推定义相关
	 */
	public TransportNetwork.OnBackDealUiListener mOnDataBackGetMsg = new TransportNetwork.OnBackDealUiListener() {
		@Override
		public void OnDealUi(CmdBack inCmdBack) {
			if (inCmdBack.mCmdBackMesg.MessageCode == 0) {

				// Takes the list held by lobbyMsg itself, so the removals below change that shared
				// list.
				message_pool = lobbyMsg.mLobbyMsgList;
				for (int i = 0; i < message_pool.size(); i++) {
					if (DatasConfig.shieldMap.size() > 0
							&& DatasConfig.shieldMap
									.containsKey(message_pool.get(i).send_user_id)) {
						long starttime = DatasConfig.shieldMap
								.get(message_pool.get(i).send_user_id);
						long nowtime = System.currentTimeMillis();
						if (nowtime - starttime < shieldTime) {

							// Stepping i back after a removal makes the next pass check the
							// element that shifted into this slot. Example: with [A, B] and A
							// shielded, A is removed, i goes to -1 and then 0, and B is checked.
							message_pool.remove(i);
							i--;
						} else {
							// An expired shield entry is removed, so later messages from that
							// sender pass without another time check.
							DatasConfig.shieldMap.remove(message_pool.get(i).send_user_id);
						}
					}
				}
				if (message_pool.size() > 0) {
					// This intent is never broadcast here; it only becomes the notification's tap
					// action, which the receiver maps to bringing this activity forward.
					Intent mintent = new Intent("cft.updatemessage");
					mintent.putExtra("message_update", "message_square_chat");
					sendmessage(1);
					// A notification is raised only while in the background and only for users
					// whose type is set and is not "B".
					if (isBackGround == true && mUser.mUserType != null
							&& !"B".equals(mUser.mUserType)) {
						setNotification(mtiker, mtitle, mtext, mintent);
					}
				}
			}

		}
	};
	private HJLobbyMsg lobbyMsg;
	private HJPersonMsg presomMsg;
	/* 个人消息定义 */
	private List<PersonMessage> pmessage_pool;
	private PersonManager pManager;
	private List<PersonMessage> voiceList;
	private List<PersonMessage> picList;
	private List<PersonMessage> textList;
	private int msgCount;
	private int msgMaxID;
	/**
	 * Callback for the private-message fetch. It saves each message, records the sender as a chat
	 * contact and marks the conversation unread, then refreshes the badge, forwards the batch and
	 * possibly notifies.
	 */
	public TransportNetwork.OnBackDealUiListener mOnDataBackGetPersonMsg = new TransportNetwork.OnBackDealUiListener() {

		@Override
		public void OnDealUi(CmdBack inCmdBack) {
			if (inCmdBack.mCmdBackMesg.MessageCode == 0) {
				pmessage_pool = presomMsg.mPersonMsgList;
				if (pmessage_pool.size() > 0) {
					// The three type lists are emptied for each batch, then refilled by msg_type:
					// "S" goes to voice, "P" to picture, anything else to text.
					picList.clear();
					voiceList.clear();
					textList.clear();
					MessageManager vmsgManager = MessageManager
							.getInstance(MainActivity.this);
					for (int i = 0; i < pmessage_pool.size(); i++) {
						PersonMessage personMsg = pmessage_pool.get(i);
						// Every message is stored through MessageManager before it is classified.
						vmsgManager.saveMessage(personMsg);

						if (personMsg.msg_type.equals("S")) {
							voiceList.add(personMsg);
						} else if (personMsg.msg_type.equals("P")) {
							picList.add(personMsg);
						} else {
							textList.add(personMsg);
						}
						if (personMsg.to_user_id == mUser.mUserId) {

							Person chatperson = new Person();
							chatperson.userID = mUser.mUserId;
							chatperson.FriendUserID = personMsg.send_user_id;
							chatperson.FriendPic = personMsg.send_user_pic;
							chatperson.FriendNickName = personMsg.send_user_nick;
							chatperson.FriendSex = personMsg.send_user_sex;
							chatperson.FriendType = "C";
							mPersonDB.savePerson(chatperson);

						}
						// Marks each sender/receiver pair as having unread mail; setNoread below
						// then reads the total count from the same store.
						mPersonDB.setPersonHaveNoRead(
								personMsg.send_user_id + "", personMsg.to_user_id + "");
					}
					Intent mintent = new Intent("cft.updatemessage");
					mintent.putExtra("message_update", "message_person_chat");
					// Tells open chat screens to reload; the notification intent reuses this
					// object with its extra changed afterwards.
					sendBroadcast(mintent);
					setNoread();

					sendmessage(pmessage_pool);
					// No notification while in front and already chatting with the sender id that
					// PushIntentService recorded; the empty branch is that case.
					if (isBackGround == false
							&& ChatActivity.isChating
							&& (ChatActivity.current_s_id + "")
									.equals(PushIntentService.s_user_id)) {
						// 正在和发送者私聊，不弹出通知
					} else {
						if (mUser.mUserType != null
								&& !"B".equals(mUser.mUserType)) {
							// 推送通知
							PushIntentService.s_user_id = null;
							PushIntentService.t_user_id = null;
							// Switching the extra makes a tap on this notification open
							// ChatListActivity through the receiver instead of the main screen.
							mintent.putExtra("message_update",
									"bg_message_person_chat");
							setNotification(mtiker, mtitle, mtext, mintent);
						}
					}
				}
			}
		}
	};
	private float dragX;
	private float upDragX;
	private float moveX;
	private float delt;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 获得滑动菜单
		initSlidingMenu();
		setContentView(R.layout.main_center_layout);
		sManager = ScreenManager.getInstance(this);
		mDevice = new BUDevice();
		mUser = BUUser.getUser();
		// 如果未登录，转到登录注册界面
		if (BUUser.getUser().mUserId == 0) {
			Intent resultIntent = new Intent(this, SplashActivity.class);
			startActivity(resultIntent);
			finish();
		} else {
			mUserStatus = HJUserStatus.getUserStatus();
			// 定位启动
			mBDhelper = BDLBSHelper.getinstance(this);
			vContent = (LinearLayout) this.findViewById(R.id.content);
			vContent.setBackgroundColor(Color.rgb(243, 243, 243));
			// A LocalActivityManager is created and put into the created state; onResume and
			// onPause forward their lifecycle calls to it.
			mManger = new LocalActivityManager(this, true);
			mManger.dispatchCreate(null);
			mManger.removeAllActivities();
			mPersonDB = PersonManager.getInstance(this);
			pManager = PersonManager.getInstance(this);
			voiceList = new ArrayList<PersonMessage>();
			picList = new ArrayList<PersonMessage>();
			textList = new ArrayList<PersonMessage>();
			// The bitmap cache is built before initView so the fragments can call
			// getBitmapManager.
			initBitmapManager();
			initView(savedInstanceState);
			// These message singletons must exist before any broadcast can start a download task,
			// which is why they are set before the receiver is registered.
			lobbyMsg = HJLobbyMsg.getHJLobbyMsg();
			presomMsg = HJPersonMsg.getHJPersonMsg();
			// 推送启动
			mPushAgent = PushAgent.getInstance(this);
			// 更新用户启动信息 以便于自动更新打开应用的统计
			mPushAgent.onAppStart();
			// enable passes mRegisterCallback, which later delivers the registration id and
			// triggers the device report.
			mPushAgent.enable(mRegisterCallback);
			mPushAgent.setPushIntentServiceClass(PushIntentService.class);
			mPushAgent.getMessageHandler();
			mPushAgent.setDebugMode(false);
			SharedPreferences settings = getSharedPreferences(
					pubContans.PREF_NAME, Context.MODE_PRIVATE);
			// Token cached by saveToken on an earlier run; "" when there is none.
			deviceToken = settings.getString("TOKEN", "");
			latLng = mBDhelper.getBDLocationLatLng();
			// Without a cached token or location, tokenThread polls every 5 seconds. Otherwise the
			// device is reported at once, unless a coordinate is exactly 0, which is treated as no
			// fix and also falls back to polling.
			if (TextUtils.isEmpty(deviceToken) || latLng == null
					|| "".equals(latLng)) {
				tokenHandler.post(tokenThread);
			} else {
				if (!(latLng.longitude == 0 || latLng.latitude == 0)) {
					getToken();
				} else {
					tokenHandler.post(tokenThread);
				}
			}

			// 版本检查
			checkVer();
			// 定位
			LBShandler.postDelayed(lbsrunnable, TIME);
			LoginLBShandler.postDelayed(loginlbsrunnable, LOGTIME);
			IsBackGroundHandler.postDelayed(isbackRun, 2000);
			// 每隔3分钟自动获取一次消息
			AutoGetMsgHandler.postDelayed(getMsgRunnable, autoGetmsgTime);

			// 注册广播接收器
			IntentFilter filter = new IntentFilter();
			filter.addAction("cft.myview");
			filter.addAction("cft.newmessage");
			filter.addAction("cft.noticemessage");
			filter.addAction("galviren.squaremessage");
			filter.addAction("cft.updatemessage");
			filter.addAction("galviren.finish");
			// Registered only on the logged-in path, which is why onDestroy guards the unregister.
			registerReceiver(receiver, filter);
			message_pool = new ArrayList<LobbyMessage>();

		}
	}

	/**
	 * Memory cache at a 0.125 share and disk cache at 1024*1024*50 = 52,428,800 bytes, stored
	 * under the same folder the voice downloads use.
	 */
	private void initBitmapManager() {

		String diskCachePath = "/sdcard/MyVoiceForder/Record";
		bitmapManager = FinalBitmap.create(this, diskCachePath, 0.125f,
				1024 * 1024 * 50, 10);
	}

	/**
	 * Lazily rebuilds the cache if it was never created.
	 */
	public FinalBitmap getBitmapManager() {
		if (bitmapManager == null) {
			initBitmapManager();
		}
		return bitmapManager;
	}

	private FinalBitmap bitmapManager;

	/**
	 * True only when the top activity of the most recent task belongs to another package. An empty
	 * task list counts as in front and returns false.
	 */
	public static boolean isApplicationBroughtToBackground(final Context context) {
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		if (!tasks.isEmpty()) {
			ComponentName topActivity = tasks.get(0).topActivity;
			if (!topActivity.getPackageName().equals(context.getPackageName())) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Forwards resume to the hosted local activities, then refreshes the badge, since messages
		// may have been read elsewhere.
		mManger.dispatchResume();
		setNoread();
	}

	public Handler getSquareHandler() {
		return squareHandler;
	}

	/**
	 * Shows the badge when the store reports at least one unread message for this user across all
	 * conversations. It needs noread from initView, so it is only reached on the logged-in path.
	 */
	private void setNoread() {
		msgCount = mPersonDB.getAllNewMsgCount(mUser.mUserId + "");
		if (msgCount > 0) {
			noread.setVisibility(View.VISIBLE);
		} else {
			noread.setVisibility(View.GONE);
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		mManger.dispatchPause(isFinishing());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			unregisterReceiver(receiver);
		} catch (Exception e) {

		}
		mFrag = null;
		mManger = null;
		vContent = null;
		mSlidingMenu = null;
		// Callbacks are removed before the handlers are dropped so the self-reposting runnables
		// stop.
		LBShandler.removeCallbacks(lbsrunnable);
		LBShandler = null;
		LoginLBShandler.removeCallbacks(loginlbsrunnable);
		LoginLBShandler = null;
		IsBackGroundHandler.removeCallbacks(isbackRun);
		IsBackGroundHandler = null;
		AutoGetMsgHandler.removeCallbacks(getMsgRunnable);
		tokenHandler.removeCallbacks(tokenThread);
		BUBase.removeObserver(this);
		radioFragment = null;
		squareFragment = null;
		shopFragment = null;
		pManager = null;
		voiceList = null;
		picList = null;
		textList = null;
	}

	@SuppressLint("NewApi")
	private void startMainactivitytoforeground(Context context, Class<?> cls) {

		ActivityManager mAm = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> taskList = mAm.getRunningTasks(100);
		for (ActivityManager.RunningTaskInfo rti : taskList) {
			if (!rti.topActivity.getPackageName().equals(context.getPackageName())) {
				continue;
			} else {
				mAm.moveTaskToFront(rti.id, 0);
				AppLog.d("cxd ", context.getPackageName() + " 找到了应用task "
						+ rti.topActivity.getClassName());

				Intent resultIntent = new Intent(context, cls);
				resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);
				context.startActivity(resultIntent);
				return;

			}

		}
		Intent resultIntent = new Intent(context, SplashActivity.class);
		resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		context.startActivity(resultIntent);
	}

	private void initSlidingMenu() {
		// 获取屏幕分辨率信息
		DisplayMetrics dm = new DisplayMetrics();
		// Screen width drives the menu sizes. Example: 1080 px gives a 27 px shadow and leaves 270
		// px of the main page visible when the menu is open.
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int mScreenWidth = dm.widthPixels;
		// 设置左菜单
		setBehindContentView(R.layout.main_left_layout);
		// The cached MenuFragment is cleared first so that a recreated activity gets a fresh
		// instance and not one bound to the old activity.
		com.galviren.galviren.fragment.MenuFragment.clearinstance();
		mFrag = com.galviren.galviren.fragment.MenuFragment.getinstance();
		FragmentTransaction mFragementTransaction = getSupportFragmentManager()
				.beginTransaction();
		mFragementTransaction.replace(R.id.main_left_fragment, mFrag);
		mFragementTransaction.commit();
		// 获得滑动菜单
		mSlidingMenu = getSlidingMenu();
		// 设置右菜单
		mSlidingMenu.setSecondaryMenu(R.layout.main_right_layout);
		// 显示模式：左右和左和右
		mSlidingMenu.setMode(SlidingMenu.LEFT);
		// 阴影宽度
		mSlidingMenu.setShadowWidth(mScreenWidth / 40);
		// SlidingMenu划出时主页面显示的剩余宽度
		mSlidingMenu.setBehindOffset(mScreenWidth / 4);
		// 渐变程度
		mSlidingMenu.setFadeDegree(0.35f);
		// 触摸屏幕的模式
		mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		// 阴影图片
		mSlidingMenu.setShadowDrawable(R.drawable.slidingmenu_shadow);
		// The right shadow belongs to the secondary menu set above.
		mSlidingMenu.setSecondaryShadowDrawable(R.drawable.right_shadow);
		mSlidingMenu.setFadeEnabled(true);
		// 滑动时界面的缩放比例
		mSlidingMenu.setBehindScrollScale(0.333f);
		// 滑出事件监听器
		mSlidingMenu.setOnOpenedListener(new SlidingMenu.OnOpenedListener() {

			@Override
			public void onOpened() {
			}
		});
		mSlidingMenu.setOnClosedListener(new SlidingMenu.OnClosedListener() {

			@Override
			public void onClosed() {
			}
		});

	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			lastX = ev.getX();
			dragX = 0;
			if (squareFragment != null) {
				// Every touch-down is handed to the square fragment before normal dispatch.
				squareFragment.cleanChatList(ev);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (squareFragment != null) {
				if (squareFragment.fl_content != null) {
					// The empty branch means dragging is handled only while fl_content is visible;
					// otherwise the event goes through normal dispatch.
					if (squareFragment.fl_content.isShown()) {
					} else {
						return super.dispatchTouchEvent(ev);
					}

				} else {
					return super.dispatchTouchEvent(ev);
				}
			} else {
				return super.dispatchTouchEvent(ev);
			}

			moveX = ev.getX();
			delt = moveX - lastX;
			lastX = moveX;
			// dragX sums the signed deltas since touch-down, so moving back to the left reduces it
			// again.
			dragX += delt;
			if (dragX > 10) {
				squareFragment.second_layout.setLeft((int) (squareFragment.second_layout.getLeft() + delt));
				return true;
			} else {
				return super.dispatchTouchEvent(ev);
			}
		case MotionEvent.ACTION_UP:
			if (squareFragment != null) {
				if (squareFragment.fl_content != null) {
					if (squareFragment.fl_content.isShown()) {
					} else {
						return super.dispatchTouchEvent(ev);
					}
				} else {
					return super.dispatchTouchEvent(ev);
				}
			} else {
				return super.dispatchTouchEvent(ev);
			}
			// A release past 150 px keeps second_layout where the drag left it and swaps the
			// visible panels instead.
			if (dragX > 150) {
				squareFragment.ll_squarechat.setVisibility(View.VISIBLE);
				squareFragment.ll_second_left.setVisibility(View.VISIBLE);
				squareFragment.fl_content.setVisibility(View.GONE);
				return true;
			} else {
				upDragX = ev.getX() - downX;
				squareFragment.second_layout.setLeft(0);
				return super.dispatchTouchEvent(ev);
			}
		default:
			break;
		}
		return super.dispatchTouchEvent(ev);

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Binds the header buttons and tabs to onClick. The three fragments are created only if they
	 * are still null, and then attached in one transaction.
	 */
	private void initView(Bundle savedInstanceState) {
		// 左侧菜单
		menu = (ImageView) this.findViewById(R.id.button_name);
		menu.setOnClickListener(this);
		// 聊天
		chat = (ImageView) this.findViewById(R.id.button_search);
		chat.setOnClickListener(this);
		// 私聊消息未读标记
		noread = (ImageView) findViewById(R.id.noread);

		// 头部切换页卡
		leftLayout = (RelativeLayout) findViewById(R.id.layout_left);
		leftLayout.setOnClickListener(this);
		centerLayout = (RelativeLayout) findViewById(R.id.layout_center);
		centerLayout.setOnClickListener(this);
		rightLayout = (RelativeLayout) findViewById(R.id.layout_right);
		rightLayout.setOnClickListener(this);
		// 切换页卡文本框
		squareTV = (TextView) findViewById(R.id.tv_square);
		shoppingTV = (TextView) findViewById(R.id.tv_shopping);
		raidoTV = (TextView) findViewById(R.id.tv_radio);
		// 初始化fragment
		if (shopFragment == null) {
			shopFragment = new ShoppingFragment();
		}
		if (squareFragment == null) {

			squareFragment = new SquareFragment();
		}
		if (radioFragment == null) {
			radioFragment = new RadioFragment();
		}

		initChildFragment();

	}

	@Override
	public void onClick(View v) {
		PUMemInfo.logMemInfo(this);
		switch (v.getId()) {
		case R.id.button_name:

			mSlidingMenu.showMenu(true);
			break;
		// 广场页卡
		case R.id.layout_left:

			if (FragIndex != 0) {
				openSquareFramgent();
				FragIndex = 0;
				leftLayout.setBackground(getResources().getDrawable(
						R.drawable.left_sel));
				centerLayout.setBackground(getResources().getDrawable(
						R.drawable.center_nomal));
				rightLayout.setBackground(getResources().getDrawable(
						R.drawable.right_nomal));
				squareTV.setTextColor(getResources().getColor(R.color.white));
				shoppingTV.setTextColor(getResources().getColor(R.color.black));
				raidoTV.setTextColor(getResources().getColor(R.color.black));
				// Square sends code 4 to the chat handler; the other two tabs send code 3, and
				// radio also sends 1 to the radio handler.
				sendmessage(4);
			}
			break;
		// 优信页卡
		case R.id.layout_center:
			if (FragIndex != 1) {
				openShoppingFramgent();
				FragIndex = 1;
				leftLayout.setBackground(getResources().getDrawable(
						R.drawable.left_nomal));
				centerLayout.setBackground(getResources().getDrawable(
						R.drawable.center_sel));
				rightLayout.setBackground(getResources().getDrawable(
						R.drawable.right_nomal));
				squareTV.setTextColor(getResources().getColor(R.color.black));
				shoppingTV.setTextColor(getResources().getColor(R.color.white));
				raidoTV.setTextColor(getResources().getColor(R.color.black));
				sendmessage(3);
			}
			break;
		// 电台页卡
		case R.id.layout_right:
			if (FragIndex != 2) {

				openRadioFramgent();
				FragIndex = 2;
				leftLayout.setBackground(getResources().getDrawable(
						R.drawable.left_nomal));
				centerLayout.setBackground(getResources().getDrawable(
						R.drawable.center_nomal));
				rightLayout.setBackground(getResources().getDrawable(
						R.drawable.right_sel));
				squareTV.setTextColor(getResources().getColor(R.color.black));
				shoppingTV.setTextColor(getResources().getColor(R.color.black));
				raidoTV.setTextColor(getResources().getColor(R.color.white));

				sendmessage(3);
				sendRadioMessage(1);
			}
			break;
		// 聊天跳转
		case R.id.button_search:
			Intent intent = new Intent(this, ChatListActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);

			break;

		}

	}

	/**
	 * Always uses notification id 0, so each new notice replaces the previous one. The tap action
	 * is a broadcast PendingIntent with request code 0 and FLAG_UPDATE_CURRENT, so the extras of
	 * the latest intent replace those of any earlier pending one.
	 */
	public void setNotification(CharSequence mtickerText,
			CharSequence mcontentTitle, CharSequence mcontentText,
			Intent intent) {
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
		int icon = R.drawable.icon;
		CharSequence tickerText = mtickerText;
		long when = System.currentTimeMillis();
		Notification notification = new Notification(icon, tickerText, when);
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		notification.defaults = Notification.DEFAULT_SOUND;
		Context context = getApplicationContext();
		CharSequence contentTitle = mcontentTitle;
		CharSequence contentText = mcontentText;

		Intent notificationIntent = intent;
		notificationIntent
				.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		PendingIntent contentIntent = PendingIntent.getBroadcast(this, 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(context, contentTitle, contentText,
				contentIntent);
		// 用mNotificationManager的notify方法通知用户生成标题栏消息通知
		mNotificationManager.cancel(0);
		mNotificationManager.notify(0, notification);
	}

	/**
	 * Arguments are set before the fragments are added. All three go into the same container, and
	 * shopping and radio are hidden, so square is visible, which matches FragIndex 0.
	 */
	private void initChildFragment(){
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();

		// squareFragment传参
		Bundle squarebundle = new Bundle();

		squarebundle.putLong("UserID", mUser.mUserId);
		squarebundle.putString("UserPic", mUser.mUserPic);
		squarebundle.putString("UserSex", mUser.mGetSex);
		squarebundle.putString("NickName", mUser.mNickName);
		squarebundle.putString("UserType", mUser.mUserType);
		squareFragment.setArguments(squarebundle);
		// shoppingFragment传参
		Bundle shopbundle = new Bundle();
		shopbundle.putLong("UserID", mUser.mUserId);
		shopFragment.setArguments(shopbundle);
		// radioFragment传参
		Bundle radiobundle = new Bundle();
		radioFragment.setArguments(radiobundle);

		fragmentTransaction.add(R.id.main_content_fragment, shopFragment);
		fragmentTransaction.add(R.id.main_content_fragment, squareFragment);
		fragmentTransaction.add(R.id.main_content_fragment, radioFragment);

		fragmentTransaction.hide(shopFragment).hide(radioFragment);
		fragmentTransaction.commit();

	}

	/**
	 * Each tab opener hides the other two fragments and shows its own, so fragment state survives
	 * tab switches.
	 */
	private void openShoppingFramgent() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();

		fragmentTransaction.hide(radioFragment).hide(squareFragment)
				.show(shopFragment);
		fragmentTransaction.commit();

	}

	private void openSquareFramgent() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();

		fragmentTransaction.hide(radioFragment).hide(shopFragment)
				.show(squareFragment);
		fragmentTransaction.commit();

	}

	private void openRadioFramgent() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();

		fragmentTransaction.hide(squareFragment).hide(shopFragment)
				.show(radioFragment);
		fragmentTransaction.commit();

	}

	/**
	 * 手机更新提示
	 */
	private void checkVer() {
		// "9.0" is used only if the installed package's version name cannot be read.
		String vLocalVer = "9.0";
		try {
			vLocalVer = this.getPackageManager().getPackageInfo(
					this.getPackageName(), 0).versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}

		/** 服务器上的版本必须大于本地的版本 */
		// Dotted parts compare as numbers (1.10 is newer than 1.9); a missing part counts as 0.
		String[] vLocal = vLocalVer.split("\\."), vNew = mUser.mNewVer.split("\\.");
		int vCompare = 0;
		// Non-digits are stripped from each part and a "0" is prefixed, so "2-beta" compares as 2
		// and an empty part as 0. Example: local "1.9" against server "1.10" gives 9 < 10,
		// vCompare -1, and the dialog appears.
		for (int i = 0; vCompare == 0 && i < Math.max(vLocal.length, vNew.length); i++)
			vCompare = Long.compare(i < vLocal.length ? Long.parseLong("0" + vLocal[i].replaceAll("\\D", "")) : 0,
					i < vNew.length ? Long.parseLong("0" + vNew[i].replaceAll("\\D", "")) : 0);
		if (vCompare < 0) {
			AppLog.d("hxh", "vLocalVer" + vLocalVer + "   vNewVer"
					+ mUser.mNewVer);

			BaseFun.showCustomDoubleDialog(this, "软件升级",
					"发现新版本,建议立即更新使用.", "更新", "取消",
					new BaseFun.CustomDialogInterface() {

						@Override
						public void onLeftProcess() {

							// The update button hands the app title, the download URL from the
							// user record and the target APK path to UpdateService.
							Intent updateIntent = new Intent(MainActivity.this,
									UpdateService.class);
							updateIntent.putExtra("titleId",
									R.string.app_name);
							updateIntent.putExtra("apk_url",
									mUser.mAppUrl);
							updateIntent.putExtra("apk_path",
									SDFiletools.getUpdateApkPath(MainActivity.this));
							AppLog.d("xmx",
									"downurl:" + mUser.mAppUrl
											+ ","
											+ SDFiletools.getUpdateApkPath(MainActivity.this));
							startService(updateIntent);

						}

						@Override
						public void onRightProcess() {

						}

					});
		}
	}

	// 定位
	private int TIME = 5 * 60 * 1000;
	private Handler LBShandler = new Handler();
	/**
	 * Every 5 minutes it reports coordinates only when the location helper says the device has
	 * moved, then schedules the next run.
	 */
	Runnable lbsrunnable = new Runnable() {
		public void run() {
			try {

				if (mBDhelper.isMoved()) {

					SendCoor();
				}
				LBShandler.postDelayed(this, TIME);
			} catch (Exception e) {
				e.printStackTrace();
			}
		};
	};

	private int LOGTIME = 3000;
	private Handler LoginLBShandler = new Handler();
	private double coor_lng, coor_lat;
	/**
	 * Checks every 3 seconds for a first fix with both coordinates non-zero, and caches them in
	 * coor_lng/coor_lat for the download tasks. It then replays a private message that the push
	 * service flagged with type 2 and sends what 1 to the current login handler.
	 */
	Runnable loginlbsrunnable = new Runnable() {
		public void run() {
			try {

				if (mBDhelper != null) {
					LatLng latlan = mBDhelper.getBDLocationLatLng();
					if (latlan != null) {
						coor_lng = mBDhelper.getBDLocationLatLng().longitude;
						coor_lat = mBDhelper.getBDLocationLatLng().latitude;
						// The repost happens before the zero check; once a fix is found,
						// removeCallbacks below cancels it and the polling ends.
						LoginLBShandler.postDelayed(this, LOGTIME);
						if (!(coor_lng == 0 || coor_lat == 0)) {
							if (PushIntentService.message_type == 2) {
								// Type -1 marks the pending push as consumed, so a later tick does
								// not fetch it again.
								PushIntentService.message_type = -1;
								send_user_id = PushIntentService.s_user_id;
								to_user_id = PushIntentService.t_user_id;
								if (send_user_id != null
										&& to_user_id != null) {
									new DownloadPersonTask()
											.executeOnExecutor(
													AsyncTask.THREAD_POOL_EXECUTOR,
													new String[0]);
								}
							}
							L.d("hxh", "已经取得百度地址了coor_lng：" + coor_lng
									+ "   coor_lat：" + coor_lat);
							Message msg = new Message();
							msg.what = 1;
							LoginLBShandler.sendMessage(msg);
							LoginLBShandler.removeCallbacks(loginlbsrunnable);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		};
	};

	/**
	 * The runnable reads this field on each run, so a handler set here receives both the reposts
	 * and the what 1 message.
	 */
	public void setLbsHandler(Handler handler) {
		LoginLBShandler = handler;
	}

	/**
	 * 易推
	 */
	private PushAgent mPushAgent;
	public IUmengRegisterCallback mRegisterCallback = new IUmengRegisterCallback() {
		@Override
		public void onRegistered(String registrationId) {

			// The registration id is applied through the main-thread handler, so deviceToken and
			// the device report are updated on the same thread as the polling runnables.
			handler.post(new Runnable() {
				@Override
				public void run() {
					deviceToken = registrationId;
					getToken();
				}
			});
		}
	};
	public Handler handler = new Handler();

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			if (requestCode == 1) {

				Intent mintent = new Intent("cft.updatemessage");
				mintent.putExtra("photo_flag", "camera");
				sendBroadcast(mintent);

			}
			if (requestCode == 2) {
				if (data != null) {
					Intent mintent = new Intent("cft.updatemessage");
					mintent.putExtra("photo_flag", "album");
					mintent.putExtra("Uri", data.getData().toString());
					sendBroadcast(mintent);
				}
			}
			if (requestCode == 10) {
				finish();
			}
		}
	}

	/**
	 * The drawable must report a positive intrinsic width and height, since createBitmap rejects
	 * non-positive sizes. Opaque drawables use RGB_565, 2 bytes per pixel; all others use
	 * ARGB_8888.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) // drawable转换成bitmap
	{
		int width = drawable.getIntrinsicWidth();// 取drawable的长宽
		int height = drawable.getIntrinsicHeight();
		Bitmap.Config config = drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
				: Bitmap.Config.RGB_565;// 取drawable的颜色格式
		Bitmap bitmap = Bitmap.createBitmap(width, height, config);// 建立对应bitmap
		Canvas canvas = new Canvas(bitmap);// 建立对应bitmap的画布
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);// 把drawable内容画到画布中
		return bitmap;
	}

	private void saveToken() {
		SharedPreferences pref = getSharedPreferences(pubContans.PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();

		editor.putString("TOKEN", deviceToken);
		// commit writes synchronously, so the token is stored before tokenThread goes on to report
		// coordinates.
		editor.commit();
	}

	/**
	 * 发送定位坐标信息
	 */
	protected void SendCoor() {

		// Reads the helper's latest fix and sends it with the user id; it does nothing when there
		// is no fix yet.
		if (mBDhelper != null) {
			LatLng latlan = mBDhelper.getBDLocationLatLng();
			if (latlan != null) {
				double coor_lng = mBDhelper.getBDLocationLatLng().longitude;
				double coor_lat = mBDhelper.getBDLocationLatLng().latitude;
				mUser.SendCoor("sendcoor", MainActivity.this, mUser.mUserId,
						coor_lng, coor_lat);
			}
		}
	}

	// 添加设备信息到云端
	private void getToken() {
		// Needs API 8 or later. With no location it falls back to polling; otherwise it reports
		// the token and coordinates, with no result callback.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			if (latLng == null) {
				tokenHandler.post(tokenThread);
				return;
			}
			mToken = deviceToken;
			longitude = String.valueOf(latLng.longitude);
			latitude = String.valueOf(latLng.latitude);
			mDevice.sendDeviceInfo("sendDeviceInfo", MainActivity.this,
					longitude, latitude, deviceToken, null);
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled;

		// A back press shows a toast and starts a 2000 ms window, and a second press inside that
		// window finishes and exits the process. Example: a press at t shows the toast; a press at
		// t+1500 exits; a press at t+2500 shows the toast again and restarts the window.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				if (System.currentTimeMillis() - exitTime > 2000) {
					Toast.makeText(getApplicationContext(), "再按一次退出程序",
							Toast.LENGTH_SHORT).show();
					exitTime = System.currentTimeMillis();
				} else {

					finish();
					System.exit(0);

				}
				handled = true;
			} else {

				handled = super.onKeyDown(keyCode, event);
			}
		}

		else {
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}

	/**
	 * 我的微店跳转
	 */
	public void openMicroShopView(String funcname) {
		Intent intent = new Intent();
		intent.setClass(MainActivity.this, MicroShopActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
		// viewindex is reset only by the micro shop and photo album openers.
		viewindex = 0;
	}

	/**
	 * 我的相册跳转
	 */
	public void openPhotoAlbumView(String funcname) {
		Intent intent = new Intent();
		intent.setClass(MainActivity.this, PhotoAlbumActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
		viewindex = 0;
	}

	/**
	 * 我的服务跳转
	 */
	public void openSubscribeView(String funcname) {
		Intent intent = new Intent(this, SubscribeActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
	}

	/**
	 * 我的设置 跳转
	 */
	public void openSettingView(String funcname) {
		Intent intent = new Intent(this, SettingActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
	}
	/**
	 * 发送消息
	 */
	Handler ChatHandler = new Handler();
	public void setHandler(Handler handler) {
		ChatHandler = handler;
	}

	/**
	 * The parameter hides the field flag; only the code passed in is sent, as what.
	 */
	public void sendmessage(int flag) {
		Message msg = new Message();
		msg.what = flag;
		ChatHandler.sendMessage(msg);
	}

	/**
	 * what 2 carries the fetched list itself as obj, the same list the person callback iterated.
	 */
	public void sendmessage(List<PersonMessage> pmessage_pool) {
		Message msg = new Message();
		msg.what = 2;
		msg.obj = pmessage_pool;
		ChatHandler.sendMessage(msg);
	}

	Handler RadioHandler = new Handler();

	public void setRadioHandler(Handler handler) {
		RadioHandler = handler;
	}

	public void sendRadioMessage(int flag) {
		Message msg = new Message();
		msg.what = flag;
		RadioHandler.sendMessage(msg);
	}

	// 保存推送token和定位坐标等公用参数
	public Handler tokenHandler = new Handler();
	/**
	 * Static, so a recreated activity sees the last known location and token.
	 */
	private static LatLng latLng;
	private static String deviceToken;
	/**
	 * Polls every 5 seconds for both a push token and a non-zero fix. It reposts first, then
	 * returns early while either is missing. Once both are present it reports the device, saves
	 * the token, sends coordinates and cancels the pending repost.
	 */
	Runnable tokenThread = new Runnable() {
		@Override
		public void run() {
			deviceToken = mPushAgent.getRegistrationId();
			latLng = mBDhelper.getBDLocationLatLng();

			tokenHandler.postDelayed(this, 5 * 1000);
			if(TextUtils.isEmpty(deviceToken)||latLng==null||"".equals(latLng))
			{
				return;
			}
			if(latLng.longitude == 0 || latLng.latitude == 0)
			{
				return;
			}

			getToken();
			saveToken();
			SendCoor();
			tokenHandler.removeCallbacks(tokenThread);
		}
	};

	Handler AutoGetMsgHandler = new Handler();
	/**
	 * Sends code 1 to the chat handler and schedules itself again three minutes later.
	 */
	Runnable getMsgRunnable = new Runnable() {
		@Override
		public void run() {
			sendmessage(1);
			AutoGetMsgHandler.postDelayed(getMsgRunnable, autoGetmsgTime);
		}
	};
	/**
	 * Finds the other party of the pushed message: with user 42, sender "42" and receiver "77"
	 * give 77; sender "77" and receiver "42" also give 77; if neither id is the user's, FriendID
	 * stays 0 and nothing is fetched. The ids must be numeric strings for parseLong.
	 */
	private class DownloadPersonTask extends AsyncTask<String, String, Integer> {
		@Override
		protected Integer doInBackground(String... params) {
			long FriendID = 0;
			if (!"".equals(send_user_id) && !"".equals(to_user_id)) {
				if ((mUser.mUserId + "").equals(send_user_id)) {
					FriendID = Long.parseLong(to_user_id);
				}
			}
			if (!"".equals(send_user_id) && !"".equals(to_user_id)) {
				if ((mUser.mUserId + "").equals(to_user_id)) {
					FriendID = Long.parseLong(send_user_id);
				}
			}
			if (FriendID != 0) {
				// The highest stored message id for this pair is sent, so the request can ask only
				// for newer messages. The cached coordinates are 0 until the first fix arrives.
				msgMaxID = pManager.getMaxId(mUser.mUserId + "", FriendID + "");
				presomMsg.getPersonOneMsg("sendMsg", MainActivity.this,
						mUser.mUserId, coor_lng + "", coor_lat + "", FriendID,
						msgMaxID, mOnDataBackGetPersonMsg);
			}
			return null;
		}
	}

	private class DownloadSquareTask extends AsyncTask<String, String, Integer> {
		@Override
		protected Integer doInBackground(String... params) {
			// Fetches square messages with the last cached coordinates and 0L for the numeric
			// argument, delivering the result to mOnDataBackGetMsg.
			lobbyMsg.getMsgLobby("getLobbyMsg", MainActivity.this,
					mUser.mUserId, coor_lng + "", coor_lat + "", 0L,
					mUser.mUserType, mOnDataBackGetMsg);
			return null;
		}
	}

	class DownloadVoiceThread implements Runnable {
		List<LobbyMessage> voiceList;

		public DownloadVoiceThread(List<LobbyMessage> mVoiceList) {
			this.voiceList = mVoiceList;
		}

		@Override
		public void run() {
			try {
				for (int i = 0; i < voiceList.size(); i++) {
					LobbyMessage voiceMsg = voiceList.get(i);
					String voiceUrl = voiceMsg.content_url;
					if (voiceUrl == null || "".equals(voiceUrl)) {
						continue;
					}
					// The cache name comes from the URL's hashCode with '-' replaced by '_': a
					// hash of -12345 becomes "_12345.amr".
					String newpath = (voiceUrl.hashCode() + "").replaceAll("-",
							"_");

					String pathName = "/sdcard/MyVoiceForder/Record/" + newpath
							+ ".amr";
					File vfile = new File(pathName);
					// File.length returns 0 for a missing file, so both missing and empty files
					// are downloaded.
					if (vfile.length() == 0) {

						CommonUtils.downloadFile(voiceUrl, "S");
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	class DownloadPersonVoiceThread implements Runnable {
		List<PersonMessage> voiceList;
		boolean isneedreflash = false;

		public DownloadPersonVoiceThread(List<PersonMessage> mVoiceList) {
			this.voiceList = mVoiceList;
		}

		@Override
		public void run() {
			try {
				for (int i = 0; i < voiceList.size(); i++) {
					PersonMessage voiceMsg = voiceList.get(i);
					String voiceUrl = voiceMsg.content_url;

					String newpath = (voiceUrl.hashCode() + "").replaceAll("-",
							"_");

					String pathName = "/sdcard/MyVoiceForder/Record/" + newpath
							+ ".amr";
					File vfile = new File(pathName);
					if (vfile.length() == 0) {

						// isneedreflash becomes true if any one download reports true.
						boolean reflash = CommonUtils.downloadFile(voiceUrl,
								"S");
						if (reflash) {
							isneedreflash = true;
						}

					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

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

					// Pictures are downloaded every time, without checking for a cached file
					// first.
					boolean reflash = CommonUtils.downloadFile(
							picMsg.content_url, "P");
					if (reflash) {
						isneedreflash = true;
					}

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
