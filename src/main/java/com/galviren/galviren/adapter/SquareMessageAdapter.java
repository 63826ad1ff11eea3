/*
 * Binds a list of LobbyMessage items to chat rows in a ListView, and every row is bound as a voice
 * clip. Rows sent by the current user use the out layout with the clip icon on the right; all
 * other rows use the in layout with the icon on the left. Tapping a clip animates its icon through
 * the single shared animDrawable and passes content_text to playMusic, which drives the one shared
 * MediaPlayer; on incoming rows the tap also marks the message read. Tapping an avatar passes a
 * snapshot of it to the PersonListFrameLayout. Each holder that getView builds is kept in
 * mViewHolder, so a click can find its row's message by tag.
 */
package com.galviren.galviren.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galviren.galviren.CftApplication;
import com.galviren.galviren.R;
import com.galviren.galviren.activity.chat.PersonListFrameLayout;
import com.galviren.model.LobbyMessage;
import com.galviren.utils.CommonUtils;
import com.galviren.utils.L;
import com.galviren.utils.TimeUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SquareMessageAdapter extends BaseAdapter {
	private CftApplication cftApp;
	private PersonListFrameLayout fl_chatlist;
	private FrameLayout fl_personlist;
	private Context context;
	private LayoutInflater inflater;
	private List<LobbyMessage> items;
	/**
	 * Points at the icon of the row played last; playMusic's completion listener and error path
	 * stop whatever it points at by then.
	 */
	private AnimationDrawable animDrawable;
	/**
	 * Public and shared by all rows; it holds whichever clip was started last.
	 */
	public MediaPlayer mMediaPlayer = new MediaPlayer();
	/**
	 * Reassigned on every getView call to the row being bound, so the listeners capture their own
	 * final copies instead of reading this field later.
	 */
	private LobbyMessage message;
	private String mapcontent = "";

	public final static String TEXT = "T";// 消息类型文本
	public final static String PIC = "P";// 消息类型图片
	public final static String SOUND = "S";// 消息类型语音
	public final static String LOCATION = "M";// 消息类型位置
	/**
	 * Grows by one holder on every getView call, rebinds included; the clip click handler searches
	 * it linearly for holders whose tag matches the tapped row.
	 */
	private ArrayList<ViewHolder> mViewHolder = new ArrayList<ViewHolder>();

	private ListView adapterList;
	private String mUserID;
	private String nickname;

	private static final String PATH = "/sdcard/MyVoiceForder/Record/";
	private static final String PATHIMG = "/sdcard/MyImageForder/Record/";

	public SquareMessageAdapter(Context context, List<LobbyMessage> items,
			String UserID, PersonListFrameLayout chatlistLayout,	FrameLayout personlist,
			ListView adapterList) {
		this.context = context;
		this.items = items;
		this.adapterList = adapterList;
		this.mUserID = UserID;
		this.fl_chatlist=chatlistLayout;
		this.fl_personlist=personlist;
		cftApp=CftApplication.getInstance();
	}

	public void setDataSet(List<LobbyMessage> data) {
		items = data;
		notifyDataSetChanged();
	}

	public void refreshList(List<LobbyMessage> items) {
		this.items = items;
		notifyDataSetChanged();
		// Scrolls to the newest message: with 20 items it selects index 19.
		adapterList.setSelection(items.size() - 1);
	}

	public int getCount() {
		return (items == null) ? 0 : items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		// The position doubles as the id, so ids shift whenever the list changes.
		return position;
	}

	/**
	 * tag holds the constant 2130837755 plus the row position, the same number set as the row
	 * view's tag, which is how a clicked row is matched back to its holder and message.
	 */
	static class ViewHolder {
			ImageView userImage;
			TextView dateView;
			TextView nameView;
			TextView msgView;			
			Integer tag;			
			LobbyMessage immessage;
	}

	/**
	 * Own messages (sender id equal to mUserID) use the out layout and the rest use the in layout,
	 * so mUserID must parse as a long. Without both ids the row takes the in layout.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		if (inflater == null) {
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		message = items.get(position);

		if (message == null || "".equals(message)) {
			return null;
		}
		
		Intent itn = new Intent();
		if (convertView != null && convertView.getTag(2130837755 + position) != null) {
			holder = (ViewHolder) convertView.getTag();
		} else {

			if ((mUserID == null) || ("".equals(mUserID))
					|| (message.send_user_id == 0)) {
				convertView = inflater.inflate(
						R.layout.formclient_chat_in, null);
		} else if (Long.parseLong(mUserID) == (message.send_user_id)) {
				convertView = inflater.inflate(
						R.layout.formclient_chat_out, null);
		} else {
				convertView = inflater.inflate(
						R.layout.formclient_chat_in, null);
			}

			holder = new ViewHolder();
			holder.userImage = (ImageView) convertView
					.findViewById(R.id.from_head);

			holder.dateView = (TextView) convertView
					.findViewById(R.id.formclient_row_date);
			holder.msgView = (TextView) convertView
					.findViewById(R.id.formclient_row_msg);
			holder.nameView = (TextView) convertView
					.findViewById(R.id.tv_nick_name);

			holder.immessage = message;
			holder.tag = 2130837755 + position;
			// The row view's plain tag gets the same number as holder.tag; the clip click reads it
			// back from the row to find this holder.
			convertView.setTag(2130837755 + position);

		}
		mViewHolder.add(holder);
		
		String sendtime = TimeUtil.chatTime(message.send_time);
		holder.dateView.setText(sendtime);

		try {
				// mUserID must parse here as well; if it is null or not a number, the catch below
				// prints the error and the row is returned with only its date set.
				if(Long.parseLong(mUserID) != message.send_user_id){
					String mediaFile = CommonUtils.getLobbyMediaPath(items,
							message.content_text);

					final String voiceFileDir = message.content_text;
					String newpath = (voiceFileDir.hashCode() + "")
							.replaceAll("-", "_");
					String pathName = PATH + newpath + ".amr";
					final File file = new File(pathName);
					holder.userImage.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Walks up two parents from the tapped avatar to the row and finds the
							// avatar again there.
							ImageView userImage= (ImageView) ((View)v.getParent().getParent()).findViewById(R.id.from_head);
							userImage.setDrawingCacheEnabled(true); // 开启缓存
							// Incoming avatars also reveal the person list before the social and
							// personal anchors are added.
							fl_personlist.setVisibility(View.VISIBLE);
							fl_chatlist.addSocialChatAnchor();
							fl_chatlist.addPersonalChatAnchor(userImage.getDrawingCache());
							userImage.setDrawingCacheEnabled(false); // 关闭缓存
						}
					});

					// This left icon is later cast to AnimationDrawable, so voice_left has to be
					// an animation drawable.
					holder.msgView
							.setCompoundDrawablesWithIntrinsicBounds(
									R.drawable.voice_left, 0, 0, 0);
					final ViewHolder currentviewholder = holder;
					holder.msgView.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							ViewHolder viewholder = new ViewHolder();
							// The row is two parents up from the message view; its tag is the
							// offset-plus-position number set when the row was inflated.
							View fview = (View) v.getParent().getParent();
							int index = Integer.parseInt(fview.getTag().toString());
							int len=mViewHolder.size();
							// Every recorded holder with that tag is marked read, duplicates
							// included, and the last match supplies immessage; with no match,
							// immessage stays null.
							for(int i=0;i<len;i++){
								if(mViewHolder.get(i).tag==index){
									viewholder=mViewHolder.get(i);
									mViewHolder.get(i).immessage.isread=1;
								}
							}
							LobbyMessage immessage=viewholder.immessage;
							// Stops the row that was playing before on its resting frame, the last of
							// its list, so only one row animates at a time.
							if (animDrawable != null) {
								animDrawable.stop();
								animDrawable.selectDrawable(animDrawable.getNumberOfFrames() - 1);
	                        }
							// Animates the holder captured when the row was bound, not the one
							// found by tag.
							animDrawable = (AnimationDrawable)currentviewholder.msgView.getCompoundDrawables()[0];
							animDrawable.start();
							// content_text is passed straight to the player as its data source
							// path.
							playMusic(voiceFileDir);
						}
					});

				}else{
					// 自己说的话
					String mediaFile = CommonUtils.getLobbyMediaPath(items,
							message.content_text);
					final String voiceFileDir = message.content_text;
					String newpath = (voiceFileDir.hashCode() + "")
							.replaceAll("-", "_");
					String pathName = PATH + newpath + ".amr";
					final File file = new File(pathName);

					// Turns an img src that holds a drawable id in decimal back into that
					// drawable, sized to its intrinsic bounds.
					Html.ImageGetter imageGetter = new Html.ImageGetter() {

						@Override
						public Drawable getDrawable(String source) {  
  
	                        int rId = Integer.parseInt(source); 
	                        Drawable drawable = context.getResources().getDrawable(rId);  
	                        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());  
	                        return drawable;  
	                    }   
					};

					final ViewHolder currentHolder = holder;
					holder.userImage.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							currentHolder.userImage.setDrawingCacheEnabled(true); // 开启缓存
							fl_chatlist.addSocialChatAnchor();
							fl_chatlist.addPersonalChatAnchor(currentHolder.userImage.getDrawingCache());
							currentHolder.userImage.setDrawingCacheEnabled(false); // 关闭缓存
						}
					});

					
					// Shows the static playing frame inline as HTML until the first tap; the src
					// is the decimal id of voice_playing_right03, which imageGetter parses back.
					holder.msgView.setText(Html.fromHtml("<img src=\"" + R.drawable.voice_playing_right03 + "\" />", imageGetter, null));

					final ViewHolder currentviewholder = holder;		
					holder.msgView.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {
							// The tap clears the inline image and moves the icon into the right
							// compound slot, index 2, where it can be animated.
							currentviewholder.msgView.setText("");
							currentviewholder.msgView.setCompoundDrawablesWithIntrinsicBounds(0, 0,
									R.drawable.voice_right, 0);

                            if (animDrawable!=null) {
                            	animDrawable.stop();
                            	animDrawable.selectDrawable(animDrawable.getNumberOfFrames() - 1);
                            }
                            animDrawable = (AnimationDrawable)currentviewholder.msgView.getCompoundDrawables()[2];
                            animDrawable.start();
							playMusic(voiceFileDir);
						}
					});
				}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;
	}

	/**
	 * One shared player, so starting a clip always stops the one already playing. reset() returns
	 * the player to idle, which setDataSource needs. prepare() blocks until the file is ready. A
	 * failure is printed and stops the animation the click started.
	 */
	public void playMusic(String name) {
		try {
			if (mMediaPlayer.isPlaying()) {
				mMediaPlayer.stop();
			}
			mMediaPlayer.reset();
			mMediaPlayer.setDataSource(name);
			mMediaPlayer.prepare();
			mMediaPlayer.start();
			// Left and right volume scalars on the 0 to 1 scale, applied after playback has
			// started.
			mMediaPlayer.setVolume(0.81f, 0.82f);
			// Resets whatever animDrawable points at when the clip ends, which is the icon of the
			// row tapped most recently.
			mMediaPlayer
					.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

						@Override
						public void onCompletion(MediaPlayer mp) {
							L.d("hxh", "播放完毕");
							animDrawable.stop();
							animDrawable.selectDrawable(animDrawable.getNumberOfFrames() - 1);

						}
					});
		} catch (Exception e) {
			e.printStackTrace();
			if (animDrawable != null)
				animDrawable.stop();
		}
	}
}
