/*
 * A custom ViewGroup that records a voice clip while its centre button is held, then either sends
 * the clip at once or fans seven scene buttons out on an arc above the button. A touch on the
 * centre button starts a MediaRecorder and a Handler countdown that ticks every 100 ms. Releasing,
 * cancelling or dragging sideways ends the recording, and stopRecord then decides from the clip
 * length and the cancel flag whether to delete the file, pass it to ITalkto.onTalkImmediate, or
 * open the fan so a scene click passes the same file name on. onMeasure works out the centre and
 * the arc slots, onLayout places the buttons there, and startAnimation moves the fan buttons
 * between the centre and their slots. isrecording, isopened, isrecordcancel, mFileName and
 * timernum carry the state between these steps.
 */
package com.galviren.galviren.activity.chat;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.galviren.galviren.R;

import java.io.File;
import java.io.IOException;

/**
 * Touch handling and recorder control live on the centre button; the seven fan buttons only react
 * to clicks while the fan is open.
 */
public class VoiceMenu extends ViewGroup {
	/*
	 * <picture_YY>或者<voice_YY>
	 * */
	public final static String PIC_SIGN = "<picture_YY>";
	public final static String VOICE_SIGN = "<voice_YY>";
	/*
	 * 下面三项供聊天列表项显示时使用
	 * */
	public final static String DIR = "dir";
	public final static String IMGNAME = "yyimg";
	public final static String VOCNAME = "yyvoc";
	/**
	 * Each recording is saved here as the current time in milliseconds plus ".amr", and startVoice
	 * tries to create the folder first if it is missing.
	 */
	private static final String PATH = "/sdcard/MyVoiceForder/Record/";

	/**
	 * 7个扇区
	 */
	private ImageView im1, im2, im3, im4, im5, im6, im7, imvoice;
	/**
	 * 图片
	 */
	private Drawable drable1, drable2, drable3, drable4, drable5, drable6, drable7, voicebtn;
	/**
	 * 按扭宽高
	 */
	private int drableW, drableH, voicebtnW, voicebtnH;
	/**
	 * 中心点
	 */
	private int centerX, centerY;
	/**
	 * 每个按扭的左上右下
	 */
	private float p1l, p1t, p1r, p1b, p2l, p2t, p2r, p2b, p3l, p3t, p3r, p3b, p4l, p4t, p4r, p4b, p5l, p5t, p5r, p5b,
			p6l, p6t, p6r, p6b, p7l, p7t, p7r, p7b;
	/**
	 * 两个按扭中心的间均角度
	 */
	private float angle = (float) (2 * Math.PI / 10);
	/**
	 * 几个按扭放在圆周上时的半径
	 */
	private double ratious;

	private int mWidth, mHeight;
	private LayoutParams params;
	/**
	 * True while the fan is open after a recording; funconClick ignores scene buttons unless this
	 * is set, and a touch down clears it.
	 */
	private boolean isopened = false;
	/**
	 * Chooses what stopRecord does with a finished clip: open the fan (true) or hand the file
	 * straight to onTalkImmediate (false).
	 */
	private boolean open7flg = true;
	/**
	 * Set on touch down and cleared by stopRecord, so a second touch down during a recording does
	 * not start another one.
	 */
	private boolean isrecording = false;
	/**
	 * Set by an upward drag taller than the view; stopRecord then deletes the clip instead of
	 * sending it.
	 */
	private boolean isrecordcancel = false;
	public static MediaPlayer mMediaPlayer = new MediaPlayer();
	private MediaRecorder mRecorder;
	private String mFileName;
	/**
	 * Taken around the recorder start and stop; clips whose difference is under 1000 ms are thrown
	 * away as too short.
	 */
	private long beforeTime, afterTime;
	private IVoiceRecord voicerecordlsn;
	private ITalkto scenelsn;
	private int max_rcd_time = 10;	// 录音最长时间10秒
	/**
	 * Set once from the default when the object is built: 10 s × 10 ticks = 100. Only the
	 * four-argument constructor, setMaxLengthofRecordingTime and setVoiceMenu change it later.
	 */
	private int NUM = max_rcd_time * 10;
	private int timernum = NUM;		// 剩余计时次数，每次0.1秒
	/**
	 * When false, the touch listener skips all of its work but still consumes the events.
	 */
	private boolean MenuAvailable = true;
	/**
	 * Built on the thread that constructs the view, so the countdown runnable and its callbacks
	 * run on that thread.
	 */
	private Handler handler = new Handler();
	/**
	 * Countdown tick: reports every tick, then reposts itself 100 ms later while timernum, read
	 * before the decrement, is nonzero. With NUM = 100 it runs 101 times, so the limit is hit
	 * about 200 ms plus 10 s after the start. At zero it stops the recording, refills timernum for
	 * the next one and reports onAttachMaxTime.
	 */
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			if (voicerecordlsn != null) {
				voicerecordlsn.onTimerRun();
			}
			if (timernum-- != 0) {
				handler.postDelayed(this, 100);
			} else {
				stopRecord();
				timernum = NUM;
				if (voicerecordlsn != null) {
					voicerecordlsn.onAttachMaxTime();
				}
			}
		}
	};

	/**
	 * Constructor used for XML inflation; it keeps the default 10 s limit and opens the fan after
	 * each recording.
	 */
	public VoiceMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * A second value of 0 keeps the current limit; otherwise, for example, 30 gives NUM = 300
	 * ticks, about 30 s. isautoopen7 sets open7flg.
	 */
	public VoiceMenu(Context context, AttributeSet attrs, int second, boolean isautoopen7) {
		super(context, attrs);
		init();
		if (second != 0) {
			NUM = second * 10;
		}
		open7flg = isautoopen7;
	}

	/*
	 * 是否可用
	 */
	public void setMenuAvailable(boolean MenuAvailable) {
		this.MenuAvailable = MenuAvailable;
	}

	/*
	 * 设置最长录音时间
	 */
	public void setMaxLengthofRecordingTime(int max_rcd_time) {
		this.max_rcd_time = max_rcd_time;
		NUM = max_rcd_time * 10;
	}

	/**
	 * Plays the fan's close animation when true and its open animation when false, without
	 * changing isopened.
	 */
	public void setClose7Button(boolean isclose) {
		startAnimation(isclose);
		isrecording = false;
	}

	/**
	 * Same settings as the four-argument constructor, applied after construction; 0 again leaves
	 * the limit unchanged.
	 */
	public void setVoiceMenu(int second, boolean isautoopen7) {
		if (second != 0) {
			NUM = second * 10;
		}
		open7flg = isautoopen7;
	}

	/**
	 * Loads the drawables and builds eight ImageButtons: the centre voice button and seven fan
	 * buttons. The fan buttons start invisible and not clickable until startAnimation opens the
	 * fan. All seven fan buttons take their size from drable1.
	 */
	@SuppressLint("NewApi")
	private void init() {
		angle = (float) (2 * Math.PI / 10);
		voicebtn = getResources().getDrawable(R.drawable.voicebtn);
		voicebtnW = voicebtn.getIntrinsicWidth();
		voicebtnH = voicebtn.getIntrinsicHeight();
		drable1 = getResources().getDrawable(R.drawable.voicefun1);
		drable2 = getResources().getDrawable(R.drawable.voicefun2);
		drable3 = getResources().getDrawable(R.drawable.voicefun3);
		drable4 = getResources().getDrawable(R.drawable.voicefun4);
		drable5 = getResources().getDrawable(R.drawable.voicefun5);
		drable6 = getResources().getDrawable(R.drawable.voicefun6);
		drable7 = getResources().getDrawable(R.drawable.voicefun7);
		drableW = drable1.getIntrinsicWidth();
		drableH = drable1.getIntrinsicHeight();
		// The size given here is replaced by WRAP_CONTENT at once, and this single params object
		// is shared by all eight children.
		params = new FrameLayout.LayoutParams(drableW, drableH);
		params.width = LayoutParams.WRAP_CONTENT;
		params.height = LayoutParams.WRAP_CONTENT;
		imvoice = new ImageButton(getContext());
		im1 = new ImageButton(getContext());
		im2 = new ImageButton(getContext());
		im3 = new ImageButton(getContext());
		im4 = new ImageButton(getContext());
		im5 = new ImageButton(getContext());
		im6 = new ImageButton(getContext());
		im7 = new ImageButton(getContext());
		imvoice.setBackground(voicebtn);
		im1.setBackground(drable1);
		im2.setBackground(drable2);
		im3.setBackground(drable3);
		im4.setBackground(drable4);
		im5.setBackground(drable5);
		im6.setBackground(drable6);
		im7.setBackground(drable7);
		// These ids are the ones funconClick maps to onTalktoScene1 to 7, so the two must stay in
		// step.
		im1.setId(1);
		im2.setId(2);
		im3.setId(3);
		im4.setId(4);
		im5.setId(5);
		im6.setId(6);
		im7.setId(7);
		im1.setAlpha((float) 0);
		im2.setAlpha((float) 0);
		im3.setAlpha((float) 0);
		im4.setAlpha((float) 0);
		im5.setAlpha((float) 0);
		im6.setAlpha((float) 0);
		im7.setAlpha((float) 0);
		im1.setClickable(false);
		im2.setClickable(false);
		im3.setClickable(false);
		im4.setClickable(false);
		im5.setClickable(false);
		im6.setClickable(false);
		im7.setClickable(false);

		im1.setOnClickListener(funconClick);
		im2.setOnClickListener(funconClick);
		im3.setOnClickListener(funconClick);
		im4.setOnClickListener(funconClick);
		im5.setOnClickListener(funconClick);
		im6.setOnClickListener(funconClick);
		im7.setOnClickListener(funconClick);

		addImageButton(im1);
		addImageButton(im2);
		addImageButton(im3);
		addImageButton(im4);
		addImageButton(im5);
		addImageButton(im6);
		addImageButton(im7);
		// The voice button is added last so it is drawn above the fan buttons while they sit at
		// the centre.
		addImageButton(imvoice);

		// The touch listener calls only onRecordStart and onRecordEnd on this adapter; each starts
		// or stops the recorder first and then forwards to the outside listener if one is set.
		this.setOnTouchListener(new IVoiceRecord() {

			@Override
			public void onRecordStart() {
				startRecord();
				if (voicerecordlsn != null) {
					voicerecordlsn.onRecordStart();
				}
			}

			@Override
			public void onRecordEnd() {
				stopRecord();
				if (voicerecordlsn != null) {
					voicerecordlsn.onRecordEnd();
				}
			}

			@Override
			public void onAttachMaxTime() {
				stopRecord();
				if (voicerecordlsn != null) {
					voicerecordlsn.onAttachMaxTime();
				}
			}

			@Override
			public void onTimerRun() {
			}

			@Override
			public void onVoiceMenuOpened() {
			}

			@Override
			public void onVoiceMenuClosed() {
			}

		});
	}
	/**
	 * Works only while the fan is open: it closes the fan, clears isrecording, then passes
	 * mFileName, the last kept recording, to the scene callback chosen by the button id.
	 */
	private OnClickListener funconClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (isopened) {
				startAnimation(isopened);
				isrecording = false;
				if (scenelsn != null) {
					switch (v.getId()) {
					case 1:
						scenelsn.onTalktoScene1(mFileName);
						break;
					case 2:
						scenelsn.onTalktoScene2(mFileName);
						break;
					case 3:
						scenelsn.onTalktoScene3(mFileName);
						break;
					case 4:
						scenelsn.onTalktoScene4(mFileName);
						break;
					case 5:
						scenelsn.onTalktoScene5(mFileName);
						break;
					case 6:
						scenelsn.onTalktoScene6(mFileName);
						break;
					case 7:
						scenelsn.onTalktoScene7(mFileName);
						break;
					default:
						break;
					}
				}
			}
		}

	};

	/**
	 * A private overload taking IVoiceRecord, wired to the centre button only. A touch down starts
	 * a recording if none is running and remembers where the finger landed. Up and cancel end the
	 * recording, and moves may flag a cancel or end it early. Returning true keeps the whole
	 * gesture on this button.
	 */
	private void setOnTouchListener(final IVoiceRecord internallsn) {
		imvoice.setOnTouchListener(new OnTouchListener() {

			private float p1x, p1y;

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					Log.e("cxd down", isrecording + "");

					if (MenuAvailable && !isrecording) {
						internallsn.onRecordStart();
						isopened = false;
						isrecording = true;
						isrecordcancel = false;
						// Refills the countdown so every recording gets the full time limit.
						timernum = NUM;
						p1y = event.getY();
						p1x = event.getX();
					}
					break;
				case MotionEvent.ACTION_UP:
					if (MenuAvailable) {
						internallsn.onRecordEnd();
					}
					break;
				case MotionEvent.ACTION_CANCEL:
					if (MenuAvailable) {
						internallsn.onRecordEnd();
						Log.i("bbb:", "ACTION_CANCEL");
					}
					break;
				case MotionEvent.ACTION_MOVE:
					if (MenuAvailable) {
						if (isrecording && !isopened) {
							// 上滑超过控件高度则取消录音
							if ((p1y - event.getY()) > mHeight) {
								isrecordcancel = true;
							}
							// A sideways drift of more than 100 px ends the recording at once,
							// while the finger is still down.
							if (Math.abs(p1x - event.getX()) > 100) {
								if (MenuAvailable) {
									internallsn.onRecordEnd();
								}
							}
						}

						Log.i("onmove y:", event.getY() + "");
					}
					break;
				}
				return true;
			}
		});
	}

	/**
	 * Each fan button gets three animators: x from the centre minus half a button width to its
	 * slot's left edge, y from centerY to its slot's top, and alpha from 0 to 1. Opening plays all
	 * 21 together over 500 ms; closing reverses each one over 500 ms so the buttons fly back and
	 * fade out.
	 */
	@SuppressLint("NewApi")
	private void startAnimation(boolean isclose) {
		ObjectAnimator animator1 = ObjectAnimator.ofFloat(im1, "x", centerX - drableW / 2, p1l);
		ObjectAnimator animator1_1 = ObjectAnimator.ofFloat(im1, "y", centerY, p1t);
		ObjectAnimator animator1_2 = ObjectAnimator.ofFloat(im1, "alpha", 0f, 1f);

		ObjectAnimator animator2 = ObjectAnimator.ofFloat(im2, "x", centerX - drableW / 2, p2l);
		ObjectAnimator animator2_1 = ObjectAnimator.ofFloat(im2, "y", centerY, p2t);
		ObjectAnimator animator2_2 = ObjectAnimator.ofFloat(im2, "alpha", 0f, 1f);

		ObjectAnimator animator3 = ObjectAnimator.ofFloat(im3, "x", centerX - drableW / 2, p3l);
		ObjectAnimator animator3_1 = ObjectAnimator.ofFloat(im3, "y", centerY, p3t);
		ObjectAnimator animator3_2 = ObjectAnimator.ofFloat(im3, "alpha", 0f, 1f);

		ObjectAnimator animator4 = ObjectAnimator.ofFloat(im4, "x", centerX - drableW / 2, p4l);
		ObjectAnimator animator4_1 = ObjectAnimator.ofFloat(im4, "y", centerY, p4t);
		ObjectAnimator animator4_2 = ObjectAnimator.ofFloat(im4, "alpha", 0f, 1f);

		ObjectAnimator animator5 = ObjectAnimator.ofFloat(im5, "x", centerX - drableW / 2, p5l);
		ObjectAnimator animator5_1 = ObjectAnimator.ofFloat(im5, "y", centerY, p5t);
		ObjectAnimator animator5_2 = ObjectAnimator.ofFloat(im5, "alpha", 0f, 1f);

		ObjectAnimator animator6 = ObjectAnimator.ofFloat(im6, "x", centerX - drableW / 2, p6l);
		ObjectAnimator animator6_1 = ObjectAnimator.ofFloat(im6, "y", centerY, p6t);
		ObjectAnimator animator6_2 = ObjectAnimator.ofFloat(im6, "alpha", 0f, 1f);

		ObjectAnimator animator7 = ObjectAnimator.ofFloat(im7, "x", centerX - drableW / 2, p7l);
		ObjectAnimator animator7_1 = ObjectAnimator.ofFloat(im7, "y", centerY, p7t);
		ObjectAnimator animator7_2 = ObjectAnimator.ofFloat(im7, "alpha", 0f, 1f);

		// The listener hears about the opening before the animation starts.
		if (!isclose) {
			if (voicerecordlsn != null) {
				voicerecordlsn.onVoiceMenuOpened();
			}
			AnimatorSet animatorSet = new AnimatorSet();
			animatorSet.setDuration(500);
			animatorSet.playTogether(animator1, animator1_1, animator1_2, animator2, animator2_1, animator2_2,
					animator3, animator3_1, animator3_2, animator4, animator4_1, animator4_2, animator5, animator5_1,
					animator5_2, animator6, animator6_1, animator6_2, animator7, animator7_1, animator7_2);
			animatorSet.start();
			im1.setClickable(true);
			im2.setClickable(true);
			im3.setClickable(true);
			im4.setClickable(true);
			im5.setClickable(true);
			im6.setClickable(true);
			im7.setClickable(true);
		} else {
			animator1.setDuration(500);
			animator1.reverse();
			animator1_1.setDuration(500);
			animator1_1.reverse();
			animator1_2.setDuration(500);
			animator1_2.reverse();
			animator2.setDuration(500);
			animator2.reverse();
			animator2_1.setDuration(500);
			animator2_1.reverse();
			animator2_2.setDuration(500);
			animator2_2.reverse();
			animator3.setDuration(500);
			animator3.reverse();
			animator3_1.setDuration(500);
			animator3_1.reverse();
			animator3_2.setDuration(500);
			animator3_2.reverse();
			animator4.setDuration(500);
			animator4.reverse();
			animator4_1.setDuration(500);
			animator4_1.reverse();
			animator4_2.setDuration(500);
			animator4_2.reverse();
			animator5.setDuration(500);
			animator5.reverse();
			animator5_1.setDuration(500);
			animator5_1.reverse();
			animator5_2.setDuration(500);
			animator5_2.reverse();
			animator6.setDuration(500);
			animator6.reverse();
			animator6_1.setDuration(500);
			animator6_1.reverse();
			animator6_2.setDuration(500);
			animator6_2.reverse();
			animator7.setDuration(500);
			animator7.reverse();
			animator7_1.setDuration(500);
			animator7_1.reverse();
			animator7_2.setDuration(500);
			animator7_2.reverse();

			// Clicks are turned off as soon as closing starts, so a tap during the 500 ms reverse
			// does nothing.
			im1.setClickable(false);
			im2.setClickable(false);
			im3.setClickable(false);
			im4.setClickable(false);
			im5.setClickable(false);
			im6.setClickable(false);
			im7.setClickable(false);
			if (voicerecordlsn != null) {
				voicerecordlsn.onVoiceMenuClosed();
			}
		}

	}

	private void addImageButton(ImageView iv) {
		iv.setLayoutParams(params);
		this.addView(iv);
	}

	/**
	 * Places seven slot centres on a circle of radius ratious around (centerX, centerY), 36° apart
	 * (angle = 2π/10), at 198°, 162°, 126°, 90°, 54°, 18° and -18°. im4 sits straight above, and
	 * im1 and im7 dip slightly below the centre line. Sizes come from getMeasuredWidth/Height,
	 * which are read before this pass sets them.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		mWidth = getMeasuredWidth();
		mHeight = getMeasuredHeight();
		// Half the diagonal of the voice button; for a 120×120 button that is sqrt(28800)/2 ≈
		// 84.85 px.
		ratious = Math.sqrt(voicebtnH * voicebtnH + voicebtnW * voicebtnW) / 2;
		centerX = mWidth / 2;
		// For example, mHeight 200, ratious 84.85 and button height 120 give centerY = 100 + 84.85
		// − 60 ≈ 124.
		centerY = (int) (((mHeight / 2) + ratious) - voicebtnH / 2);

		// Slot rectangles are centred on the arc point; with centre (200,124), r 84.85 and 60×60
		// buttons, slot 4 at 90° gets left 170 and top ≈ 124 − 84.85 − 30 ≈ 9.
		p1l = (float) (centerX + Math.cos(5.5 * angle) * ratious) - drableW / 2;
		p1t = (float) (centerY - Math.sin(5.5 * angle) * ratious) - drableH / 2;
		p1r = (float) (centerX + Math.cos(5.5 * angle) * ratious) + drableW / 2;
		p1b = (float) (centerY - Math.sin(5.5 * angle) * ratious) + drableH / 2;

		p2l = (float) (centerX + Math.cos(4.5 * angle) * ratious) - drableW / 2;
		p2t = (float) (centerY - Math.sin(4.5 * angle) * ratious) - drableH / 2;
		p2r = (float) (centerX + Math.cos(4.5 * angle) * ratious) + drableW / 2;
		p2b = (float) (centerY - Math.sin(4.5 * angle) * ratious) + drableH / 2;

		p3l = (float) (centerX + Math.cos(3.5 * angle) * ratious) - drableW / 2;
		p3t = (float) (centerY - Math.sin(3.5 * angle) * ratious) - drableH / 2;
		p3r = (float) (centerX + Math.cos(3.5 * angle) * ratious) + drableW / 2;
		p3b = (float) (centerY - Math.sin(3.5 * angle) * ratious) + drableH / 2;

		p4l = (float) (centerX + Math.cos(2.5 * angle) * ratious) - drableW / 2;
		p4t = (float) (centerY - Math.sin(2.5 * angle) * ratious) - drableH / 2;
		p4r = (float) (centerX + Math.cos(2.5 * angle) * ratious) + drableW / 2;
		p4b = (float) (centerY - Math.sin(2.5 * angle) * ratious) + drableH / 2;

		p5l = (float) (centerX + Math.cos(1.5 * angle) * ratious) - drableW / 2;
		p5t = (float) (centerY - Math.sin(1.5 * angle) * ratious) - drableH / 2;
		p5r = (float) (centerX + Math.cos(1.5 * angle) * ratious) + drableW / 2;
		p5b = (float) (centerY - Math.sin(1.5 * angle) * ratious) + drableH / 2;

		p6l = (float) (centerX + Math.cos(0.5 * angle) * ratious) - drableW / 2;
		p6t = (float) (centerY - Math.sin(0.5 * angle) * ratious) - drableH / 2;
		p6r = (float) (centerX + Math.cos(0.5 * angle) * ratious) + drableW / 2;
		p6b = (float) (centerY - Math.sin(0.5 * angle) * ratious) + drableH / 2;

		p7l = (float) (centerX + Math.cos(-0.5 * angle) * ratious) - drableW / 2;
		p7t = (float) (centerY - Math.sin(-0.5 * angle) * ratious) - drableH / 2;
		p7r = (float) (centerX + Math.cos(-0.5 * angle) * ratious) + drableW / 2;
		p7b = (float) (centerY - Math.sin(-0.5 * angle) * ratious) + drableH / 2;

		// The height becomes twice ratious, about 169 px in the example above.
		setMeasuredDimension(widthMeasureSpec, (int) (ratious * 2));
	}

	/**
	 * Measures again so the slot fields are current, then centres the voice button on (centerX,
	 * centerY) and puts each fan button in its slot; the animations then move them by their x and
	 * y properties.
	 */
	@Override
	@SuppressLint("NewApi")
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

		this.measure(getMeasuredWidth(), getMeasuredHeight());

		imvoice.layout(centerX - voicebtnW / 2, centerY - voicebtnH / 2, centerX + voicebtnW / 2, centerY + voicebtnH
				/ 2);

		im7.layout((int) p7l, (int) p7t, (int) p7r, (int) p7b);
		im6.layout((int) p6l, (int) p6t, (int) p6r, (int) p6b);
		im5.layout((int) p5l, (int) p5t, (int) p5r, (int) p5b);
		im4.layout((int) p4l, (int) p4t, (int) p4r, (int) p4b);
		im3.layout((int) p3l, (int) p3t, (int) p3r, (int) p3b);
		im2.layout((int) p2l, (int) p2t, (int) p2r, (int) p2b);
		im1.layout((int) p1l, (int) p1t, (int) p1r, (int) p1b);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		this.measure(getMeasuredWidth(), getMeasuredHeight());
	}

	/**
	 * Builds mFileName as PATH + time in ms + ".amr" and starts recording into it. It returns the
	 * bare time string, without folder or extension. An unmounted card or a folder that cannot be
	 * made is only logged. The source, format, file and encoder are set in the order MediaRecorder
	 * needs before prepare.
	 */
	private String startVoice() {

		String recordfilename = String.valueOf(System.currentTimeMillis());
		mFileName = PATH + recordfilename + ".amr";

		String state = Environment.getExternalStorageState();
		if (!state.equals(Environment.MEDIA_MOUNTED)) {

			Log.i("录音", "SD Card is not mounted,It is  " + state + ".");
		}
		File directory = new File(mFileName).getParentFile();

		if (!directory.exists() && !directory.mkdirs()) {

			Log.i("录音", "Path to file could not be created");
		}

		// stopVoice releases and nulls the recorder, so a new one is usually built; reset only
		// runs if a recorder is still held.
		if (mRecorder == null) {
			mRecorder = new MediaRecorder();
			mRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {

				@Override
				public void onError(MediaRecorder mr, int what, int extra) {

				}
			});
		} else {
			mRecorder.reset();
		}

		// 设置音频录入源
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);

		// 设置输出格式

		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);

		// 设置输出文件的路径

		mRecorder.setOutputFile(mFileName);

		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		// Failures are logged and clear mFileName, so stopRecord sends nothing. startVoice still
		// returns the name and the timer keeps running.
		try {

			mRecorder.prepare();

			mRecorder.start();
		} catch (IOException ex) {
			Log.e("录音", "prepare() failed");
			mFileName = "";
		} catch (java.lang.IllegalStateException e) {

			Log.e("录音", "start() failed");
			e.printStackTrace();
			mFileName = "";
		}
		return recordfilename;
	}

	/**
	 * Errors from stop are logged and swallowed, so release always runs; the recorder is then
	 * dropped so the next recording starts fresh.
	 */
	private void stopVoice() {
		if (mRecorder != null) {
			mRecorder.setOnErrorListener(null);
			mRecorder.setPreviewDisplay(null);
			try {
				mRecorder.stop();
			} catch (IllegalStateException e) {

				Log.e("录音", "stop() failed");
				e.printStackTrace();
			} catch (Exception e) {

				Log.e("录音", "stop() failed" + mRecorder);

			}
			mRecorder.release();
			mRecorder = null;
		}
	}

	/**
	 * The first timer tick is queued 200 ms ahead, and beforeTime is taken after the recorder has
	 * started, so setup time does not count toward the 1000 ms minimum.
	 */
	private void startRecord() {
		handler.postDelayed(runnable, 200);
		imvoice.setPressed(true);
		startVoice();
		beforeTime = System.currentTimeMillis();
	}

	/**
	 * Cancels the countdown, stops the recorder, then sorts the clip. Under 1000 ms, for example a
	 * 700 ms press, it is deleted with a toast. If it was not cancelled, it either opens the fan
	 * and calls onTalkImmediate, keeping mFileName for a scene click, or sends it and clears the
	 * name. A cancelled clip is deleted.
	 */
	private void stopRecord() {

		handler.removeCallbacks(runnable);
		afterTime = System.currentTimeMillis();
		stopVoice();
		isrecording = false;
		// An empty mFileName means there is no pending recording. Every branch that deletes the
		// file, or sends it without the fan, sets it back to "".
		if (!"".equals(mFileName)) {
			if ((afterTime - beforeTime) < 1000) {

				Toast.makeText(getContext(), "录音时间太短！", Toast.LENGTH_SHORT).show();
				File file = new File(mFileName);
				file.delete();
				isopened = false;
				isrecordcancel = false;
				isrecording = false;
				mFileName = "";
			} else if (!isrecordcancel) {
				if (open7flg) {
					// If the fan is already open, this clip is neither sent nor shown again.
					if (!isopened) {
						startAnimation(isopened);
						isopened = true;
						scenelsn.onTalkImmediate(mFileName);
					}
				} else {
					scenelsn.onTalkImmediate(mFileName);
					mFileName = "";
				}

			} else {
				Toast.makeText(getContext(), "已取消，无效文件已删除！", Toast.LENGTH_SHORT).show();
				File file = new File(mFileName);
				file.delete();
				isopened = false;
				isrecordcancel = false;
				isrecording = false;
				mFileName = "";
			}
		}
	}

	private void sendVoice(int sceneid) {
	}

	/**
	 * Optional; every call on this listener is guarded by a null check.
	 */
	public void setOnVoiceRecordListner(IVoiceRecord voicelistner) {
		this.voicerecordlsn = voicelistner;

	}

	public void setOnSceneClickListner(ITalkto scenelistner) {
		this.scenelsn = scenelistner;

	}

	/**
	 * Callbacks to the host: start and end of a recording, each 100 ms countdown tick, the time
	 * limit being reached, and the fan opening or closing.
	 */
	public interface IVoiceRecord {
		public void onRecordStart();

		public void onRecordEnd();

		public void onAttachMaxTime();

		public void onTimerRun();

		public void onVoiceMenuOpened();

		public void onVoiceMenuClosed();
	}

	/**
	 * onTalkImmediate gets the full file path right after a kept recording; onTalktoSceneN gets
	 * the same path when fan button N is clicked while the fan is open.
	 */
	public interface ITalkto {
		public void onTalktoScene1(String filename);

		public void onTalktoScene2(String filename);

		public void onTalktoScene3(String filename);

		public void onTalktoScene4(String filename);

		public void onTalktoScene5(String filename);

		public void onTalktoScene6(String filename);

		public void onTalktoScene7(String filename);

		public void onTalkImmediate(String filename);
	}

}
