/*
 * Hosts a VoiceMenu and reacts to its recording events. When a recording starts it shows a
 * countdown from NUM seconds and spins a white dot. The dot and timer hide again when recording
 * ends or reaches the maximum time. Opening the menu dims the layer behind it, and closing it
 * clears the dimming. Scene taps arrive through the ITalkto methods.
 */
package com.galviren.galviren.activity.chat;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galviren.galviren.R;

import java.text.DecimalFormat;

public class VoiceChatFragment extends Fragment implements  VoiceMenu.ITalkto{
	
	private float NUM = 10;			//录音倒计时秒数
	/**
	 * 10 seconds becomes 10000 ms, the length of the dot animation.
	 */
	protected long RECORD_TIME =  (long)(NUM*1000);
	
	private VoiceMenu voicemenu;
	private ImageView white_dot_circle;
	private RelativeLayout rl_timer, rl_voice_layer;
	private TextView tv_time_dec;
	/**
	 * Seconds left on the display; each onTimerRun call lowers it and onRecordStart resets it.
	 */
	private float maxrecordtime = NUM;
	/**
	 * The pattern has no integer digit, so 0.5 formats as ".5", which is why onTimerRun adds a
	 * leading "0" below 1.
	 */
	private DecimalFormat decimalFormat = new DecimalFormat(".0");
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view=inflater.inflate(R.layout.voicechatfragment, container, false);  
		
		white_dot_circle = (ImageView)view.findViewById(R.id.white_dot_circle);
		rl_timer = (RelativeLayout)view.findViewById(R.id.rl_timer);
		tv_time_dec = (TextView)view.findViewById(R.id.tv_time_dec);
		rl_voice_layer = (RelativeLayout) view.findViewById(R.id.rl_voice_layer);

		voicemenu = (VoiceMenu)view.findViewById(R.id.voicemenu);
		// Recording events go to voicelistner, and scene taps come back to this fragment.
		voicemenu.setOnVoiceRecordListner(voicelistner);
		voicemenu.setOnSceneClickListner(this);
		return view;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}
	
	@SuppressLint("NewApi")
	private VoiceMenu.IVoiceRecord voicelistner = new VoiceMenu.IVoiceRecord(){
		@Override
		public void onTimerRun() {
			Log.d("frag", "onTimerRun");
			// Each tick takes 0.1 s off the float, so after 15 ticks from 10 the display shows
			// "8.5".
			maxrecordtime -= 0.1;
			// Repeated float subtraction can step just below zero; anything negative is shown as
			// "0.0".
			if(maxrecordtime < 0)
				tv_time_dec.setText("0.0");
			else if(maxrecordtime<1)
				tv_time_dec.setText("0" + decimalFormat.format(maxrecordtime));
			else
				tv_time_dec.setText(decimalFormat.format(maxrecordtime));
		}
		@Override
		public void onRecordStart() {
			Log.d("frag", "onRecordStart");
			//4秒转一圈的动画
			ObjectAnimator objectAnimator = 
		      ObjectAnimator.ofFloat(white_dot_circle,"rotation",0,360*NUM/4);
	        // 360*10/4 = 900 degrees spread over 10000 ms gives 2.5 full turns in total.
	        objectAnimator.setDuration(RECORD_TIME);
	        objectAnimator.start();
			
			maxrecordtime = NUM;
			// Prints "10.0", since NUM is a float.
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
			// Hides the same views as onRecordEnd when the time limit is reached.
			white_dot_circle.setVisibility(View.GONE);
        	rl_timer.setVisibility(View.GONE);
		}
		@Override
		public void onVoiceMenuOpened() {
			// 0x99 alpha is about 60% opaque black over the layer.
			rl_voice_layer.setBackgroundColor(Color.argb(0x99, 0x0, 0x0, 0x0));
		}
		@Override
		public void onVoiceMenuClosed() {
			rl_voice_layer.setBackgroundColor(Color.argb(0x00, 0x0, 0x0, 0x0));
		}
	};

	@Override
	public void onTalktoScene1(String whattotalk) {
		Toast.makeText(getActivity(), " 点击了1", 200).show();
	}

	@Override
	public void onTalktoScene2(String whattotalk) {
		
	}

	@Override
	public void onTalktoScene3(String whattotalk) {
		
	}

	@Override
	public void onTalktoScene4(String whattotalk) {
		
	}

	@Override
	public void onTalktoScene5(String whattotalk) {
		
	}

	@Override
	public void onTalktoScene6(String whattotalk) {
		
	}

	@Override
	public void onTalktoScene7(String whattotalk) {
		
	}

	@Override
	public void onTalkImmediate(String whattotalk) {
		
	}
}
