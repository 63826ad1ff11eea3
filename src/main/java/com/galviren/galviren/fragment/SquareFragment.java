/*
 * Runs a location-based group voice chat screen. Lobby messages are fetched through HJLobbyMsg
 * with the current coordinates and msgMaxID, merged without duplicates into message_pool, filtered
 * against DatasConfig.shieldMap and shown by SquareChatAdapter, while their voice files download
 * on a background thread. Recordings from VoiceMenu are added to the pool at once as local
 * placeholder messages, which are dropped when server messages arrive or a send fails. A side
 * person list can switch the view to a one-to-one chat by hosting ChatActivity inside fl_content
 * through a LocalActivityManager. Each switch flips panel visibility and sets
 * DatasConfig.APPStatus, to 1 for the group view and 2 for a personal chat.
 */
package com.galviren.galviren.fragment;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;
import com.engine.data.BUUser;
import com.engine.data.HJLobbyMsg;
import com.engine.pub.DatasConfig;
import com.engine.pub.PUImageDeal;
import com.engine.trans.CmdBack;
import com.engine.trans.TransportNetwork;
import com.galviren.galviren.MainActivity;
import com.galviren.galviren.R;
import com.galviren.galviren.activity.BaseFragment;
import com.galviren.galviren.activity.chat.ChatActivity;
import com.galviren.galviren.activity.chat.PersonListFrameLayout;
import com.galviren.galviren.activity.chat.VoiceMenu;
import com.galviren.galviren.activity.server.BDLBSHelper;
import com.galviren.galviren.adapter.SquareChatAdapter;
import com.galviren.manager.PersonManager;
import com.galviren.model.LobbyMessage;
import com.galviren.model.Person;
import com.galviren.model.PersonMessage;
import com.galviren.pub.BaseFun;
import com.galviren.utils.CommonUtils;
import com.galviren.utils.DateUtil;
import com.galviren.utils.L;
import com.galviren.utils.TimeUtil;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint({ "NewApi", "HandlerLeak" })
public class SquareFragment extends BaseFragment implements VoiceMenu.ITalkto {
	public static final String MS_FORMART = "yyyy-MM-dd HH:mm:ss";
	// 3600 * 1000 = 3,600,000 ms, one hour: a sender found in shieldMap has messages removed while
	// less than this has passed since the stored start time.
	public static final long shieldtime = 3600 * 1000;
	// Cache directory for downloaded pictures and voice files; names come from the URL's hashCode
	// with "-" replaced by "_", so a hash of -123 gives "_123.amr".
	public static final String PATH = "/sdcard/MyVoiceForder/Record/";  
	private SquareChatAdapter adapter; 
	private LayoutInflater minflater;
	protected MyHandler loadHandler;

	// server
	private HJLobbyMsg lobbyMsg;
	private BDLBSHelper lbsHelper;

	// Data
	private List<LobbyMessage> message_pool;
	private MainActivity mActivity;
	private PersonManager mPersonDB;

	// user
	private long mUserID;
	private String mUserSex;
	private BUUser mUser;

	// config
	private int AutoTime = 2500;
	private boolean AutoSend = true;
	// Highest max_msg_id seen in server replies; sent with every fetch and send, and reset to 0 by
	// initData.
	private long msgMaxID = 0;
	// Counter giving msg_id to local placeholder messages, starting at 0 and going up by one per
	// sendMsg.
	private long localMsgID = 0;
	private float NUM = 9.9f;
	// 9.9f * 1000 gives 9900 ms, the length of the recording indicator's rotation.
	protected long RECORD_TIME = (long) (NUM * 1000);
	private float maxrecordtime = NUM;
	private String mNickName;
	private String mMsgTag;

	private Timer timer;
	private TimerTask task;
	private String unSendFile;
	private String mUserType;
	
	// view
	private ListView mChatList;
	private RelativeLayout rl_timer;
	private RelativeLayout rl_voice_layer;
	
	// Scene layer
	public FrameLayout fl_content;
	private FrameLayout fl_personlist;
	private TextView note;

	
	// Pattern ".0" formats 0.5 as ".5", which is why onTimerRun prefixes "0" for values below 1.
	private DecimalFormat decimalFormat = new DecimalFormat(".0");// 保留一位小数
	// Handler
	Handler startVoiceHandler = new Handler();
	// Static, so every instance shares it; stopPlayPersonVoice posts to whichever handler
	// setPersonVoiceHandler installed last.
	static Handler personVoiceHandler = new Handler();
	
	// Passed to the adapter in initView; what == 1 hides the left panel and shows the content,
	// person list and right list panels.
	public Handler adaptHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				ll_second_left.setVisibility(View.GONE);
				fl_content.setVisibility(View.VISIBLE);
				fl_personlist.setVisibility(View.VISIBLE);
				ll_list_right.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}
		}
	};

	// Registered with the activity in onAttach as both its general and its location handler, so
	// location updates and chat-list batches arrive here on the main thread.
	public Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:// get LBS
				// If the location is null, the previous coordinates are kept (0 before any fix),
				// and the fetch still runs with them.
				latlng = lbsHelper.getBDLocationLatLng();
				if (latlng != null) {
					LocalLat = latlng.latitude;
					LocalLon = latlng.longitude;
				}
				lobbyMsg.getMsgLobby("getLobbyMsg", mActivity, mUserID,
						String.valueOf(LocalLon), String.valueOf(LocalLat),
						msgMaxID, mUser.mUserType, mOnDataBackGetMsg);
				break;
			case 2:// getChatList
				// msg.obj must be a List of PersonMessage. Each sender other than the current user
				// is added once per batch, but setNoRead runs for every message, own ones
				// included.
				List<PersonMessage> pmessage_pool = (List<PersonMessage>) msg.obj;
				List<Long> personIDList = new ArrayList<Long>();
				for (int i = 0; i < pmessage_pool.size(); i++) {
					long personID = pmessage_pool.get(i).send_user_id;
					PersonMessage personMsg = pmessage_pool.get(i);
					if (mUser.mUserId != personID && !personIDList.contains(personID)) {
						personIDList.add(personID);
						SquareFragment.this.addChatPerson(personMsg);
					}
					fl_chatlist.setNoRead(personID, true);
				}
				break;
			case 3:// 有其他场景进入时
				if (adapter != null) {
					// Another scene is entering: square playback is stopped with what 2 and the
					// adapter is told it is no longer on this screen.
					stopPlayVoice(2);
					adapter.isSquareFragment(false);
				}
				break;
			case 4:
				if (adapter != null) {
					adapter.isSquareFragment(true);
					// Re-renders the existing pool with no network fetch.
					SquareFragment.this.refreshMessage(message_pool);
				}
				break;
			default:
				break;
			}
		}
	};
	
	@SuppressLint("NewApi")
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = (MainActivity) activity;
		mActivity.setHandler(mHandler);
		mActivity.setLbsHandler(mHandler);
		// Replaces the Handler created by the field initializer of mSquareHandler with the
		// activity's, so notifyNoReadrunnable and getHandler reach the activity.
		mSquareHandler = mActivity.getSquareHandler();
	}
	
	private double LocalLat;
	private double LocalLon;
	private LatLng latlng;
	private VoiceMenu voicemenu;
	private LocalActivityManager mManger;
	public LinearLayout ll_squarechat;
	public LinearLayout ll_second_left;
	private LinearLayout ll_list_right;
	private ImageView white_dot_circle;
	private TextView tv_time_dec;
	private PersonListFrameLayout fl_chatlist;
	public LinearLayout second_layout;
	// Static setter, so it affects every instance.
	public static void setPersonVoiceHandler(Handler _personVoiceHandler) {
		personVoiceHandler = _personVoiceHandler;
	}

	// Callers use what 1 for the personal voice handler and what 2 for the square voice handler.
	public void stopPlayPersonVoice(int what) {
		Message msg = new Message();
		msg.what = what;
		personVoiceHandler.sendMessage(msg);
	}
	
	public void setHandler(Handler handler) {
		startVoiceHandler = handler;
	}
	
	public  void stopPlayVoice(int what) {
		Message msg = new Message();
		msg.what = what;
		startVoiceHandler.sendMessage(msg);
	}
	
	/**
	 * 添加个聊人员
	 * @param personMsg
	 */
	private void addChatPerson(PersonMessage personMsg) {
		// A new entry starts with FriendType "C" and one unread message.
		Person chatperson = new Person();
		chatperson.userID = mUser.mUserId;
		chatperson.FriendUserID=personMsg.send_user_id;
		chatperson.FriendPic=personMsg.send_user_pic;
		chatperson.FriendNickName=personMsg.send_user_nick;
		chatperson.FriendSex=personMsg.send_user_sex;
		chatperson.FriendType="C";
		chatperson.NewMsgCount=1;
		
		if(CommonUtils.isFileexist(personMsg.send_user_pic,"P")){
			// Same naming as the voice cache but with the ".ajpg" extension; a hash of -98765
			// gives PATH + "_98765.ajpg".
			String newpath= (personMsg.send_user_pic.hashCode())+"";
			newpath =  newpath.replaceAll("-", "_");  // 负号替换为下划线
			String pathName= PATH+newpath+".ajpg";
			File file =new File(pathName);
			Uri rui=Uri.fromFile(file);
			chatperson.bmp = CommonUtils.decodeUriAsBitmap(mActivity,rui);
		}else{
			// The default face is shown at once; the thread replaces it through
			// fl_chatlist.UpdateImage only if the download reports success.
			chatperson.bmp=BitmapFactory.decodeResource(getResources(),R.drawable.user_default_face);
			DownloadPicThread picThread =new DownloadPicThread(chatperson.FriendUserID,personMsg.send_user_pic);
			new Thread(picThread).start();
		}
		// The social anchor is added before the personal entry on every call.
		fl_chatlist.addSocialChatAnchor();
		fl_chatlist.addPersonalChatAnchor(chatperson, false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mUser = BUUser.getUser();
		mManger = new LocalActivityManager(mActivity, true);
		// dispatchCreate must run before mManger.startActivity can embed ChatActivity in
		// onPersonalTalk.
		mManger.dispatchCreate(null);
		mManger.removeAllActivities();
		mPersonDB = PersonManager.getInstance(getActivity());
		minflater = inflater;
		loadHandler = new MyHandler();
		View view = minflater.inflate(R.layout.square_fragment, container,
				false);
		lbsHelper = BDLBSHelper.getinstance(getActivity());
		mActivity = (MainActivity) getActivity();
		white_dot_circle = (ImageView) view.findViewById(R.id.white_dot_circle);
		rl_timer = (RelativeLayout) view.findViewById(R.id.rl_timer);
		tv_time_dec = (TextView) view.findViewById(R.id.tv_time_dec);
		rl_voice_layer = (RelativeLayout) view.findViewById(R.id.rl_voice_layer);
		voicemenu =(VoiceMenu) view.findViewById(R.id.voicemenu);
		voicemenu.setOnVoiceRecordListner(voicelistner);
		voicemenu.setOnSceneClickListner(this);
		
		Bundle bundle = getArguments();
		// Arguments must be set, since getArguments() is read without a null check; a missing
		// "UserID" reads as 0.
		mUserID = bundle.getLong("UserID");
		mUserSex = bundle.getString("UserSex");
		mNickName = bundle.getString("NickName");
		// A missing "UserType" falls back to "C"; the value "B" disables the voice menu.
		mUserType = bundle.getString("UserType") == null ? "C": bundle.getString("UserType");
		if (mUserType.equals("B")) {
			voicemenu.setMenuAvailable(false);
		} else {
			voicemenu.setMenuAvailable(true);
		}
		message_pool=new ArrayList<LobbyMessage>();
		lobbyMsg=new HJLobbyMsg();
		
		// Touching the root while the chat list holds more than one child leaves delete mode,
		// returns to the group view and fetches new messages. It returns false so the touch still
		// reaches other listeners.
		view.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (fl_chatlist.getChildCount() > 1) {
					fl_chatlist.cancelDeleting();	// 取消删除状态
					// 添加切换到公聊场景
					fl_content.setVisibility(View.GONE); 
					fl_personlist.setVisibility(View.VISIBLE); 
					ll_list_right.setVisibility(View.VISIBLE); 
					ll_squarechat.setVisibility(View.VISIBLE);
					ll_second_left.setVisibility(View.VISIBLE);
					
					if (DatasConfig.APPStatus != 1) DatasConfig.APPStatus = 1;
					
					if(adapter!=null){
						adapter.isSquareFragment(true);
					}	
					lobbyMsg.getMsgLobby("getLobbyMsg", mActivity, mUserID,
							String.valueOf(LocalLon), String.valueOf(LocalLat),
							msgMaxID, mUser.mUserType, mOnDataBackGetMsg);
				}
				return false;
			}
		});
		return view;
	}
	
	// Only the x coordinate is compared with the person list's left and right edges; y is not
	// checked.
	public void cleanChatList(MotionEvent ev) {
		// 点击位于人员列表范围之内时不处理
		if (ev.getX() >= fl_personlist.getLeft() && ev.getX() <= fl_personlist.getRight()) {

		} else {
			if (fl_chatlist.is2delete) {
				fl_chatlist.cancelDeleting(); // 取消删除状态
			}
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override  
    public void onHiddenChanged(boolean hidden) {  
       super.onHiddenChanged(hidden);
        if (!hidden) {
			if (LocalLon == 0 || LocalLat == 0) {
				initFirstDate();
			}

			if (adapter != null)
				adapter.isSquareFragment(true);
			
			// For user type "B", a dialog appears if the person list is not visible.
			if (mUser.mUserType != null && "B".equals(mUser.mUserType)) {
				if (fl_personlist.getVisibility() != View.VISIBLE) {
					BaseFun.showPositiveDialog(mActivity, "请等待用户呼叫");
				}
			}
        }
    }
	
	@Override
	public void onResume() {
		mManger.dispatchResume();
		if (ll_squarechat.getVisibility()==View.VISIBLE) {
			DatasConfig.APPStatus = 1;
		} else {
			DatasConfig.APPStatus = 2;
		}
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		if(adapter!=null)
			adapter.isSquareFragment(false);
		
		// Square playback is stopped with what 2 before the embedded activity is paused, and the
		// activity's finishing state is passed on.
		stopPlayVoice(2);
		mManger.dispatchPause(mActivity.isFinishing());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// mManger is nulled here; onResume and onPause dereference it, so they must not run after
		// this.
		mManger = null;
	}
	
	@Override
	public void onStop(){
		super.onStop();
		DatasConfig.APPStatus = 2;
	}

	public Handler getHandler() {
		return mSquareHandler; 
	}
	
	@Override
	public void initView() {
		second_layout = (LinearLayout) findViewById(R.id.second_layout);
		fl_personlist = (FrameLayout) findViewById(R.id.fl_person_list);
		fl_content = (FrameLayout) findViewById(R.id.fl_content);

		ll_squarechat = (LinearLayout) findViewById(R.id.ll_personchat_list);
		
		// The background bitmap is built by PUImageDeal from the voice_bg resource with the
		// arguments 300 and 800.
		Bitmap vBitMap = PUImageDeal.getWidthImageFromRes(this.getActivity(), R.drawable.voice_bg, 300, 800);
		ll_squarechat.setBackground(new BitmapDrawable(vBitMap));
		
		ll_second_left =(LinearLayout) findViewById(R.id.second_left);
		ll_list_right = (LinearLayout) findViewById(R.id.chat_list_right);
		ll_list_right.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (fl_chatlist.getChildCount() > 1) {
					fl_chatlist.cancelDeleting();	// 取消删除状态
					// Unlike the root listener, the switch back to the group view here also needs
					// fl_content to be shown.
					if ((fl_content.isShown())==true) {
						// 添加切换到公聊场景
						fl_content.setVisibility(View.GONE); 
						fl_personlist.setVisibility(View.VISIBLE); 
						ll_list_right.setVisibility(View.VISIBLE); 
						ll_squarechat.setVisibility(View.VISIBLE);
						ll_second_left.setVisibility(View.VISIBLE);
						
						if (DatasConfig.APPStatus != 1) DatasConfig.APPStatus = 1;
						
						if(adapter!=null){
							adapter.isSquareFragment(true);
						}	
						lobbyMsg.getMsgLobby("getLobbyMsg", mActivity, mUserID,
							String.valueOf(LocalLon), String.valueOf(LocalLat),
							msgMaxID, mUser.mUserType, mOnDataBackGetMsg);
					}
				}
				return false;
			}
		});
		
		note = (TextView) findViewById(R.id.note);
		fl_chatlist = (PersonListFrameLayout) findViewById(R.id.fl_chatlist);
		// Initial visibility of the side panels follows whether the chat list already holds
		// people.
		if (fl_chatlist.getPersonSize() > 0) {
			fl_personlist.setVisibility(View.VISIBLE);
			ll_list_right.setVisibility(View.VISIBLE);
		} else {
			fl_personlist.setVisibility(View.GONE);
			ll_list_right.setVisibility(View.GONE);	
		}
		
		// 公聊/个聊切换事件
		fl_chatlist.setOnSceneClickListner(new PersonListFrameLayout.IChatSwitch() {

			@Override
			public void onSocialTalk() {
				// 添加切换到公聊场景
				stopPlayPersonVoice(1);//停止放当前个人语音
				fl_chatlist.cancelDeleting();	// 取消删除状态
				fl_content.setVisibility(View.GONE); 
				fl_personlist.setVisibility(View.VISIBLE); 
				ll_list_right.setVisibility(View.VISIBLE); 
				ll_squarechat.setVisibility(View.VISIBLE);
				ll_second_left.setVisibility(View.VISIBLE);
				if (DatasConfig.APPStatus != 1) DatasConfig.APPStatus = 1;
				
				if(adapter!=null)
					adapter.isSquareFragment(true);	
				
				lobbyMsg.getMsgLobby("getLobbyMsg", mActivity, mUserID,
						String.valueOf(LocalLon), String.valueOf(LocalLat),
						msgMaxID, mUser.mUserType, mOnDataBackGetMsg);
			}

			@Override
			public void onPersonalTalk(Person person, boolean isNeedOpen) {
				// 添加切换到个聊场景
				note.setText("1");
				stopPlayVoice(2);
				fl_personlist.setVisibility(View.VISIBLE);
				ll_list_right.setVisibility(View.VISIBLE);
				
				// When isNeedOpen is true, any previous chat view is removed and ChatActivity is
				// started under the id "chat" with CLEAR_TOP. Its window decor is placed in
				// fl_content, the person is marked read in the list and the DB, and the activity
				// is notified two seconds later. Otherwise the layout just returns to the group
				// view without a fetch.
				if (isNeedOpen) {
					ll_second_left.setVisibility(View.GONE);
					fl_content.setVisibility(View.VISIBLE);
					fl_content.removeAllViews();
					
					fl_chatlist.setNoRead(person.FriendUserID, false);
					setPersonAllMsgRead(person);
					mSquareHandler.postDelayed(notifyNoReadrunnable, 2000);
					Intent intent = new Intent(mActivity, ChatActivity.class);
					intent.putExtra("person", person);
					intent.putExtra("from", 0);
					fl_content.addView(mManger
							.startActivity(
									"chat",
									intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
							.getDecorView());
					
					if (DatasConfig.APPStatus != 2) DatasConfig.APPStatus = 2;
					
					if(adapter!=null){
						adapter.isSquareFragment(false);
					}	
				} else {
					fl_content.setVisibility(View.GONE); 
					fl_personlist.setVisibility(View.VISIBLE); 
					ll_list_right.setVisibility(View.VISIBLE); 
					ll_squarechat.setVisibility(View.VISIBLE);
					ll_second_left.setVisibility(View.VISIBLE);  
				} 
			}

			@Override
			public void onDeleted(boolean isempty) {
				// An empty list hides the side panels; either way the view returns to the group
				// scene without a fetch.
				if (isempty) {
					fl_personlist.setVisibility(View.GONE);
					ll_list_right.setVisibility(View.GONE);	
				} else {
					fl_personlist.setVisibility(View.VISIBLE);
					ll_list_right.setVisibility(View.VISIBLE);	
				}
				fl_content.setVisibility(View.GONE); 
				ll_squarechat.setVisibility(View.VISIBLE);
				ll_second_left.setVisibility(View.VISIBLE);
				
				if (DatasConfig.APPStatus != 1) DatasConfig.APPStatus = 1;
				
				if(adapter!=null){
					adapter.isSquareFragment(true);
				}	
			}
		});	
		
		mChatList = (ListView) findViewById(R.id.chat_list);
		// The adapter is given message_pool itself, and refreshMessage later passes the same list
		// back to it.
		adapter = new SquareChatAdapter(this,getActivity(), message_pool,String.valueOf(mUserID),fl_chatlist,fl_personlist,fl_content,mChatList);
		adapter.setHandler(adaptHandler);
		mChatList.setAdapter(adapter);
	}
	
	public void setPersonAllMsgRead(Person person) {
		mPersonDB.setPersonNoRead(person);
	}

	public Handler mSquareHandler = new Handler();
	
	@Override
	public void initData() {
		msgMaxID = 0;
	}

	// Sends what 1 to the activity's handler once, then removes any other pending posts of itself
	// from that handler.
	Runnable notifyNoReadrunnable =new Runnable() {
		 
		@Override
		public void run() {
			try {
				 Message message = new Message(); 
				 message.what = 1; 
				 mSquareHandler.sendMessage(message); 
				 mSquareHandler.removeCallbacks(notifyNoReadrunnable);  
			} catch (Exception e) {
				e.printStackTrace();
			} 
		} 
	};
	

	@Override
	public void setEventListener() {
	}

	@Override
	public void initNetData() {
		
	}
	
	// Uses whatever coordinates are held now, zeros if no fix has arrived yet.
	private void initFirstDate(){
		lobbyMsg.getMsgLobby("getLobbyMsg", getActivity(), mUserID,
				String.valueOf(LocalLon), String.valueOf(LocalLat),
				msgMaxID, mUser.mUserType, mOnDataBackGetMsg);
		L.d("dbg  maxid", "Handler  当前的maxid"+msgMaxID);
	}
	
	// 刷新消息列表
	protected void refreshMessage(List<LobbyMessage> messages) {
		if (adapter != null) {
			adapter.refreshList(messages);
		}
	}
	
	/**
	 * 数据发送
	 * @param msgTag
	 * @param file
	 */
	public void sendMsg(String msgTag,String file){
		try {
			int length = CommonUtils.getAmrDuration(new File(file));
			String msgContent = CommonUtils.GetImageStr(file);
			String time = DateUtil.date2Str(Calendar.getInstance(),MS_FORMART);
			LobbyMessage message = new LobbyMessage();
			// Post-increment: the first local message gets id 0, the next 1.
			message.msg_id = localMsgID++;
			message.nick_name = mNickName;
			message.send_user_id = mUserID;
			message.send_user_sex = mUserSex;
			message.user_pic = mUser.mUserPic;
			message.msg_type = "S";
			message.msg_tag = msgTag;

			message.content_url = "";
			message.content_text = msgContent;
			message.send_time = time;
			message.coor_lng = String.valueOf(LocalLon);
			message.coor_lat = String.valueOf(LocalLat);
			message.isLocal = true;
			message.isread = 0;
			message_pool.add(message);
	
			refreshMessage(message_pool);
			lobbyMsg.sendMsgLobby("sendMsg", getActivity(), mUserID,
					String.valueOf(LocalLon), String.valueOf(LocalLat), msgMaxID,
					mUserSex, "S", msgTag, length, msgContent, mOnDataBackSendMsg);
			L.d("dbg  maxid", "当前的maxid"+msgMaxID);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	// 网络数据请求回调
	public TransportNetwork.OnBackDealUiListener mOnDataBackGetMsg = new TransportNetwork.OnBackDealUiListener() {
		@Override
		public void OnDealUi(CmdBack inCmdBack) {
			if (inCmdBack.mCmdBackMesg.MessageCode == 0) {
				int len = lobbyMsg.mLobbyMsgList.size();
				for (int i = 0; i < len; i++) {
					LobbyMessage msg = lobbyMsg.mLobbyMsgList.get(i);
					L.d("dbg  取了几条信息", message_pool.size() + "");
					if (msg.send_user_id == mUserID) {
						msg.nick_name = mNickName;
						msg.user_pic = mUser.mUserPic;
					}
					
					addMessagePool(msg);
					
					// Example: msgMaxID 10 and a message with max_msg_id 15 makes it 15; a later
					// 12 leaves it at 15.
					if (msgMaxID < msg.max_msg_id) {
						msgMaxID = msg.max_msg_id;
					}
				}

				for(int i=0;i<message_pool.size();i++){
					// 遍历存储的名单
					if(DatasConfig.shieldMap.size()>0){	//有黑名单
						// Example: shielded 30 minutes ago gives difftime 1,800,000 < 3,600,000,
						// so the message is removed; after two hours the sender leaves shieldMap
						// and the message stays.
						if (DatasConfig.shieldMap.containsKey(message_pool.get(i).send_user_id)) {
							// 屏蔽未满一小时则移除该消息，否则解除屏蔽
							long starttime=DatasConfig.shieldMap.get(message_pool.get(i).send_user_id);
							long nowtime=System.currentTimeMillis();
							long difftime=nowtime-starttime;
							if(difftime<shieldtime){
								message_pool.remove(i);
								// Stepping back re-checks index i, which now holds the element
								// shifted down by the removal.
								i--;
							} else {
								DatasConfig.shieldMap.remove(message_pool.get(i).send_user_id);
							}
						} 
					}
				}
				
				if (lobbyMsg.mLobbyMsgList.size() > 0) { //批量下载语音
					DownloadVoiceThread voiceThread =new DownloadVoiceThread(lobbyMsg.mLobbyMsgList);
					new Thread(voiceThread).start();
				 } 	
			}
		}

	};

	// Matches only on msg_id by linear scan; a duplicate returns false without touching the pool.
	// An accepted message clears all local placeholders and re-renders twice, once inside
	// removeLocalMsg.
	private boolean addMessagePool(LobbyMessage inMsg) {
		for (int i = 0; i < message_pool.size(); i++) {
			LobbyMessage vMsg = message_pool.get(i);
			if (inMsg.msg_id == vMsg.msg_id)
				return false;
		}
		message_pool.add(inMsg);
		removeLocalMsg();
		refreshMessage(message_pool);
		return true;
	}

	private void removeLocalMsg() {
		for (int i = 0; i < message_pool.size(); i++) {
			LobbyMessage vMsg = message_pool.get(i);
			if (vMsg.isLocal) {
				message_pool.remove(i);
				i--;
			}
		}
		refreshMessage(message_pool);
	}
	
	// On success, shielded senders are removed from the server batch before it is merged, unlike
	// the fetch callback, which filters the pool afterwards. On failure, every local placeholder
	// is removed and the list re-rendered.
	public TransportNetwork.OnBackDealUiListener mOnDataBackSendMsg = new TransportNetwork.OnBackDealUiListener() {
		@Override
		public void OnDealUi(CmdBack inCmdBack) {
			if (inCmdBack.mCmdBackMesg.MessageCode == 0) {
				for(int i=0;i<lobbyMsg.mLobbyMsgList.size();i++){
					// 遍历存储的名单
					if(DatasConfig.shieldMap.size()>0){	//有黑名单
						if (DatasConfig.shieldMap.containsKey(lobbyMsg.mLobbyMsgList.get(i).send_user_id)) {
							// 屏蔽未满一小时则移除该消息，否则解除屏蔽
							long starttime=DatasConfig.shieldMap.get(lobbyMsg.mLobbyMsgList.get(i).send_user_id);
							long nowtime=System.currentTimeMillis();
							long difftime=nowtime-starttime;
							if(difftime<shieldtime){
								lobbyMsg.mLobbyMsgList.remove(i);
								i--;
							} else {
								DatasConfig.shieldMap.remove(lobbyMsg.mLobbyMsgList.get(i).send_user_id);
							}
						} 
					}
				}
				
				int len = lobbyMsg.mLobbyMsgList.size();
				for (int i = 0; i < len; i++) {
					LobbyMessage msg = lobbyMsg.mLobbyMsgList.get(i);
					if (msg.send_user_id == mUserID) {
						msg.nick_name = mNickName;
						msg.user_pic = mUser.mUserPic;
					}
					addMessagePool(msg);
					
					if (msgMaxID < msg.max_msg_id) {
						msgMaxID = msg.max_msg_id;
					}
				}
				
				L.d("dbg 下载","开始下载语音文件:"+TimeUtil.getServerTime());
				
				 if (lobbyMsg.mLobbyMsgList.size() > 0) {	//批量下载语音
					DownloadVoiceThread voiceThread =new DownloadVoiceThread(lobbyMsg.mLobbyMsgList);
					new Thread(voiceThread).start();
				 } 
			}else {
				for (int i = 0; i < message_pool.size(); i++) {
					LobbyMessage vMsg = message_pool.get(i);
					if (vMsg.isLocal) {
						message_pool.remove(i);
						i--;
					}
				}
				
				refreshMessage(message_pool);
			}
		}
	};
	
	@Override
	public void onTalktoScene1(String file) {
		mMsgTag = "1";
		sendMsg(mMsgTag, file);
		AutoSend=false;
	}

	@Override
	public void onTalktoScene2(String file) {
		mMsgTag = "2";
		sendMsg(mMsgTag, file);
		AutoSend=false;
	}

	@Override
	public void onTalktoScene3(String file) {
		mMsgTag = "3";
		sendMsg(mMsgTag, file);
		AutoSend=false;
	}

	@Override
	public void onTalktoScene4(String file) {
		mMsgTag = "4";
		sendMsg(mMsgTag, file);
		AutoSend=false;
	}

	@Override
	public void onTalktoScene5(String file) {
		mMsgTag = "5";
		sendMsg(mMsgTag, file);
		AutoSend=false;
	}

	@Override
	public void onTalktoScene6(String file) {
		mMsgTag = "6";
		sendMsg(mMsgTag, file);
		AutoSend=false;
	}

	@Override
	public void onTalktoScene7(String file) {
		mMsgTag = "7";
		sendMsg(mMsgTag, file);	
	    AutoSend=false;
	}

	@Override
	public void onTalkImmediate(String file) {
		AutoSend = true;
		clearTimer();
		initTimer();
		unSendFile = file;
		timer.schedule(task, AutoTime );
	}
	
	/**
	 * 判断按下去的点是否位于view内部
	 * 
	 * @param view
	 * @param x
	 * @param y
	 * @return
	 */
	public static boolean checkDownPointerInView(View view, float x, float y) {
		int[] location = new int[2]; 
		view.getLocationOnScreen(location);
		return x >= location[0] && x <= location[0] + view.getWidth()
				&& y >= location[1] && y <= location[1] + view.getHeight();
	}
	
	private VoiceMenu.IVoiceRecord voicelistner = new VoiceMenu.IVoiceRecord() {
		private ObjectAnimator animator;

		@Override
		public void onTimerRun() {
			Log.d("frag", "onTimerRun");
			// Counts down 0.1 per tick from 9.9. Float rounding can leave a tiny negative value at
			// the end, which shows as "0.0", and 0.5 shows as "0.5" through the "0" prefix.
			maxrecordtime = (float) (maxrecordtime - 0.1);
			if (maxrecordtime < 0) {
				tv_time_dec.setText("0.0");
			} else if (maxrecordtime < 1.0f) {
				tv_time_dec.setText("0" + decimalFormat.format(maxrecordtime));
			} else {
				tv_time_dec.setText("" + decimalFormat.format(maxrecordtime));
			}
		}

		@Override
		public void onRecordStart() {
			// Menu sliding stays off while recording and is turned back on only in onRecordEnd,
			// not in onAttachMaxTime.
			mActivity.mSlidingMenu.setSlidingEnabled(false);
			// 录音时停止当前语音播放
			stopPlayVoice(2);
			Log.d("frag", "onRecordStart");
			// Rotates 0 to 360 * 9.9 / 4 = 891 degrees over 9900 ms, a constant 90 degrees per
			// second with the linear interpolator.
			animator = ObjectAnimator.ofFloat(white_dot_circle, "rotation",
					new float[] { 0, 360 * NUM / 4.0f });

			animator.setInterpolator(new LinearInterpolator());
			animator.setDuration(RECORD_TIME);
			animator.start();
			maxrecordtime = NUM;
			tv_time_dec.setText("" + NUM);
			white_dot_circle.setVisibility(View.VISIBLE);
			rl_timer.setVisibility(View.VISIBLE);
		}

		@Override
		public void onRecordEnd() {
			mActivity.mSlidingMenu.setSlidingEnabled(true);
			Log.d("frag", "onRecordEnd");
			white_dot_circle.setVisibility(View.GONE);
			rl_timer.setVisibility(View.GONE);
		}

		@Override
		public void onAttachMaxTime() {
			white_dot_circle.setVisibility(View.GONE);
			rl_timer.setVisibility(View.GONE);
		}

		@Override
		public void onVoiceMenuOpened() {
			// Alpha 0x99 (153 of 255) dims the layer about 60 percent black; onVoiceMenuClosed
			// sets alpha 0 again.
			rl_voice_layer.setBackgroundColor(Color.argb(0x99, 0, 0, 0));
		}

		@Override
		public void onVoiceMenuClosed() {
			rl_voice_layer.setBackgroundColor(Color.argb(0x00, 0, 0, 0));
		}
	};
	
	private void initTimer() {
		// A daemon Timer; its task only posts what 1 to timerHandler so the send runs on the main
		// thread.
		timer = new Timer(true);
		task = new TimerTask() {

			@Override
			public void run() {
				Message message = new Message();
				message.what = 1;
				timerHandler.sendMessage(message);
			}
		};
	}
	
	// A cancelled TimerTask cannot be scheduled again, so initTimer must build new ones after
	// this.
	private void clearTimer() {
		if (timer != null) {
			timer.cancel();
		}
		timer = null;
		if (task != null) {
			task.cancel();
			task = null;
		}
	}
	
	Handler timerHandler = new Handler() {
		// msg.what is not checked; the tag is set to "7" and the timer is cleared whether or not
		// AutoSend allowed the send.
		public void handleMessage(Message msg) {
			mMsgTag = "7";
			if (AutoSend) {
				voicemenu.setClose7Button(true);
				sendMsg(mMsgTag, unSendFile);
			}
			clearTimer();
		}
	};
	
	/*
	 * 下载个人图片
	 */
	class DownloadPicThread implements Runnable {
		/**
		 * Runs on its own thread. Only when downloadFile reports true is fl_chatlist asked to
		 * reload the picture for friendUserId; exceptions are printed.
		 */
		boolean isneedreflash=false;
		String picUrl;
		long friendUserId;
		public DownloadPicThread(long fUserId,String mpicUrl) {
			picUrl=mpicUrl;
			friendUserId=fUserId;
		}

		@Override
		public void run() {
			try {
				boolean reflash=CommonUtils.downloadFile(picUrl, "P");
				if(reflash){
					isneedreflash=true;
					fl_chatlist.UpdateImage(friendUserId);
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 下载语音
	 */
	class DownloadVoiceThread implements Runnable {
		/**
		 * Works through the list given to the constructor, here lobbyMsg.mLobbyMsgList from the
		 * callback. When done it always signals loadHandler, even after an exception.
		 */
		List< LobbyMessage > voiceList;
		boolean isneedreflash=false;
		public DownloadVoiceThread(List< LobbyMessage > mVoiceList) {
			voiceList = mVoiceList;
		}

		@Override
		public void run() {
			// 本地文件已存在且非空时跳过下载
			try {
				L.d("dbg 下载","thread 中  下载语音文件开始:"+TimeUtil.getServerTime());
				 for (int i = 0; i < voiceList.size(); i++) {
					LobbyMessage voiceMsg = voiceList.get(i);
					
					final String voiceUrl=voiceMsg.content_url;
					// Messages with a null or empty content_url are skipped.
					if(voiceUrl!=null&&!"".equals(voiceUrl)){
						String newpath= (voiceUrl.hashCode())+"";
						newpath =  newpath.replaceAll("-", "_");
						String pathName= PATH+newpath+".amr";
						File vfile = new File(pathName); 
						// One download attempt when the file at the hashed path has no content yet.
						// A failure is dropped and the next file follows.
						if (vfile.length() == 0) {
							try {
								CommonUtils.downloadfileNew(voiceMsg, voiceUrl, "S");
							} catch (Exception e) {
							}
			
						}
					}
				 }
			} catch (Exception e) {
				e.printStackTrace();
			}
			L.d("dbg 下载","下载完成语音文件:"+TimeUtil.getServerTime());
			// Sends what 0 to MyHandler, which clears local placeholders and re-renders once
			// downloads finish.
			loadHandler.sendEmptyMessage(0);
		}
	}
	
	// Created in onCreateView with the no-argument constructor, so it uses the looper of that
	// thread. On any message it drops local placeholders and refreshes, but only when the pool is
	// non-empty.
	class MyHandler extends Handler{
		public MyHandler(){}
		public MyHandler(Looper looper){super(looper);}

		@Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(message_pool!=null&&message_pool.size()>0){
            	for (int i = 0; i < message_pool.size(); i++) {
    				LobbyMessage vMsg = message_pool.get(i);
    				if (vMsg.isLocal) {
    					message_pool.remove(i);
    					i--;
    				}
    			}
    			
    			L.d("dbg 下载","更新界面时间:"+TimeUtil.getServerTime());
    			refreshMessage(message_pool);
            }
         }
    }
}
