/*
 * The adapter reads the caller's list directly for the count and the items. getView reuses rows
 * through a ViewHolder kept in each row's tag. Pictures load through the FinalBitmap taken from
 * BaseActivity.getInstance(), with photo_normal set as both the loading and the failure image in
 * the constructor.
 */
package com.galviren.galviren.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.engine.data.HJUserPicInfo;
import com.galviren.galviren.R;
import com.galviren.galviren.activity.BaseActivity;

import java.util.List;

import net.tsz.afinal.FinalBitmap;

/**
 * Rows of the photo album, one picture each. The list is the caller's own list, which is refilled
 * in place, so notifyDataSetChanged is enough after each reply.
 */
public class UserPicListAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private List<HJUserPicInfo> mData;

	private FinalBitmap bitmapManager;

	public UserPicListAdapter(Context context, List<HJUserPicInfo> data) {
		this.mInflater = LayoutInflater.from(context);
		this.mData = data;

		// BaseActivity.getInstance() must not be null when the adapter is built.
		bitmapManager = BaseActivity.getInstance().getBitmapManager();
		bitmapManager.configLoadfailImage(R.drawable.photo_normal);
		bitmapManager.configLoadingImage(R.drawable.photo_normal);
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
		// The position doubles as the id, so ids do not stay stable when the list is refilled.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		HJUserPicInfo vitem = this.mData.get(position);
		ViewHolder holder;
		if (convertView == null) {
			convertView = this.mInflater.inflate(R.layout.user_pic_list_item, null);
			holder = new ViewHolder();
			holder.pic = (ImageView) convertView.findViewById(R.id.im_photo);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Only values starting with "http" are loaded. Null or other values show photo_normal,
		// which also replaces the old picture of a reused row.
		if (vitem.pic_url != null && vitem.pic_url.startsWith("http")) {
			bitmapManager.display(holder.pic, vitem.pic_url);
		} else {
			holder.pic.setImageResource(R.drawable.photo_normal);
		}
		return convertView;
	}

	private class ViewHolder {

		public ImageView pic;
	}
}
