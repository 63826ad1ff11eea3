/*
 * Builds the side menu: the user's nickname and round avatar above a list of function rows chosen
 * by the current user's type. onAttach stores the host, which must implement MenuControlInterface.
 * onCreateView then sets up the shared FinalBitmap loader, fills funcs in initData, and inflates
 * one row per entry in initMenu, keeping a ViewHolder per row. A row click highlights that row
 * through initFirstView and asks the host to open the matching screen. Tapping the avatar starts
 * UserHeadPicActivity for a result, and the returned image is uploaded as Base64 before the avatar
 * is reloaded. getinstance hands out one shared instance until clearinstance resets it.
 */
package com.galviren.galviren.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.engine.data.BAFunc;
import com.engine.data.BUUser;
import com.engine.pub.PUImageDeal;
import com.engine.trans.CmdBack;
import com.engine.trans.TransportNetwork;
import com.galviren.galviren.R;
import com.galviren.galviren.activity.BaseActivity;
import com.galviren.galviren.activity.menu.UserHeadPicActivity;
import com.galviren.interfaces.MenuControlInterface;
import com.galviren.pub.BaseFun;
import com.galviren.utils.CommonUtils;
import com.galviren.utils.circleImageView.CircleImageView;

import java.util.ArrayList;

import net.tsz.afinal.FinalBitmap;

public class MenuFragment extends Fragment {
	private TextView mUsername;
	private CircleImageView mUserImage;
	private MenuControlInterface mMenuItemopration;
	/**
	 * Lazily created by getinstance; being static, it outlives any single host activity until
	 * clearinstance sets it back to null.
	 */
	private static MenuFragment mFragment;
	/**
	 * Static snapshot of the current user, re-read from BUUser.getUser() on every initData call;
	 * initView and the upload callbacks read it.
	 */
	protected static BUUser mUser = null;
	/**
	 * Menu entries for the current user; their order fixes the row order and decides what
	 * getFirstFunc returns.
	 */
	private ArrayList<BAFunc> funcs = new ArrayList<BAFunc>();
	private LinearLayout vFunlist;
	private Activity mactivity;
	private LayoutInflater mInflater;
	/**
	 * Matched in onActivityResult to recognise the result coming back from the avatar picker.
	 */
	private static final int UPDUSER_HEAD_REQUSTCODE = 0;
	private FinalBitmap bitmapManager;	
															
	/**
	 * One holder per row whose id is 0 to 3; initFirstView walks this list to move the selected
	 * state.
	 */
	private ArrayList<ViewHolder> ViewHolders = new ArrayList<ViewHolder>();

	public static MenuFragment getinstance() {
		if (mFragment == null) {
			mFragment = new MenuFragment();
		}
		return mFragment;
	}

	public static void clearinstance() {
		mFragment = null;
	}

	private View.OnClickListener menuitemclick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// initMenu gives each row its BAFunc id as the view id, so funcid is 0 to 3 for known
			// rows. The row is highlighted before the host opens the screen; any other id only
			// clears every highlight.
			int funcid = v.getId();
			initFirstView(funcid);
			switch (funcid) {
			case 0:
				mMenuItemopration.openMicroShopView("我的微店");
				break;
			case 1:
				mMenuItemopration.openPhotoAlbumView("我的相册");
				break;
			case 2:
				mMenuItemopration.openSubscribeView("我的订阅");
				break;
			case 3:
				mMenuItemopration.openSettingView("我的设置");
				break;
			default:
				break;
			}

		}

	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.layout_left_fragment, container,
				false);
		initBitmapManager();
		// Built from the activity saved in onAttach, so onAttach must already have run; initMenu
		// inflates rows with it.
		mInflater = LayoutInflater.from(mactivity);
		vFunlist = (LinearLayout) view.findViewById(R.id.menu_items);
		// initData must run before initView, because initView reads mUser and initMenu iterates
		// funcs.
		initData();
		initView(view);
		return view;

	}

	private void initBitmapManager() {
		// The loader is shared from BaseActivity, and the same placeholder drawable is shown both
		// while loading and on failure.
		bitmapManager = BaseActivity.getInstance().getBitmapManager();
		bitmapManager.configLoadfailImage(R.drawable.photo_normal);
		bitmapManager.configLoadingImage(R.drawable.photo_normal);
	}
	@Override
	public void onAttach(Activity activity) {
		mactivity = activity;
		// The cast throws ClassCastException if the host does not implement MenuControlInterface;
		// every row click calls through this reference.
		mMenuItemopration = (MenuControlInterface) activity; 
		super.onAttach(activity);
	}

	public void onDestroy() {
		bitmapManager = null;
		super.onDestroy();
	};

	private void initData() {

		// The list, holders and container are all reset first, so calling this again does not
		// duplicate rows. A user type that is null, or anything other than "B" or "C", leaves
		// funcs empty: no rows, and getFirstFunc returns null. For example, "C" gives ids 1, 2 and
		// 3, while "B" gives ids 0 and 3.
		if (funcs != null) {
			funcs.clear();
		}
		ViewHolders.clear();
		vFunlist.removeAllViews();
		mUser = BUUser.getUser();
		if (mUser.mUserType != null) {
			BAFunc fun0 = new BAFunc();
			fun0.mFuncID = 0;
			fun0.mFuncName = "微店";
			BAFunc fun1 = new BAFunc();
			fun1.mFuncID = 1;
			fun1.mFuncName = "相册";
			BAFunc fun2 = new BAFunc();
			fun2.mFuncID = 2;
			fun2.mFuncName = "离线消息订阅";
			BAFunc fun3 = new BAFunc();
			fun3.mFuncID = 3;
			fun3.mFuncName = "设置";
			if ("C".equals(mUser.mUserType)) {
				funcs.clear();
				funcs.add(fun1);
				funcs.add(fun2);
				funcs.add(fun3);
			}
			if ("B".equals(mUser.mUserType)) {
				funcs.clear();
				funcs.add(fun0);
				funcs.add(fun3);
			}
		}

	}

	private void initView(View vi) {

		mUsername = (TextView) vi.findViewById(R.id.textview_name);
		mUsername.setText(mUser.mNickName);
		mUserImage = (CircleImageView) vi.findViewById(R.id.imageview_user);
		mUserImage.setOnClickListener(userimageClick);
		setImageResouce(mUserImage, mUser.mUserPic,
				R.drawable.user_default_face);
		initMenu();
	}

	private void initMenu() {

		for (int i = 0; i < funcs.size(); i++) {

			BAFunc func = funcs.get(i);
			// Inflating with a null root leaves the new row without a parent. The parent check
			// still detaches the row from any parent, because addView would throw if it already
			// had one.
			View convertView = mInflater.inflate(
					R.layout.layout_menu_fragment_item, null);
			ViewGroup parent = (ViewGroup) convertView.getParent();
			// The view id is the function id that the click listener switches on; the tag records
			// the row's position in funcs.
			convertView.setId(func.mFuncID);
			convertView.setTag(i);
			convertView.setOnClickListener(menuitemclick);
			if (parent != null) {
				parent.removeView(convertView);
			}

			vFunlist.addView(convertView);
			ViewHolder viewholder = new ViewHolder();
			viewholder.imgSidebar = (ImageView) convertView
					.findViewById(R.id.img_headbar);
			viewholder.imgHeadicon = (ImageView) convertView
					.findViewById(R.id.img_headicon);
			viewholder.tv = (TextView) convertView
					.findViewById(R.id.tv_menuitem);
			viewholder.setText(func.mFuncName);
			viewholder.setid(func.mFuncID);

			// Each known id gets one drawable for its normal, pressed and selected states. Ids
			// outside 0 to 3 still get a row but no holder, so initFirstView never highlights
			// them.
			switch (func.mFuncID) {
			case 0:
				viewholder.setHeadiconBackground(mactivity,
						R.drawable.weidian, R.drawable.weidian,
						R.drawable.weidian);
				ViewHolders.add(viewholder);
				break;
			case 1:
				viewholder.setHeadiconBackground(mactivity,
						R.drawable.gallery, R.drawable.gallery,
						R.drawable.gallery);
				ViewHolders.add(viewholder);
				break;
			case 2:
				viewholder.setHeadiconBackground(mactivity,
						R.drawable.dingyue, R.drawable.dingyue,
						R.drawable.dingyue);
				ViewHolders.add(viewholder);
				break;
			case 3:
				viewholder.setHeadiconBackground(mactivity,
						R.drawable.setting, R.drawable.setting,
						R.drawable.setting);
				ViewHolders.add(viewholder);
				break;
			default:
				break;
			}
		}

	}

	/**
	 * Holds a row's icon, side bar and label, plus its function id. initFirstView sets isSelected,
	 * and Selected applies it to all three views together, so their state-dependent drawables
	 * switch at the same time.
	 */
	private class ViewHolder {

		private boolean isSelected = false;
		public ImageView imgHeadicon;
		public ImageView imgSidebar;
		public TextView tv;
		private int mid;

		private void Selected() {
			imgSidebar.setSelected(isSelected);
			imgHeadicon.setSelected(isSelected);
			tv.setSelected(isSelected);
		}

		public void setid(int id) {

			mid = id;

		}

		public int getid() {

			return mid;

		}

		@SuppressLint("NewApi")
		public void setHeadiconBackground(Context context, int idNormal,
				int idPressed, int idSelected) {
			// setBackground exists only from API 16 (Jelly Bean), so older devices use
			// setBackgroundDrawable; the SuppressLint annotation silences the API-level warning.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				this.imgHeadicon.setBackground(addStateDrawable(context,
						idNormal, idPressed, idSelected));
			} else {
				this.imgHeadicon
						.setBackgroundDrawable(addStateDrawable(context,
								idNormal, idPressed, idSelected));
			}
		}

		public void setText(String str) {
			this.tv.setText(str);
		}

		private StateListDrawable addStateDrawable(Context context,
				int idNormal, int idPressed, int idSelected) {

			StateListDrawable sd = new StateListDrawable();
			// An id of -1 yields a null drawable for that state. StateListDrawable uses the first
			// state set that matches, so the selected and pressed sets are added before the
			// enabled-only set and the empty catch-all; in the other order an enabled row would
			// always show the normal drawable.
			Drawable normal = idNormal == -1 ? null : context.getResources()
					.getDrawable(idNormal);
			Drawable pressed = idPressed == -1 ? null : context.getResources()
					.getDrawable(idPressed);
			Drawable selected = idSelected == -1 ? null : context
					.getResources().getDrawable(idSelected);
			sd.addState(new int[] { android.R.attr.state_enabled,
					android.R.attr.state_selected }, selected);
			sd.addState(new int[] { android.R.attr.state_pressed,
					android.R.attr.state_enabled }, pressed);
			sd.addState(new int[] { android.R.attr.state_selected }, selected);
			sd.addState(new int[] { android.R.attr.state_pressed }, pressed);
			sd.addState(new int[] { android.R.attr.state_enabled }, normal);
			sd.addState(new int[] {}, normal);
			return sd;
		}

	}

	/**
	 * Selects only the holder whose id equals id and clears all the others. For example, with
	 * holders 1, 2 and 3, initFirstView(2) highlights only the middle row.
	 */
	public void initFirstView(int id) {
		for (ViewHolder holder : ViewHolders) {
			if (holder.getid() == id) {
				holder.isSelected = true;
			} else {
				holder.isSelected = false;
			}
			holder.Selected();
		}

	}

	private View.OnClickListener userimageClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			Intent intent = new Intent(getActivity(),
					UserHeadPicActivity.class);
			// Started from the fragment rather than the activity, so the result comes back to this
			// fragment's onActivityResult with request code 0.
			startActivityForResult(intent, UPDUSER_HEAD_REQUSTCODE);
			getActivity().overridePendingTransition(
					R.anim.push_up_in, R.anim.push_up_out);
		}

	};

	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only RESULT_OK is handled. The chosen URI is decoded to a Bitmap, encoded to Base64 at
		// quality 100, and sent with the user id through ModifyUserHeadPic; inDealUiListener
		// receives the reply. Any exception along the way shows a toast instead of propagating.
		if (resultCode == Activity.RESULT_OK) {
			try {
				switch (requestCode) {
				case UPDUSER_HEAD_REQUSTCODE:
					Uri imageUri = data.getData();
					if (imageUri != null) {
						Bitmap bitmap = CommonUtils.decodeUriAsBitmap(
								getActivity(), imageUri);
						mUser.ModifyUserHeadPic("update_user_head",
								getActivity(), mUser.mUserId,
								CommonUtils.getImageBase64(bitmap, 100),
								inDealUiListener);
					}
					break;
				default:
					break;
				}
				super.onActivityResult(requestCode, resultCode, data);
			} catch (Exception ex) {
				Toast.makeText(getActivity(), "照片获取失败，再试一次吧！", Toast.LENGTH_SHORT).show();
			}
		}
	}

	private TransportNetwork.OnBackDealUiListener inDealUiListener = new TransportNetwork.OnBackDealUiListener() {
		public void OnDealUi(CmdBack inCmdBack) {
			// MessageCode 0 counts as success, and the avatar is then reloaded from
			// mUser.mUserPic; any other code shows MessageName in a dialog.
			if (inCmdBack.mCmdBackMesg.MessageCode == 0) {
				setImageResouce(mUserImage, mUser.mUserPic,
						R.drawable.user_default_face);
			} else {
				BaseFun.showPositiveDialog(getActivity(),
						inCmdBack.mCmdBackMesg.MessageName);
			}
		}
	};

	public BAFunc getFirstFunc() {
		// Returns null when funcs is empty, which happens for any user type other than "B" or "C".
		return funcs.size() > 0 ? funcs.get(0) : null;
	}

	private void setImageResouce(ImageView im, String uri, int resId) {
		// Only a URI that starts with "http" is loaded; null or any other string shows resId. For
		// an http URI the loader displays it. If CommonUtils.isFileexist reports no "P" file, a
		// DownLoadHeadTask fetches the image and sets it when done.
		if (uri != null) {
			if (uri.startsWith("http")) {
				bitmapManager.display(im, uri);
				if (CommonUtils.isFileexist(uri, "P")) {
					bitmapManager.display(im, uri);
				} else {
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
	 * doInBackground downloads on a worker thread and returns a file path, or null on any
	 * exception. onPostExecute runs on the main thread and either decodes the file at 200 by 200
	 * into currentImg or falls back to resId. Both fields must be set before execute.
	 */
	class DownLoadHeadTask extends AsyncTask<String, Void, String> {
		private String picUrl;
		public ImageView currentImg;
		public int resId;

		@Override
		protected String doInBackground(String... params) {

			String result = null;
			try {
				picUrl = params[0];
				result = CommonUtils.downloadfile(picUrl, "P");
			} catch (Exception ex) {
				ex.printStackTrace();
				result = null;
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {

			if (result != null) {
				currentImg.setImageBitmap(PUImageDeal.getWidthImageFromFile(
						result, 200, 200));
			} else {
				currentImg.setImageResource(resId);
			}
			super.onPostExecute(result);
		}
	}
}
