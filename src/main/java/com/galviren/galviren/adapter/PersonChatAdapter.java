package com.galviren.galviren.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.engine.pub.PUImageDeal;
import com.galviren.galviren.R;
import com.galviren.galviren.activity.BaseActivity;
import com.galviren.galviren.activity.chat.ChatActivity;
import com.galviren.galviren.activity.chat.ImageShower;
import com.galviren.galviren.fragment.SquareFragment;
import com.galviren.manager.MessageManager;
import com.galviren.model.PersonMessage;
import com.galviren.utils.L;
import com.galviren.utils.TimeUtil;

import java.io.File;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalBitmap;

/**
 * Chat list adapter. The row layout depends on who sent the message and its type. Voice clips play
 * from a local cache, and the handler is given to ChatActivity and SquareFragment so they can stop
 * playback.
 */
public class PersonChatAdapter extends BaseAdapter {
	private ChatActivity chatActivity;
	private ArrayList<ViewHolder> mViewHolder = new ArrayList<ViewHolder>();
	public MediaPlayer mMediaPlayer = new MediaPlayer();
	/* 语音 */
	private static final String PATH = "/sdcard/MyVoiceForder/Record/";
	/** 语言动画 **/
	private AnimationDrawable animDrawable;
	/** 发送语音 **/
	private AnimationDrawable sendDrawable;
    private String fnickname;
    private String userPic;
    private String friendPic;
	private List<PersonMessage> items;
	private LayoutInflater inflater;
	private FinalBitmap bitmapManager;

	private ListView adapterList;
	private long newTime;
	private long oldTime;
	/**
	 * 300000 ms is 5 minutes. A time header is shown only when a message is more than this far
	 * from the message before it.
	 */
	private long sumtime = 300000L;// 5分钟
	private String mUserID;
	private String mUserName;
	private Context context;
	public PersonChatAdapter(Context context, List<PersonMessage> items,
			String UserID, String NickNmae, String mUserPic,
			String fUserPic,String fNickName, ListView listView) {
		super();
		this.context = context;
		this.items = items;
		adapterList = listView;
		mUserID = UserID;
		mUserName = NickNmae;
		friendPic = fUserPic;
		fnickname = fNickName ;
		userPic = mUserPic;
		msgManager = MessageManager.getInstance(context);
		// The context must be a ChatActivity, or this cast throws ClassCastException.
		chatActivity = (ChatActivity) context;
		bitmapManager = BaseActivity.getInstance().getBitmapManager();
		bitmapManager.configLoadfailImage(R.drawable.photo_normal);
		bitmapManager.configLoadingImage(R.drawable.photo_normal);
		chatActivity.setHandler(handler);
		SquareFragment.setPersonVoiceHandler(handler);
	}

	public void setDataSet(List<PersonMessage> data) {
		items = data;
		notifyDataSetChanged();
	}

	public void refreshList(List<PersonMessage> items) {
		this.items = items;
		notifyDataSetChanged();
		// Scrolls to the newest message, the last index. With an empty list this passes -1.
		adapterList.setSelection(items.size() - 1);
	}

	public int getCount() {
		return items == null ? 0 : items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/* 显示文本，时间，表情，动画 */
	public static final String TEXT = "T";
	public static final String PIC = "P";
	public static final String SOUND = "S";
	private PersonMessage message;
	private Bitmap bp;
	private MessageManager msgManager;

	public View getView(final int position, View convertView, ViewGroup parent) {
		if (inflater == null) {
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		message = items.get(position);
		if (message == null || "".equals(message)) {
			return null;
		}
		final Intent intent = new Intent();
		ViewHolder holder;

		if (convertView == null
				|| convertView.getTag(2130837755 + position) == null) {
			// mUserID must parse as a long. This runs before the try block, so a bad value throws
			// out of getView. A message without a known sender is laid out as the friend's.
			if (mUserID != null && !"".equals(mUserID)
					&& Long.parseLong(mUserID) == message.send_user_id) {
				if (message.msg_type.equals(PIC)) {
					convertView = inflater
							.inflate(R.layout.chat_send_picture, null);
				} else {
					convertView = inflater
							.inflate(R.layout.person_chat_out, null);
				}
			} else {
				if (message.msg_type.equals(PIC)) {
					convertView = inflater.inflate(R.layout.chat_rce_picture,
							null);
				} else {
					convertView = inflater.inflate(R.layout.person_chat_in,
							null);
				}
			}
			holder = new ViewHolder();
			holder.timeLayout = (LinearLayout) convertView
					.findViewById(R.id.layout_time_head);
			holder.userImage = (ImageView) convertView
					.findViewById(R.id.from_head);
			holder.dateView = (TextView) convertView
					.findViewById(R.id.chat_time);
			holder.msgView = (TextView) convertView
					.findViewById(R.id.formclient_row_msg);
			holder.nameView = (TextView) convertView
					.findViewById(R.id.tv_nick_name);
			holder.nameView.setSelected(true);
			holder.imageMsg = (ImageView) convertView
					.findViewById(R.id.send_picture);
			holder.imageSend = (ImageView) convertView
					.findViewById(R.id.anim_sending);
			holder.noreadView = (ImageView) convertView
					.findViewById(R.id.no_read);
            if (message.isLocal) {
                holder.imageSend.setVisibility(View.VISIBLE);
                sendDrawable = (AnimationDrawable) holder.imageSend.getBackground();
                sendDrawable.start();
            }else {
                holder.imageSend.setVisibility(View.GONE);
            }
			holder.immessage = message;
			holder.tag = 2130837755 + position;
			// The plain tag holds the Integer 2130837755 + position. A voice click reads it back
			// from the row two parents above the clicked view and matches it against holder.tag.
			convertView.setTag(Integer.valueOf(2130837755 + position));
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Each bind replaces the holder an earlier bind of the same row left, so the click loop
		// finds one holder per row.
		for (int i = mViewHolder.size() - 1; i >= 0; i--) {
			if (mViewHolder.get(i).tag.equals(holder.tag)) {
				mViewHolder.remove(i);
			}
		}
		mViewHolder.add(holder);
		// The first message shows a header, and so does each message more than sumtime after the
		// one before it, whatever order the rows are bound in.
		oldTime = position == 0 ? 0 : TimeUtil.getlongtime(items.get(position - 1).send_time);

		newTime = TimeUtil.getlongtime(message.send_time);
		if (Math.abs(newTime - oldTime) > sumtime) {
			holder.dateView.setVisibility(View.VISIBLE);
			oldTime = TimeUtil.getlongtime(message.send_time);
		} else {
			holder.dateView.setVisibility(View.GONE);
		}
		String sendtime = TimeUtil.chatTime(message.send_time);
		holder.dateView.setText(sendtime);
		
		// Any exception while binding is printed, and the row is returned partly bound.
		try {
				// Compared as strings: messages from the friend use the left-side drawables, the
				// user's own use the right side.
				if(!mUserID.equals(message.send_user_id + "")){
					if (message.send_user_nick != null
							&& !"".equals(message.send_user_nick)) {
						holder.nameView.setText(message.send_user_nick);
					} else {

						holder.nameView.setText(fnickname);
					}
					if (friendPic != null && friendPic.startsWith("http")) {
						bitmapManager.display(holder.userImage,friendPic);
					}
					if (message.msg_type.equals(PIC)) {
	                    String imgFilePath = message.content_url;
	                    bitmapManager.displayforChat(holder.imageMsg, imgFilePath);
	                    final String dir = imgFilePath;
	                    holder.imageMsg.setOnClickListener(new View.OnClickListener() {
	                        @Override
	                        public void onClick(View v) {
	                            intent.putExtra("dir", dir);
	                            intent.setClass(context, ImageShower.class);
	                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                            context.startActivity(intent);
	                        }
	                    });
					} else if (message.msg_type.equals(SOUND)) {
						if (message.isread == 0) {
							holder.noreadView.setVisibility(View.VISIBLE);
						} else {
							holder.noreadView.setVisibility(View.GONE);
						}
						final String voiceFileDir = message.content_url;
						holder.msgView.setCompoundDrawablesWithIntrinsicBounds(
								R.drawable.voice_left, 0, 0, 0);
						final ViewHolder capturedHolder = holder;
						holder.msgView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The cached clip path is the hashCode of content_url with '-'
								// turned into '_'. For example, a hash of -123 gives PATH +
								// "_123.amr". This must match playMusic. A missing or empty file
								// has length 0, so the tap does nothing.
								String newpath = (voiceFileDir.hashCode() + "")
										.replaceAll("-", "_");
								String pathName = PATH + newpath + ".amr";
								File file = new File(pathName);
								if (file.length() == 0) {
									return;
								}
								ViewHolder viewholder = new ViewHolder();
								// The row view sits two parents above the clicked text view. Its
								// tag must be the position-based Integer set at inflation.
								View fview = (View) v.getParent().getParent();
								int index = Integer.parseInt(fview.getTag()
										.toString());

								for (int i = 0, len = mViewHolder.size(); i < len; i++) {
									if (mViewHolder.get(i).tag == index) {
										viewholder = mViewHolder.get(i);
										mViewHolder.get(i).immessage.isread = 1;
									}
								}
								msgManager.updateVoiceIsRead(viewholder.immessage.msg_id
										+ "");
								capturedHolder.noreadView
										.setVisibility(View.GONE);
								// Tapping while a clip plays stops it and ends the tap. Otherwise
								// the previous animation is stopped and given its resting frame
								// before the new one starts.
								if (animDrawable != null) {
									if (stopVoice()) {
										return;
									}
									animDrawable.stop();
									animDrawable.selectDrawable(animDrawable.getNumberOfFrames() - 1);
								}
								// Index 0 is the left compound drawable, set just above for
								// incoming voice. Outgoing rows use index 2, the right one.
								animDrawable = (AnimationDrawable) capturedHolder.msgView
										.getCompoundDrawables()[0];
								animDrawable.start();
								playMusic(voiceFileDir);
							}

						});
					} else {
						holder.msgView.setText(message.content_text);
					}
				}else{
					if (message.send_user_nick != null
							&& !"".equals(message.send_user_nick)) {
						holder.nameView.setText(message.send_user_nick);
					} else {
						holder.nameView.setText(mUserName);
					}

					if (userPic != null && userPic.startsWith("http")) {
						bitmapManager.display(holder.userImage, userPic);
					}
					if (message.msg_type.equals(PIC)) {
	                    String imgFilePath = message.content_url;
	                    
	                    if(!imgFilePath.startsWith("http"))
	                    {
	                        // A local file is decoded with the limits 300 and 200. If decoding
	                        // fails, the chat bubble background is shown instead, so bp is never
	                        // null below.
	                        bp = PUImageDeal.getWidthImageFromFile(imgFilePath, 300, 200);
	                        
	                        if (bp == null) {
	                            bp = BitmapFactory.decodeResource(context.getResources(), R.drawable.chatto_bg_normal);
	                        }
	                        
	                        L.d("hxh", "height  " + bp.getHeight() + "  width:" + bp.getWidth());
	                        
	                        RelativeLayout.LayoutParams linearParams = (RelativeLayout.LayoutParams) holder.imageMsg.getLayoutParams(); // 取控件imageMsg当前的布局参数
	                        
	                        // Swaps the view's width and height when the bitmap's orientation
	                        // differs from the box. For example, a 300 wide by 200 tall box
	                        // showing a bitmap 100 wide and 150 tall becomes 200 wide by 300 tall.
	                        if ((bp.getHeight() >= bp.getWidth() && linearParams.height < linearParams.width) || (bp.getHeight() < bp.getWidth() && linearParams.height >= linearParams.width)) {
	                            int temp = linearParams.height;
	                            linearParams.height = linearParams.width;
	                            linearParams.width = temp;
	                            holder.imageMsg.setLayoutParams(linearParams);// 使设置好的布局参数应用到控件
	                        }
	                        
	                        holder.imageMsg.setImageBitmap(bp);
	                    }else
	                    {
	                        bitmapManager.displayforChat(holder.imageMsg, imgFilePath);
	                    }
	                    final String dir = imgFilePath;
	                    holder.imageMsg.setOnClickListener(new View.OnClickListener() {
	                        @Override
	                        public void onClick(View v) {
	                            
	                            intent.putExtra("dir", dir);
	                            intent.setClass(context, ImageShower.class);
	                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                            context.startActivity(intent);
	                        }
	                    });

					} else if (message.msg_type.equals(SOUND)) {

						final String voiceFileDir = message.content_url;
						holder.msgView.setCompoundDrawablesWithIntrinsicBounds(
								0, 0, R.drawable.voice_right, 0);
						final ViewHolder capturedHolder = holder;
						holder.msgView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								String newpath = (voiceFileDir.hashCode() + "")
										.replaceAll("-", "_");
								String pathName = PATH + newpath + ".amr";
								File file = new File(pathName);
								if (file.length() == 0) {
									return;
								}
								capturedHolder.msgView.setText("");
								capturedHolder.msgView
										.setCompoundDrawablesWithIntrinsicBounds(
												0, 0, R.drawable.voice_right, 0);
								if (animDrawable != null) {
									if (stopVoice()) {
										return;
									}
									animDrawable.stop();
									animDrawable.selectDrawable(animDrawable.getNumberOfFrames() - 1);
								}
								animDrawable = (AnimationDrawable) capturedHolder.msgView
										.getCompoundDrawables()[2];
								animDrawable.start();
								playMusic(voiceFileDir);
							}

						});
					}else {
	                    holder.msgView.setText(message.content_text);
	                }
				}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return convertView;
	}

	/**
	 * Returns true only if an animation was running and the player was playing; both are then
	 * stopped. Callers treat true as "this tap was a stop".
	 */
	private boolean stopVoice() {

		if (animDrawable != null && animDrawable.isRunning()) {
			animDrawable.stop();
			animDrawable.selectDrawable(animDrawable.getNumberOfFrames() - 1);

			if (mMediaPlayer.isPlaying()) {
				mMediaPlayer.stop();
				return true;
			}

		}
		return false;
	}

	/**
	 * Plays the cached clip for name, using the same path rule as the click handlers. The player
	 * is reused, so it is stopped and reset before a new source is set. prepare blocks until
	 * ready. Errors are printed and playback is skipped.
	 */
	public void playMusic(String name) {
		try {
			if (mMediaPlayer.isPlaying()) {
				mMediaPlayer.stop();
			}
			mMediaPlayer.reset();
			String newpath = (name.hashCode() + "").replaceAll("-", "_");
			String pathName = PATH + newpath + ".amr";
			File file = new File(pathName);
			Uri rui = Uri.fromFile(file);
			mMediaPlayer.setDataSource(context, rui);
			mMediaPlayer.prepare();
			mMediaPlayer.start();
			mMediaPlayer.setVolume(0.81f, 0.82f);
			mMediaPlayer
					.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

						@Override
						public void onCompletion(MediaPlayer mp) {
							// On completion, the animation is stopped on its resting frame, the
							// last of each side's list.
							L.d("hxh", "播放完毕");
							animDrawable.stop();
							animDrawable.selectDrawable(animDrawable.getNumberOfFrames() - 1);
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * what == 1 stops the current clip and animation. All other codes are ignored.
	 */
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				stopVoice();
				break;

			default:
				break;
			}
		}
	};

	static class ViewHolder {
		ImageView userImage;
		TextView dateView;
		TextView nameView;
		TextView msgView;
		ImageView imageMsg;
		LinearLayout timeLayout;
		ImageView noreadView;
		ImageView imageSend;
		PersonMessage immessage;
		Integer tag;
	}

	/**
	 * Parses "yyyy-MM-dd HH:mm:ss" into epoch milliseconds. If parsing fails, this throws
	 * IllegalArgumentException with the parse error as its cause.
	 */
	public static long formatDate(String dateStr) {
		Date d = null;
		try {
			SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			d = Date(sf.parse(dateStr));
		} catch (Exception e) {
			throw new IllegalArgumentException(dateStr, e);
		}
		return d.getTime();

	}

	/**
	 * Wraps a java.util.Date as a java.sql.Date with the same millisecond value.
	 */
	private static Date Date(java.util.Date date) {
		return new Date(date.getTime());
	}

}
