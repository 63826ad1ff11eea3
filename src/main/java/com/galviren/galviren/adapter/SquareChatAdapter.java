/*
 * Binds the square's chat messages to list rows and plays their voice clips through one shared
 * MediaPlayer, both on tap and automatically. refreshList swaps in the data, keeps the newest
 * itemMaxSize entries and updates the location used for row distances. A second later it runs
 * playUnRead, which plays the first downloaded message newer than the persisted readMsgId. Each
 * completion listener posts to loadHandler, which calls playUnRead again, so unread clips play in
 * a chain until none remain or isplaying or the square flag blocks it. playId, AnimImage,
 * voiceImage and animDrawable track the playing row; getView and cancelanim use them to choose
 * between the animated and the still voice icon.
 */
package com.galviren.galviren.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.model.LatLng;
import com.engine.pub.DatasConfig;
import com.galviren.galviren.MainActivity;
import com.galviren.galviren.R;
import com.galviren.galviren.activity.chat.PersonInfoActivity;
import com.galviren.galviren.activity.chat.PersonListFrameLayout;
import com.galviren.galviren.activity.server.BDLBSHelper;
import com.galviren.galviren.fragment.SquareFragment;
import com.galviren.galviren.wxapi.WXShareActivity;
import com.galviren.galviren.wxapi.wxserver.ShareContent;
import com.galviren.galviren.wxapi.wxserver.ShareContentWebpage;
import com.galviren.model.LobbyMessage;
import com.galviren.model.Person;
import com.galviren.pub.pubContans;
import com.galviren.utils.CommonUtils;
import com.galviren.utils.DensityUtil;
import com.galviren.utils.L;
import com.galviren.utils.TimeUtil;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalBitmap;

@SuppressLint("NewApi")
public class SquareChatAdapter extends BaseAdapter{

	/**
	 * Cached voice clips live here, named from the hash of their content URL, as built in
	 * playUnRead and playMusic.
	 */
	private static final String PATH = "/sdcard/MyVoiceForder/Record/";
	
	public static final String TEXT="T"; //文本
	public static final String PIC="P"; //图片
	/**
	 * SOUND is the type passed to CommonUtils.isFileexist when playMusic checks for a cached clip.
	 */
	public static final String SOUND="S"; //声音
	public static final String LOCATION="M"; //位置
	
	/**
	 * msg_id of the message whose clip is playing, or -1 when none; getView and the layout
	 * listener compare each row against it.
	 */
	private long playId = -1;
	
	/**
	 * Views of the row that last started animating; cancelanim resets these, and since rows are
	 * recycled they may by then show another message.
	 */
	private ImageView AnimImage; 
	private ImageView voiceImage;
	
	/**
	 * Sending spinner of the most recently bound local message.
	 */
	private AnimationDrawable sendDrawable;
	private AnimationDrawable animDrawable;
	private Context context;
	private ListView adapterList;
	private List<LobbyMessage> items;
	private LayoutInflater inflater;
	private FinalBitmap bitmapManager;
	/**
	 * Scratch fields overwritten on each getView call.
	 */
	private LobbyMessage message;
	private String MsgTag;
	private View view;
	/**
	 * Both popups are inflated once and reused; view and shareview hold their content.
	 */
	private PopupWindow popupWindow;
	private TextView shieldTV;
	private TextView infoTV;
	/**
	 * Sender id for the info popup; its listeners read it at click time, so they act on the latest
	 * long-pressed user.
	 */
	private long shieldid;
	/**
	 * Any message to it runs playUnRead; the completion listeners post to it to chain playback.
	 */
	protected MyHandler loadHandler;
	/**
	 * Latest holder per (int) msg_id, filled by getView and read by playUnRead.
	 */
	private  Map<Integer, ViewHolder> holderMap;
	private String mUserID;
	private PersonListFrameLayout fl_chatlist;
	/**
	 * One player shared by tap and auto playback; starting any clip resets it, which cuts off the
	 * one before.
	 */
	public MediaPlayer mMediaPlayer = new MediaPlayer();
	private View shareview;
	private PopupWindow popshareWindow;
	protected ShareContent sharecontent;
	private SquareFragment squareFragment;
	private boolean isSquareFragment = true;
	public static final int itemMaxSize = 100;
	
	/**
	 * Replaces the handler that receives avatar taps as what 1 and whose case 2 stops playback.
	 */
	public void setHandler(Handler mHandler){
		handler = mHandler;
	}
	
	/**
	 * Default handler: what 2 stops playback; any other code, including the what 1 sent on avatar
	 * taps, is ignored.
	 */
	public Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 2:
				stopVoice();
				break;
			}
		};
	};
	
	/**
	 * Clears a running row animation, if one has been set, before the media stops. A voice played
	 * for an unbound row has no animation but is stopped all the same.
	 */
	private void stopVoice(){
		if(animDrawable!=null){
			if (animDrawable.isRunning()) {
				playId = -1;
				cancelanim();
				notifyDataSetChanged();
			}
		}
		if(mMediaPlayer.isPlaying()){
			mMediaPlayer.stop();
			isplaying = false;
		}
		
	}
	
	/**
	 * When false, playUnRead does nothing, so automatic playback is paused.
	 */
	public void isSquareFragment(boolean isSquare){
		isSquareFragment = isSquare;
	}
	
	/**
	 * Clears the flag that blocks playUnRead, so auto-play can start again.
	 */
	public void resetPlayStatus(){
		isplaying = false;
	}
	
	private SharedPreferences pref;
	
	/**
	 * Restores readMsgId from preferences so auto-play resumes after the last played message
	 * across restarts. The context must be a MainActivity, since the bitmap loader is taken from
	 * it. The fragment gets this adapter's handler so it can send the stop code 2.
	 */
	@SuppressLint("UseSparseArrays")
	public SquareChatAdapter(SquareFragment Fragment,Context context, List<LobbyMessage> items,String UserID,PersonListFrameLayout chatlistLayout,FrameLayout personlist,FrameLayout contentfl,ListView adapterList) {
		this.squareFragment = Fragment;
		this.context = context;
		this.items = items;
		this.adapterList = adapterList;
		this.mUserID = UserID;
		this.fl_chatlist = chatlistLayout;
		pref = context.getSharedPreferences(pubContans.PREF_NAME, Context.MODE_PRIVATE); 
		readMsgId =  pref.getLong("readMsgId", -1);
		bitmapManager = ((MainActivity)context).getBitmapManager();	
		this.lbsHelper = BDLBSHelper.getinstance(context);
		holderMap = new HashMap<Integer, ViewHolder>();
		loadHandler = new MyHandler();
		
		squareFragment.setHandler(handler);
	}
	
	// drops the oldest messages so that at most itemMaxSize remain
	private void changeItemSize(){
		// Example: 103 items lose indexes 0 to 2, the first three in list order. The removal
		// changes the list the caller passed in, since items refers to it.
		while(items.size()>itemMaxSize)
			items.remove(0);
	}
	
	/**
	 * Unlike refreshList, this leaves location, scroll position and auto-play untouched.
	 */
	public void setDataSet(List<LobbyMessage> data){
		items = data;
		if(data.size()>itemMaxSize)
			changeItemSize();
		notifyDataSetChanged();
	}
	
	public void refreshList(List<LobbyMessage> items){
	
		 // With no fix from the helper, the previous LocalLat and LocalLon stay, and these start
		 // at 0.
		 latlng = lbsHelper.getBDLocationLatLng();
		 if(latlng!=null){
			 LocalLat = latlng.latitude;
			 LocalLon = latlng.longitude;
		 }
		
		this.items = items;
		if(items.size()>itemMaxSize)
			changeItemSize();
		notifyDataSetChanged();
		// Auto-play starts 1000 ms after the refresh. playUnRead returns at once if audio is
		// already playing.
		loadHandler.postDelayed(runnable, 1000);
		
		// Scrolls to the last entry, the newest message.
		adapterList.setSelection(items.size() - 1);
		
	}
	
	
	/**
	 * Highest msg_id auto-played so far, persisted under "readMsgId"; -1 before any.
	 */
	private long readMsgId = -1;
	/**
	 * Only carries the scan's decision to the play step inside playUnRead.
	 */
	private boolean iscontinue = false;
    /**
     * True from a clip's start until it completes or is stopped; while true, playUnRead returns at
     * once.
     */
    private boolean isplaying = false;
    /**
     * Last known position, used by getView for each row's distance.
     */
    private double LocalLat;
	private double LocalLon;
	private LatLng latlng;
	private BDLBSHelper lbsHelper;	
	
	Runnable runnable = new Runnable() {		
		@Override
		public void run() {		
			playUnRead();
		}
	};
	
	/**
	 * Picks the next clip for auto-play and starts it. Only other users' non-local messages count.
	 * The first in list order with msg_id above readMsgId is marked isDowned; if its download
	 * succeeded it becomes readMsgId and plays, otherwise the scan goes on. Example: readMsgId 40,
	 * id 41 not downloaded and 42 downloaded: 42 plays and 42 is stored.
	 */
	private void playUnRead(){	
		   if(!isSquareFragment||isplaying) return;
		   iscontinue = false;
		   LobbyMessage curmsg = new LobbyMessage();
		   String voiceFile = "";
		   Editor editor = pref.edit();
		
			for(int i = 0;i<items.size();i++){
				if(items.get(i).isLocal){  //step1 本地消息，不需要先缓存之后播放
					iscontinue = false;		
					continue;
				}
				if(mUserID.equals(""+items.get(i).send_user_id)){  //step2 用户自己的声音，不需要播放
					iscontinue = false;			
					continue;
				}
				
				LobbyMessage item = items.get(i);
				if(readMsgId < item.msg_id){ //step3 新的声音
					curmsg = item;
					curmsg.isDowned = true;
					if(item.isDownSuccess){ //step4 声音取到，跳出循环播放该声音					
						readMsgId = item.msg_id;
						voiceFile = item.content_url;
						
						iscontinue = true;
						break;
					}
				}else if(readMsgId == items.get(items.size()-1).msg_id){ //已读所有声音
					iscontinue = false;
					break;
				}

			}
			
			// Saved on every call, even when nothing new plays.
			editor.putLong("readMsgId", readMsgId);
			editor.commit();
      
			if(iscontinue){
		        // File name rule shared with playMusic: a hash of -12345 becomes "_12345", giving
		        // PATH + "_12345.amr".
		        String newpath = (voiceFile.hashCode()+"").replaceAll("-", "_");
		        String pathName = PATH+newpath+".amr";
		        File file = new File(pathName);
		        Uri rui = Uri.fromFile(file);
		        // Finds the row last bound for this message, if it is still on screen.
		        ViewHolder vtholder = holderMap.get((int)readMsgId);
				try {
					if(vtholder!=null){
					
					    vtholder.AnimImage.setVisibility(View.VISIBLE);		
					    vtholder.voiceImage.setVisibility(View.GONE);	
					    // Stops the previous row's animation before the fields are pointed at this
					    // row.
					    cancelanim();
					    AnimImage = vtholder.AnimImage;
						voiceImage = vtholder.voiceImage;
						animDrawable = (AnimationDrawable)vtholder.AnimImage.getDrawable();	 
						animDrawable.start();
						playId = vtholder.immessage.msg_id;
						
						// reset returns the shared player to idle so a new data source can be set
						// whatever state it was in.
						mMediaPlayer.reset();
						mMediaPlayer.setDataSource(context, rui);
						mMediaPlayer.prepare();
						mMediaPlayer.start();
						isplaying = true;
						mMediaPlayer.setVolume(0.81f, 0.82f);
						mMediaPlayer.setOnCompletionListener(new OnCompletionListener() {		
							@Override
							public void onCompletion(MediaPlayer mp) {
								
								cancelanim();
								isplaying = false;
								playId = -1;
								notifyDataSetChanged();
								
								// On completion the handler runs playUnRead again, which moves on
								// to the next unread message.
								loadHandler.sendEmptyMessage(0);
							}
						});
					}else{
					    // No bound row: the clip plays without animation and playId is left as it
					    // was.
					    mMediaPlayer.reset();
						mMediaPlayer.setDataSource(context, rui);
						mMediaPlayer.prepare();
						mMediaPlayer.start();
						isplaying = true;
						mMediaPlayer.setVolume(0.81f, 0.82f);
						mMediaPlayer.setOnCompletionListener(new OnCompletionListener() {		
							@Override
							public void onCompletion(MediaPlayer mp) {
							
								isplaying = false;					
								loadHandler.sendEmptyMessage(0);
							}
						});
					}
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
			}
       
		
	}
	
	/**
	 * Runs playUnRead for any message whatever its what code, after clearing iscontinue. The
	 * no-argument constructor binds it to the looper of the creating thread.
	 */
	class MyHandler extends Handler{

		public MyHandler() {
			super();
		}

		public MyHandler(Looper Looper) {
			super(Looper);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			iscontinue = false;
			playUnRead();
		}
		
	}

	@Override
	public int getCount() {
		// A null list counts as empty.
		return (items==null)?0:items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is the position, not the msg_id.
		return position;
	}
	/**
	 * Binds one message to a row: the user's own messages get the outgoing layout and all others
	 * the incoming one. It sets the avatar frame, tag icon, time, name and distance, and attaches
	 * the click handlers. An exception thrown while doing so is swallowed, leaving the row partly
	 * bound.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		
		if (inflater == null)
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
		message = items.get(position);
		  if(message!=null&&!"".equals(message)){
			 BigDecimal coor_lat = new BigDecimal(message.coor_lat);
			 BigDecimal coor_lng = new BigDecimal(message.coor_lng);
			 // Distance from the last known position to the message's coordinates; rows show it
			 // truncated, so 152.9 shows as 152.
			 double distince = BDLBSHelper.DistanceOfTwoPoints(LocalLat, LocalLon, coor_lat.doubleValue(), coor_lng.doubleValue());
			 ViewHolder holder;
			 if(convertView != null&& convertView.getTag((int)message.msg_id) != null) {
			    holder = (ViewHolder) convertView.getTag();    
			 } else {
				
				// A missing user id or a sender id of 0 both fall back to the incoming layout.
				if(mUserID == null||"".equals(mUserID) || message.send_user_id==0){
					convertView = inflater.inflate(R.layout.formclient_chat_in,null);
				} else if (Long.parseLong(mUserID) == message.send_user_id) {//用户自己发送的消息
					convertView = inflater.inflate(R.layout.formclient_chat_out,null);		
				} else {
					convertView = inflater.inflate(R.layout.formclient_chat_in,null);				
				}
				holder = new ViewHolder();		
							
				holder.headBg = (LinearLayout) convertView.findViewById(R.id.head_bg);
				holder.userImage = (ImageView) convertView.findViewById(R.id.from_head);
				holder.dateView = (TextView) convertView.findViewById(R.id.formclient_row_date);
				holder.msgView = (RelativeLayout) convertView.findViewById(R.id.formclient_row_msg);		
				holder.voiceImage = (ImageView) convertView.findViewById(R.id.voice_img);
				holder.AnimImage = (ImageView) convertView.findViewById(R.id.voice_anim);
				holder.nameView = (TextView) convertView.findViewById(R.id.tv_nick_name);
				holder.distinceView = (TextView) convertView.findViewById(R.id.tv_distance);
				holder.imageSend = (ImageView) convertView.findViewById(R.id.anim_sending);
				holder.immessage = message;

				// Local messages show a sending animation taken from the view's background
				// drawable.
				if(message.isLocal){				
					holder.imageSend.setVisibility(View.VISIBLE);		
					sendDrawable = (AnimationDrawable)holder.imageSend.getBackground();
	                sendDrawable.start();
				}	else{
					holder.imageSend.setVisibility(View.GONE);
				}	
									
				holder.tag = (int) message.msg_id;
				convertView.setTag(Integer.valueOf((int) message.msg_id));
			}
			 
			 final ViewHolder finalHolder = holder;
			 final View finalView = convertView;
			 ViewTreeObserver vto = holder.AnimImage.getViewTreeObserver();
			 // After each layout pass, restores the animation on the row whose message is playing.
			 // The drawable is stopped and then started, so a rebound row resumes animating. Once
			 // the list has let go of the row, the listener removes itself from the window.
			 vto.addOnGlobalLayoutListener (new OnGlobalLayoutListener() {
			     @SuppressWarnings("deprecation")
				@Override
			     public void onGlobalLayout() {
			 			if(finalView.getParent() != adapterList){
			 				adapterList.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			 				return;
			 			}
			 			if(playId == finalHolder.immessage.msg_id){
			 				if(mMediaPlayer.isPlaying()){
			 					finalHolder.AnimImage.setVisibility(View.VISIBLE);		
			 					finalHolder.voiceImage.setVisibility(View.GONE);	 							
			 					AnimImage = finalHolder.AnimImage;
			 					voiceImage = finalHolder.voiceImage;
								animDrawable = (AnimationDrawable)finalHolder.AnimImage.getDrawable();	 
								animDrawable.stop();
								animDrawable.start();

							}else{
								isplaying = false;
								cancelanim();
							}						
						}

			     }
			    });
			 
			 // Only the playing row shows the animation; if its clip has already stopped, the
			 // shared playback state is cleared instead.
			 if(playId == holder.immessage.msg_id){
				 if(mMediaPlayer.isPlaying()){
					    holder.AnimImage.setVisibility(View.VISIBLE);		
					    holder.voiceImage.setVisibility(View.GONE);					
				 }else{
						isplaying = false;
						cancelanim();
				 }					
			 }else{
				 holder.AnimImage.setVisibility(View.GONE);		
				 holder.voiceImage.setVisibility(View.VISIBLE);	
			 }			
			
			 // Keeps the latest holder for each (int) msg_id, so playUnRead can animate the
			 // matching row.
			 holderMap.put((int) message.msg_id, holder);
			 // A sex of "W" gets the head_girl frame; null or anything else gets head_boy.
			 if(message.send_user_sex!=null && message.send_user_sex.equals("W")){//设置头像外框
				 holder.headBg.setBackground(context.getResources().getDrawable(R.drawable.head_girl));
			 }else{
				 holder.headBg.setBackground(context.getResources().getDrawable(R.drawable.head_boy));
			 }
			 
			 // A missing tag defaults to "7"; tags outside 1 to 7 leave whatever icon the layout
			 // or an earlier binding set.
			 MsgTag = message.msg_tag;	
			 if(MsgTag==null||"".equals(MsgTag))
				 MsgTag="7";
			if(MsgTag.equals("1")){
				holder.voiceImage.setImageResource(R.drawable.type1_n);			
			}else if(MsgTag.equals("2")){
				holder.voiceImage.setImageResource(R.drawable.type2_n);
			}else if(MsgTag.equals("3")){
				holder.voiceImage.setImageResource(R.drawable.type3_n);
			}else if(MsgTag.equals("4")){
				holder.voiceImage.setImageResource(R.drawable.type4_n);
			}			
			else if(MsgTag.equals("5")){
				holder.voiceImage.setImageResource(R.drawable.type5_n);
			}
			else if(MsgTag.equals("6")){
				holder.voiceImage.setImageResource(R.drawable.type6_n);
			}
			else if(MsgTag.equals("7")){
				holder.voiceImage.setImageResource(R.drawable.type7_n);
			}
			
		    String sendtime = TimeUtil.chatTime(message.send_time);
		    holder.dateView.setText(sendtime);	
			holder.nameView.setText(message.nick_name);	
			
			 try{
				 // Messages from others get avatar, info, share and play handlers and a visible
				 // distance; the user's own get only the play handler.
				 if(!mUserID.equals(""+message.send_user_id)){//判断消息是否为接收到的消息

					   if(message.user_pic!=null && message.user_pic.startsWith("http")){			   
						   bitmapManager.display(holder.userImage, message.user_pic);
					   }
					   String content_url = message.content_url;	
					   holder.userImage.setOnClickListener(new View.OnClickListener() {					    				  
							@SuppressLint({ "NewApi" })
							@Override
							public void onClick(View v) {
								// Sends the sender, wrapped as a Person under "person", to the
								// current handler as what 1. It then adds chat anchors to the list
								// layout with an avatar snapshot from the drawing cache, which is
								// enabled only for that capture.
								finalHolder.immessage.isread = 1;	
								LobbyMessage immessage = finalHolder.immessage;
								Person chatPerson = new Person();
								chatPerson.FriendNickName = immessage.nick_name;
								chatPerson.FriendUserID = immessage.send_user_id;
								chatPerson.FriendPic = immessage.user_pic;
								chatPerson.FriendSex = immessage.send_user_sex;
								chatPerson.userID = Long.parseLong(mUserID);
								chatPerson.FriendType = "C";
								chatPerson.NewMsgCount = 0;
								Message msg = new Message();
								Bundle bundle = new Bundle();
								bundle.putSerializable("person", chatPerson);
								msg.setData(bundle);
								msg.what = 1;
								handler.sendMessage(msg);
								finalHolder.userImage.setDrawingCacheEnabled(true);			
								fl_chatlist.addSocialChatAnchor();								
								chatPerson.bmp = finalHolder.userImage.getDrawingCache();									
								fl_chatlist.addPersonalChatAnchor(chatPerson,true);
								if(DatasConfig.APPStatus!=2){
									DatasConfig.APPStatus=2;
								}
								finalHolder.userImage.setDrawingCacheEnabled(false);												 							

							 }
						}); 
					   
					   holder.distinceView.setText(" "+(int)distince+"米");
					   holder.distinceView.setVisibility(View.VISIBLE);
					   holder.msgView.setOnClickListener(new OnClickListener() {	
							@Override
							public void onClick(View v) {	
								// Tapping toggles playback: any clip is stopped and the last
								// animated row reset, then a different row becomes playId and
								// plays, while the playing row only clears playId.
								finalHolder.immessage.isread = 1;
								
								if(AnimImage!=null){
									AnimImage.setVisibility(View.GONE);									
								}
								if(voiceImage!=null){
									voiceImage.setVisibility(View.VISIBLE);
								}
								
						    	 	if(mMediaPlayer.isPlaying()){
										mMediaPlayer.stop();
										isplaying = false;
									}
									if(animDrawable!=null){
										animDrawable.stop();
									}
									
									if(playId != finalHolder.immessage.msg_id){
										playId = finalHolder.immessage.msg_id;
										
										finalHolder.AnimImage.setVisibility(View.VISIBLE);		
										finalHolder.voiceImage.setVisibility(View.GONE);	 							
										AnimImage = finalHolder.AnimImage;
										voiceImage = finalHolder.voiceImage;
										animDrawable = (AnimationDrawable)finalHolder.AnimImage.getDrawable();	 	
										
										// The animation starts inside playMusic, and only when the
										// clip is cached.
										playMusic(finalHolder.immessage.content_url);  
										
									}else{
										playId = -1;
										cancelanim();
										notifyDataSetChanged();
									}			

						}
					
					});
					   
					holder.userImage.setOnLongClickListener(new OnLongClickListener() {
						
						@Override
						public boolean onLongClick(View v) {
							final LobbyMessage immessage = finalHolder.immessage;

							showInfoWindow(v,immessage.send_user_id,immessage.nick_name);
							
							// Returning false leaves the long press unconsumed, so the avatar's
							// click listener may also fire when the press ends.
							return false;
						}
					});
					
					holder.msgView.setOnLongClickListener(new OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {
							
							 finalHolder.userImage.setDrawingCacheEnabled(true);
							 
							 // The share content uses this message: its msg_id and sender id go
							 // into the link's state parameter, and the avatar snapshot is the
							 // image.
							 sharecontent = new ShareContentWebpage("哎呀，出大事儿了，这哥们实在太猛了",
										"胡椒是一款基于地理位置社交的app, 100万人正在玩胡椒",
										"http://share.example/share/me?state="+finalHolder.immessage.msg_id+","+finalHolder.immessage.send_user_id+"&top=1",
										 finalHolder.userImage.getDrawingCache());
							
							 finalHolder.userImage.setDrawingCacheEnabled(false);
							 
							 showShareWindow(v);
							
							return false;
						}
					});
					   
				 }else{
					 if(message.user_pic!=null && message.user_pic.startsWith("http")){			   
						   bitmapManager.display(holder.userImage, message.user_pic);
					   }
					 
					 final String voiceFileDir =  message.content_url;
					 L.d("hxh", "voiceFileDir:"+voiceFileDir);
					 holder.distinceView.setText(" "+(int)distince+"米");	
					 // The user's own rows hide the distance.
					 holder.distinceView.setVisibility(View.GONE);	
																	
    				 // Same toggle as for others' messages, with the player checked for null
    				 // first.
    				 holder.msgView.setOnClickListener(new OnClickListener() {	
							@Override
							public void onClick(View v) {	
								finalHolder.immessage.isread = 1;
								if(AnimImage!=null){
									AnimImage.setVisibility(View.GONE);									
								}
								if(voiceImage!=null){
									voiceImage.setVisibility(View.VISIBLE);
								}
								
								if(mMediaPlayer!=null){
									if(mMediaPlayer.isPlaying()){								
										mMediaPlayer.stop();
										isplaying = false;
									}
								}						
								if(animDrawable!=null){
									animDrawable.stop();
								}
								
								if(playId != finalHolder.immessage.msg_id){
									playId = finalHolder.immessage.msg_id;
									
									finalHolder.AnimImage.setVisibility(View.VISIBLE);		
									finalHolder.voiceImage.setVisibility(View.GONE);	 							
									AnimImage = finalHolder.AnimImage;
									voiceImage = finalHolder.voiceImage;
									animDrawable = (AnimationDrawable)finalHolder.AnimImage.getDrawable();	 	
									
									playMusic(finalHolder.immessage.content_url);  
									
								}else{
									playId = -1;
									cancelanim();
									notifyDataSetChanged();
								}							
				
							}
						});				
				 	}
			 }catch (Exception e) {
			}
		} else {
			return null;
		}

		return convertView;
	
	}
	 
	    /**
	     * Stops the tracked animation and swaps the tracked row back to the still icon; playId is
	     * left to the caller.
	     */
	    private void cancelanim(){
			if(animDrawable!=null){
				 if (animDrawable.isRunning()) {
				 	animDrawable.stop();
				 }
			}

			if(AnimImage!=null){
				AnimImage.setVisibility(View.GONE);				
			}
			if(voiceImage!=null){
				voiceImage.setVisibility(View.VISIBLE);
			}
			
     	}
        
        /**
         * Plays the cached clip for a content URL through the shared player. On completion it
         * clears the row state and posts to loadHandler, so auto-play continues with the next
         * unread clip. If the file is not cached, the player is only reset and nothing plays. Any
         * exception is logged.
         */
        @SuppressLint("NewApi")
        public void playMusic(String name) {
    	    try {
    	    	// Recreates the player if the field was cleared.
    	    	if (mMediaPlayer == null)
    	    	{
    	    	    mMediaPlayer = new MediaPlayer();
    	    	    
    	    	}
    	    	if (mMediaPlayer.isPlaying())
    	    	{
    	    	    mMediaPlayer.stop();
    	    	    isplaying = false;
    	    	}
    	 
    	    	mMediaPlayer.reset();
				
    	    	if(CommonUtils.isFileexist(name, SOUND)){
    	    		if(animDrawable!=null)
    	    		animDrawable.start();
    	    		String newpath = (name.hashCode()+"").replaceAll("-", "_");
    	    		String pathName = PATH+newpath+".amr";
    	    		File file = new File(pathName);
    	    		Uri rui = Uri.fromFile(file);
    	    		mMediaPlayer.setDataSource(context, rui);
    	    		mMediaPlayer.prepare();
    	    		mMediaPlayer.start();
    	    		isplaying = true;
    	    		mMediaPlayer.setVolume(0.81f, 0.82f);
    	    		mMediaPlayer.setOnCompletionListener(new OnCompletionListener() {
    	    			@Override
						public void onCompletion(MediaPlayer mp) {
    	    				isplaying = false;
    	    				playId = -1;
    	    				cancelanim();
    	    				notifyDataSetChanged();
    	    				
    	    				loadHandler.sendEmptyMessage(0);
    	    			}
					});	    		
    	    	}
    	    }catch (Exception e) {
    	       e.printStackTrace(); 	    
		}
          
        }	
        
		/**
		 * Cached row views plus the message the row was built for; tag holds that msg_id cast to
		 * int.
		 */
		static class ViewHolder { 
			 LinearLayout headBg;
			 ImageView userImage;
			 TextView nameView;
			 RelativeLayout msgView;
			 ImageView voiceImage;
			 ImageView AnimImage;
			 TextView dateView;
			 Integer tag;
			 TextView distinceView;
			 ImageView imageSend;
			 LobbyMessage immessage;
		}

		/**
		 * Shows the share popup 40 dp above the pressed view. Tapping it opens the share activity
		 * with the sharecontent set by the last long press and a push-up transition, then closes
		 * the popup.
		 */
		private void showShareWindow(View parent){
		if (popshareWindow == null) {
			shareview = inflater.inflate(R.layout.pop_share, null);		
			popshareWindow = new PopupWindow(shareview,
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		}
			popshareWindow.setFocusable(true);
			popshareWindow.setOutsideTouchable(true);
			// A background drawable is set so that touches outside the popup dismiss it.
			popshareWindow.setBackgroundDrawable(new BitmapDrawable());
			int[] location = new int[2];
			parent.getLocationOnScreen(location);
			popshareWindow.showAtLocation(parent, Gravity.NO_GRAVITY, location[0],location[1] - DensityUtil.dip2px(context, 40f));
			
			shareview.setOnClickListener(new OnClickListener() {	
				@Override
				public void onClick(View v) {
					
			       Intent intent = new Intent(context, WXShareActivity.class);
  			       Bundle bundle = new Bundle();  
  			       bundle.putSerializable("wxshare_content", sharecontent);
  			       intent.putExtras(bundle);
					context.startActivity(intent);
					
					((MainActivity) context).overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
					popshareWindow.dismiss();
					
				}
			});

		}
		
		/**
		 * Shows the per-user popup above the long-pressed avatar. "Shield" records the current
		 * time for the user in DatasConfig.shieldMap, and "info" opens PersonInfoActivity with
		 * person_id. Both listeners are attached again on each call.
		 */
		private void showInfoWindow(View parent,long frienduserid, String friendName){
			if (popupWindow == null) {		
				view = inflater.inflate(R.layout.pop_friend_info, null);
				popupWindow = new PopupWindow(view,
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		}
			shieldTV = (TextView)view.findViewById(R.id.tv_shield);
			infoTV = (TextView)view.findViewById(R.id.tv_info);
			
			popupWindow.setFocusable(true);
			popupWindow.setOutsideTouchable(true);
			popupWindow.setBackgroundDrawable(new BitmapDrawable());
			int[] location = new int[2];
			parent.getLocationOnScreen(location);
			popupWindow.showAtLocation(parent, Gravity.NO_GRAVITY, location[0],location[1] - DensityUtil.dip2px(context, 40f));
			shieldid = frienduserid;
			
			shieldTV.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					long time = System.currentTimeMillis();
					// Keyed by user id; shielding the same user again overwrites the earlier time.
					DatasConfig.shieldMap.put(shieldid, time);
					Toast.makeText(context, "对方已被您屏蔽一小时", 2000).show();
					popupWindow.dismiss();
				}
			});
			
			infoTV.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context,PersonInfoActivity.class);
					intent.putExtra("person_id", shieldid);
					context.startActivity(intent);
					popupWindow.dismiss();				
				}
			});
			
		}
}
