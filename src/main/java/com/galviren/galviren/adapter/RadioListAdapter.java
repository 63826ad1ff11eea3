/*
 * Shows live radio programmes as list rows and opens RadioDetailActivity when a row's programme
 * area is tapped. getView binds a RadioInfo to each recycled row: programme picture, play status,
 * host avatar, names and start time. Tapping packs the item's URL, id, name and description into
 * the Intent, plus the bytes of the picture currently shown. The constructor casts its Context to
 * MainActivity, so the adapter can only be built from that activity.
 */
package com.galviren.galviren.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galviren.galviren.MainActivity;
import com.galviren.galviren.R;
import com.galviren.galviren.activity.BaseActivity;
import com.galviren.galviren.activity.radio.RadioDetailActivity;
import com.galviren.galviren.wxapi.wxserver.WXUtil;
import com.galviren.model.RadioInfo;

import java.util.List;

import net.tsz.afinal.FinalBitmap;

public class RadioListAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private Context mcontext;
	private List<RadioInfo> mData;
	private RadioInfo vitem;
	private MainActivity mactivity;
	
	private FinalBitmap bitmapManager;
	private Bitmap compereLoadImage;
	
	public RadioListAdapter(Context context, List<RadioInfo> data) {
		this.mcontext = context;
		this.mInflater = LayoutInflater.from(context);
		this.mactivity = (MainActivity)context;
		this.mData = data;
		
		// Points the shared loader's loading and failure pictures at photo_normal. Host avatars
		// override these per call with compereLoadImage.
		bitmapManager = BaseActivity.getInstance().getBitmapManager();
		bitmapManager.configLoadfailImage(R.drawable.photo_normal);
		bitmapManager.configLoadingImage(R.drawable.photo_normal);
		
		//主持人默认头像
		compereLoadImage =  BitmapFactory.decodeResource(context.getResources(), R.drawable.compere_default);	
	}
	
	/**
	 * Swaps the backing list only. No notifyDataSetChanged call happens here.
	 */
	public void setDataset(List<RadioInfo> data) {
		this.mData = data;
	}

	@Override
	public int getCount() {
		return this.mData.size();
	}

	@Override
	public Object getItem(int position) {
		return this.mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		// The vitem field is overwritten on every getView call. The final copy item is what the
		// click listener captures, so a tap opens the row's own radio and not the last one bound.
		vitem = this.mData.get(position);
		final RadioInfo item = vitem;
		ViewHolder holder;
		if (convertView == null) {

			convertView = this.mInflater.inflate(R.layout.radio_cell, null);

			holder = new ViewHolder();

			holder.programLayout = (RelativeLayout) convertView.findViewById(R.id.rl_program);
			holder.programPic = (ImageView) convertView.findViewById(R.id.iv_program_pic);
			holder.playStatus = (LinearLayout) convertView.findViewById(R.id.ll_playstatus);
			holder.comperePic = (ImageView) convertView.findViewById(R.id.iv_compere_pic);
			holder.programName = (TextView) convertView.findViewById(R.id.tv_program_name);
			holder.compereName = (TextView) convertView.findViewById(R.id.tv_compere_name);
			holder.playTime = (TextView) convertView.findViewById(R.id.tv_playtime);

			convertView.setTag(holder);

		} else {

			holder = (ViewHolder) convertView.getTag();
		}

		// Set on every bind, not only when the row is inflated, so a recycled row's listener
		// always points at its current item.
		holder.programLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//跳转到电台页
				Intent intent = new Intent(mactivity,RadioDetailActivity.class);  
				
				//传递音频url
				intent.putExtra(RadioDetailActivity.RADIO_URL, item.play_url);
				//传递电台id
				intent.putExtra(RadioDetailActivity.RADIO_ID, item.radio_id + "");
				//传递图片
				intent.putExtra(RadioDetailActivity.RADIO_THUMB, getImageBitmap(v));
				//传递电台名
				intent.putExtra(RadioDetailActivity.RADIO_NAME, item.radio_name);
				
				intent.putExtra(RadioDetailActivity.RADIO_DESC, item.radio_desc);
				mactivity.startActivity(intent);
			}
		});
		
		//图片
		if(vitem.program_pic != null && vitem.program_pic.startsWith("http")) {
			bitmapManager.display(holder.programPic, vitem.program_pic);
		} else {
			holder.programPic.setImageResource(R.drawable.photo_normal);
		}
		
		//状态
		if(vitem.program_status == 0) {
			holder.playStatus.setBackgroundResource(R.drawable.playing);
		} else if(vitem.program_status == 1) {
			holder.playStatus.setBackgroundResource(R.drawable.play_ready);
		} else {
			holder.playStatus.setBackgroundResource(R.drawable.playing);
		}
		
		//主持人头像
		if(vitem.user_pic != null && vitem.user_pic.startsWith("http")) {
			// The two compereLoadImage arguments serve as the loading and failure images for this
			// avatar only. The last argument is passed as null.
			bitmapManager.display(holder.comperePic, vitem.user_pic, compereLoadImage, compereLoadImage, null);
		} else {
			// A missing or non-http avatar URL falls back to user_default_face, not to
			// compereLoadImage.
			holder.comperePic.setImageResource(R.drawable.user_default_face);
		}
		
		//节目名
		if(vitem.program_name == null || "".equals(vitem.program_name)) {
			holder.programName.setText("--");
		} else {
			holder.programName.setText(vitem.program_name);
		}
		
		//主持人名
		if(vitem.nick_name == null || "".equals(vitem.nick_name)) {
			holder.compereName.setText("--");
		} else {
			holder.compereName.setText(vitem.nick_name);
		}
		
		//时间
		if(vitem.program_begin_time == null || "".equals(vitem.program_begin_time)) {
			holder.playTime.setText("--");
		} else {
			holder.playTime.setText(vitem.program_begin_time);
		}

		return convertView;
	}

	private class ViewHolder {
		public RelativeLayout programLayout;
		public ImageView programPic;
		public LinearLayout playStatus;
		
		public ImageView comperePic;
		public TextView programName;
		public TextView compereName;
		public TextView playTime;
		
	}
	
	/**
	 * 获取图片的byte[]
	 */
	private byte[] getImageBitmap(View view){
		ImageView picView = (ImageView) view.findViewById(R.id.iv_program_pic);
		return WXUtil.bmpToByteArray(((BitmapDrawable)picView.getDrawable()).getBitmap(), false);
	}
}
