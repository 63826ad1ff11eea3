package com.galviren.galviren.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galviren.galviren.R;
import com.galviren.galviren.activity.BaseActivity;
import com.galviren.manager.PersonManager;
import com.galviren.model.Person;

import java.util.List;

import net.tsz.afinal.FinalBitmap;

/**
 * Friend list adapter with a sex background and an unread badge. The lint suppression covers
 * setBackground, which needs API 16.
 */
@SuppressLint("NewApi")
public class PersonListAdapter extends BaseAdapter {

	private ViewHolder holder_tv = null;
	private List<Person> myList;
	private PersonManager mPersonDB;
	private Context mcontext;
	private ListView mAdapterList;
	private LayoutInflater mInflater;
	private FinalBitmap bitmapManager;
	public static final String KEY = "key";
	public static final String VALUE = "value";
	private int msgcount;
	/**
	 * Holds the friend currently being bound. isNoRead reads it, so getView must set it first.
	 */
	private Person friend;

	public PersonListAdapter(Context context, List<Person> myList,
			ListView adapterList) {
		super();
		setDataSet(myList);
		mcontext = context;
		mAdapterList = adapterList;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		bitmapManager = BaseActivity.getInstance().getBitmapManager();
		mPersonDB = PersonManager.getInstance(mcontext);
	}

	public void setDataSet(List<Person> myList) {
		this.myList = myList;
		notifyDataSetChanged();
	}

	public void refreshList(List<Person> items) {
		myList = items;
		notifyDataSetChanged();
	}


	/**
	 * Queries the message store on every row bind. A count above zero shows the badge.
	 */
	private boolean isNoRead() {
		msgcount = mPersonDB.getNewMsgCount(friend.userID + "",
				friend.FriendUserID + "");
		if (msgcount > 0) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public int getCount() {
		// myList must not be null here.
		return myList.size();
	}

	@Override
	public Object getItem(int position) {
		return myList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		friend = myList.get(position);
		if (convertView == null) {
			holder_tv = new ViewHolder();
			convertView = mInflater.inflate(R.layout.person_list_cell, null);
			holder_tv.nickname = (TextView) convertView.findViewById(R.id.tv_nickname);
			holder_tv.headImage = (ImageView) convertView.findViewById(R.id.iv_head_image);
			holder_tv.sexLayout = (LinearLayout) convertView.findViewById(R.id.layout_sex);
			holder_tv.noread = (ImageView) convertView
					.findViewById(R.id.noread);
			convertView.setTag(holder_tv);
		} else {
			holder_tv = (ViewHolder) convertView.getTag();
		}
		// 读取userImg的时候读取view控件
		if (friend.FriendPic != null
				&& friend.FriendPic.startsWith("http")) {
			bitmapManager.display(holder_tv.headImage,friend.FriendPic);
		} else {
			holder_tv.headImage.setImageResource(R.drawable.user_default_face);
		}
		holder_tv.nickname.setText(friend.FriendNickName);
		// Only "W" selects the girl background. Null or any other value gets the boy one.
		if (friend.FriendSex != null && "W".equals(friend.FriendSex)) {
			holder_tv.sexLayout.setBackground(mcontext.getResources().getDrawable(R.drawable.head_girl));
		} else {
			holder_tv.sexLayout.setBackground(mcontext.getResources().getDrawable(R.drawable.head_boy));
		}
		if (isNoRead()) {
			holder_tv.noread.setVisibility(View.VISIBLE);
		}else{
			holder_tv.noread.setVisibility(View.GONE);
		}
		return convertView;
	}

	class ViewHolder {
		private TextView nickname;
		private ImageView headImage;
		private LinearLayout sexLayout;
		private ImageView noread;
	}
}
