/*
 * Shows past radio programmes as list rows, each with a programme picture, a host name and a time
 * range. getView reuses each row's views through a ViewHolder kept in the row's tag. It fills
 * every field from the RadioHisInfo at that position, and uses a fallback picture or "--" when a
 * value is missing. setDataset swaps the backing list and asks the list to redraw.
 */
package com.galviren.galviren.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galviren.galviren.R;
import com.galviren.galviren.activity.BaseActivity;
import com.galviren.model.RadioHisInfo;

import java.util.List;

import net.tsz.afinal.FinalBitmap;

public class RadioHisListAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private List<RadioHisInfo> mData;

	private FinalBitmap bitmapManager;
	public RadioHisListAdapter(Context context, List<RadioHisInfo> data) {
		this.mInflater = LayoutInflater.from(context);
		this.mData = data;
		
		// Sets up the image loader from BaseActivity so that photo_normal shows while a picture
		// loads and also when loading fails.
		bitmapManager = BaseActivity.getInstance().getBitmapManager();
		bitmapManager.configLoadfailImage(R.drawable.photo_normal);
		bitmapManager.configLoadingImage(R.drawable.photo_normal);
	}
	
	/**
	 * Replaces the list and calls notifyDataSetChanged, so the ListView asks getCount and getView
	 * again for the new data.
	 */
	public void setDataset(List<RadioHisInfo> data) {
		this.mData = data;
		notifyDataSetChanged();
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

		RadioHisInfo vitem = this.mData.get(position);
		ViewHolder holder;
		if (convertView == null) {

			// Runs only when there is no recycled row. The holder's view lookups happen once here
			// and are then reused through the tag.
			convertView = this.mInflater.inflate(R.layout.radio_his_cell, null);

			holder = new ViewHolder();

			holder.pic = (ImageView) convertView.findViewById(R.id.iv_radio_pic);
			holder.compere = (TextView) convertView.findViewById(R.id.tv_compere);
			holder.playtime = (TextView) convertView.findViewById(R.id.tv_playtime);
			
			convertView.setTag(holder);

		} else {

			holder = (ViewHolder) convertView.getTag();
		}

		//图片
		if(vitem.program_pic != null && vitem.program_pic.startsWith("http")) {
			bitmapManager.display(holder.pic, vitem.program_pic);
		} else {
			holder.pic.setImageResource(R.drawable.photo_normal);
		}
		
		//主持人
		if(vitem.nick_name == null || "".equals(vitem.nick_name)) {
			holder.compere.setText("--");
		} else {
			holder.compere.setText(vitem.nick_name);
		}
		
		//时间
		String begintime = "";
		String endtime = "";
		if(vitem.begin_time != null && !"".equals(vitem.begin_time)) {
			// Keeps the first 16 characters, so "yyyy-MM-dd HH:mm:ss" becomes "yyyy-MM-dd HH:mm".
			// A non-empty value shorter than 16 characters makes substring throw.
			begintime = vitem.begin_time.substring(0,16);
		}
		if(vitem.end_time != null && !"".equals(vitem.end_time)) {
			// Keeps characters 11 to 15, so "yyyy-MM-dd HH:mm:ss" becomes "HH:mm". The value must
			// be at least 16 characters long.
			endtime = vitem.end_time.substring(11,16);
		}
		
		if(begintime.equals("") && endtime.equals("")) {
			holder.playtime.setText("--");
		} else {
			// When only one side is present, the dash still appears, for example "-HH:mm" when
			// begin_time is empty.
			holder.playtime.setText(begintime + "-" +  endtime);
		}

		return convertView;
	}

	private class ViewHolder {

		public ImageView pic;
		
		public TextView compere;
		
		public TextView playtime;
	}
}
