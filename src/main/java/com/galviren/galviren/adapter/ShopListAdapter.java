/*
 * Lists shops in rows with icon, name, distance from the user, description and a contact button
 * that opens ChatActivity. The constructor takes the shop list and shop types from an
 * HJMicroShopList. Distance appears only after setLocation has stored a non-null LatLng. From then
 * on, each getView call refreshes that position from BDLBSHelper. The contact button's listener is
 * created once per inflated row and reads its shop from the button's tag, which getView resets on
 * every bind. When the parent is a MyListView in its measuring pass, rows come back without data.
 */
package com.galviren.galviren.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;
import com.engine.data.HJMicroShopInfo;
import com.engine.data.HJMicroShopList;
import com.engine.data.PUResourceList;
import com.engine.pub.PUImageDeal;
import com.galviren.galviren.R;
import com.galviren.galviren.activity.BaseActivity;
import com.galviren.galviren.activity.chat.ChatActivity;
import com.galviren.galviren.activity.server.BDLBSHelper;
import com.galviren.galviren.activity.shopstreet.MyListView;
import com.galviren.model.Person;
import com.galviren.utils.CommonUtils;
import com.galviren.utils.circleImageView.CircleImageView;

import java.util.List;

import net.tsz.afinal.FinalBitmap;

public class ShopListAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private List<HJMicroShopInfo> mList;
	private List<HJMicroShopList.ShopType> mShopTypes;
	private FinalBitmap bitmapManager;
	
	private Context mcontext;
	
	public static final String KEY = "key";
	public static final String VALUE = "value";

	private LatLng mLatLng;
	
	private BDLBSHelper mHelper;
	public ShopListAdapter(Context context, HJMicroShopList mShop) {
		mcontext = context;
		this.mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mList = mShop.mShops;
		this.mShopTypes = mShop.mShopTypes;
		bitmapManager = BaseActivity.getInstance().getBitmapManager();
		bitmapManager.configLoadfailImage(R.drawable.shop_icon);
		bitmapManager.configLoadingImage(R.drawable.shop_icon);
		
	}

	/**
	 * A non-null value here only turns distance display on. getView replaces it with BDLBSHelper's
	 * current location before computing distances.
	 */
	public void setLocation(LatLng LatLng) {
		mLatLng = LatLng;
	}
	
	@Override
	public int getCount() {
		return this.mList.size();
	}

	@Override
	public Object getItem(int position) {
		return this.mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		final HJMicroShopInfo shopinfo = this.mList.get(position);
		if(mLatLng != null){
			mHelper = BDLBSHelper.getinstance(mcontext);
			mLatLng = mHelper.getBDLocationLatLng();
		}
		if (convertView == null) { 
			holder = new ViewHolder();
			
			convertView = mInflater.inflate(R.layout.shop_list_cell, null);
			holder.headImg = (CircleImageView) convertView.findViewById(R.id.shop_icon);
			holder.shopName = (TextView) convertView.findViewById(R.id.shop_name);
			holder.shopDistance = (TextView) convertView.findViewById(R.id.shop_disance);
			holder.shopDesc = (TextView) convertView.findViewById(R.id.shop_desc);
			holder.connectshop = (TextView) convertView.findViewById(R.id.shop_connect);
			
			// Built only for a new row. Because it reads the shop from the button's tag instead of
			// capturing shopinfo, a recycled row chats with its current shop.
			holder.connectshop.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// the shop currently bound to this recycled row
					HJMicroShopInfo shop = (HJMicroShopInfo) v.getTag();
					Person chatperson = new Person();
					chatperson.FriendUserID = shop.user_id;
					chatperson.FriendPic = shop.user_pic;
					chatperson.FriendNickName = shop.nick_name;
					chatperson.FriendSex = shop.user_sex;
					// The chat partner is tagged type "B", and the Intent carries "from" = 1 along
					// with the Person.
					chatperson.FriendType = "B";
					Intent toChatIntent = new Intent(mcontext, ChatActivity.class);
					toChatIntent.putExtra("person", chatperson);
					toChatIntent.putExtra("from", 1);
					mcontext.startActivity(toChatIntent);
				}
			});
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Must come before the measuring-pass return below, so the button's tag is current even
		// for rows returned early.
		holder.connectshop.setTag(shopinfo);

		/**
		 * listview自动测量用
		 */
		if(parent instanceof MyListView){
			// During MyListView's measurement, the row is returned unfilled. Only its size matters
			// then, and this skips the image and text work.
			if (((MyListView)parent).isOnMeasure){
				return convertView;
			}
		}

		if(shopinfo != null) {
			if(shopinfo.shop_name != null) {
				holder.shopName.setText(shopinfo.shop_name);
			} else {
				holder.shopName.setText("");
			}
			if(mLatLng != null) {
				double distance = BDLBSHelper.DistanceOfTwoPoints(mLatLng.latitude,mLatLng.longitude, shopinfo.coor_lat, shopinfo.coor_lng);
				// The suffixes treat the value as metres. For example, 2500 is shown as "2.5千米"
				// and 800 as "800.0米", since a double is concatenated. When mLatLng is null, the
				// distance text is left as is, so a recycled row keeps its earlier value.
				if(distance >1000) {
					holder.shopDistance.setText(distance / 1000 + "千米");
				} else {
					holder.shopDistance.setText(distance + "米");
				}
			}
			if(shopinfo.shop_desc != null) {
				holder.shopDesc.setText(shopinfo.shop_desc);
			} else {
				holder.shopDesc.setText("");
			}
			// Clearing the bitmap first stops a recycled row from showing the previous shop's icon
			// while the new one loads at 200x200.
			holder.headImg.setImageBitmap(null);
			PUResourceList.setImageStatic(mcontext, holder.headImg, R.drawable.shop_icon, shopinfo.user_pic, 200, 200);
			Log.e("xmx", "item :" + position);
		}
		
		return convertView;
	}

	
	
	class ViewHolder {
		public CircleImageView headImg;
		public TextView shopName;
		public TextView shopDistance;
		public TextView shopDesc;
		public TextView connectshop;
		
	}
	
	/**
	 * Picks between a cached display and a background download for http URIs. Any other URI, or
	 * null, shows resId. For http, the loader's display runs first, then either again when
	 * CommonUtils reports the file exists, or a DownLoadHeadTask runs to fetch it.
	 */
	private void setImageResouce(ImageView im, String uri, int resId) {
		if(uri != null) {
			if(uri.startsWith("http")) {
				bitmapManager.display(im, uri);
				if(CommonUtils.isFileexist(uri, "P")){
					bitmapManager.display(im, uri);
				}else{
					DownLoadHeadTask task = new DownLoadHeadTask();
					task.currentImg = im;
					task.resId = resId;
					task.execute(uri);
				}
			} else {
				im.setImageResource(resId);
			}
		} else {
			im.setImageResource(resId);
		}
	}
	/**
	 * Downloads one picture off the main thread and shows it in currentImg. currentImg and resId
	 * must be set before execute, as setImageResouce does.
	 */
	class DownLoadHeadTask extends AsyncTask<String, Void, String>{

		public ImageView currentImg;
		public int resId;
		private String picUrl;
		@Override
		protected String  doInBackground(String... params) {
			String picStatus = null;
				try {
					picUrl = params[0];
					// Returns the downloaded file's path. An exception is printed and leaves
					// picStatus null, which leads onPostExecute to the fallback resource.
					picStatus = CommonUtils.downloadfile(picUrl, "P");
				} catch (Exception e) {
					e.printStackTrace();
				}
			return picStatus;
		}

		@Override
		protected void onPostExecute(String result) {
			if(result != null){
				// Decodes the saved file at 200x200 on the main thread. When the download failed,
				// resId is shown instead.
				currentImg.setImageBitmap(PUImageDeal.getWidthImageFromFile(result, 200, 200));
			} else {
				currentImg.setImageResource(resId);
			}
			super.onPostExecute(result);
		}
		
		
	}
}
