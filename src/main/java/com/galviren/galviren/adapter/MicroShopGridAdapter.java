package com.galviren.galviren.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.engine.data.HJUserPicInfo;
import com.engine.data.PUResourceList;
import com.galviren.galviren.R;
import com.galviren.galviren.activity.BaseActivity;
import com.galviren.galviren.activity.shopstreet.MyGridView;

import java.util.List;

import net.tsz.afinal.FinalBitmap;

/**
 * Grid adapter for picture items. Each cell's image is sized to the width and heght given to
 * setLayoutParams, and the item's price is shown after a yuan sign.
 */
public class MicroShopGridAdapter extends BaseAdapter {

	private List<HJUserPicInfo> mData;
	private LayoutInflater mInflater;
	private FinalBitmap bitmapManager;
	private ViewGroup.LayoutParams para;
	private int width;
	private int heght;
	private Activity mContext ;

	public MicroShopGridAdapter(Activity context, List<HJUserPicInfo> data) {
		mInflater = LayoutInflater.from(context);
		mData = data;
		mContext = context ;
		bitmapManager = BaseActivity.getInstance().getBitmapManager();
		bitmapManager.configLoadfailImage(R.drawable.photo_normal);
		bitmapManager.configLoadingImage(R.drawable.photo_normal);
	}

	public void setDataset(List<HJUserPicInfo> data) {
		mData = data;
	}
	

	/**
	 * Call this before cells are created. The sizes are copied into a cell only when it is first
	 * inflated, so cells that already exist keep the old sizes.
	 */
	public void setLayoutParams(int width , int heght){
		this.width = width ;
		this.heght = heght;
		bitmapManager.configBitmapMaxHeight(heght);
		bitmapManager.configBitmapMaxWidth(width);
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {

		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final ViewHolder holder;
		final HJUserPicInfo vitem = mData.get(position);
		if (convertView == null) {

			// normal view
			convertView = mInflater.inflate(
					R.layout.micro_shop_grid_item_layout, null);
			holder = new ViewHolder();
			holder.pic = (ImageView) convertView.findViewById(R.id.im_good);
			
			// This runs only for newly inflated cells. A recycled cell keeps the size it was given
			// when it was created.
			para = holder.pic.getLayoutParams();
            para.height = heght;
            para.width = width;
            holder.pic.setLayoutParams(para);
            
			holder.pic_name = (TextView) convertView
					.findViewById(R.id.tv_goods_name);
			holder.price = (TextView) convertView
					.findViewById(R.id.tv_goods_price);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// While MyGridView is measuring, nothing is bound. Images load and text is set only on
		// other passes.
		if ((parent instanceof MyGridView)
				&& ((MyGridView) parent).isOnMeasure) {

		} else {
			// Only values starting with "http" are loaded. A null or local value shows the
			// placeholder instead, which also replaces a recycled cell's old picture.
			if (vitem.pic_url != null && vitem.pic_url.startsWith("http")) {
				PUResourceList.setImageStatic(mContext, holder.pic,R.drawable.photo_normal,
						vitem.pic_url,width,heght);
			}else{
				holder.pic.setImageResource(R.drawable.photo_normal);
			}
			holder.pic_name.setText(mData.get(position).pic_name);
			holder.price.setText("￥ " + mData.get(position).price);
		}
		return convertView;
	}

	private class ViewHolder {

		public ImageView pic;
		public TextView pic_name;
		public TextView price;
	}

}
