/*
 * Shows the user's photo list from the server in a panel that slides up and down, adds photos
 * picked from the gallery or taken with the camera, and deletes photos after a long press.
 * onCreate builds the photo list and an adapter over its mPics list, then requests the photos. The
 * listener inDealUiListener handles every server reply: it deletes the local file at pathImage,
 * then either refreshes the list or shows the error. The entrance animation waits for the first
 * window focus, when view sizes are measured. Back and top-view taps play it in reverse and finish
 * the activity when it ends.
 */
package com.galviren.galviren.activity.menu;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.engine.data.HJUserPicList;
import com.engine.trans.CmdBack;
import com.engine.trans.TransportNetwork;
import com.galviren.galviren.R;
import com.galviren.galviren.activity.BaseActivity;
import com.galviren.galviren.adapter.UserPicListAdapter;
import com.galviren.pub.BaseFun;
import com.galviren.utils.BitmapCommon;
import com.galviren.utils.CommonUtils;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;

import net.tsz.afinal.FinalBitmap;

public class PhotoAlbumActivity extends BaseActivity {
	private RelativeLayout rl_photo_album_rootview;
	private RelativeLayout rl_topview;
	private ImageView im_leftview;
	private ImageView im_rightview;
	private RelativeLayout rl_bottomview;
	private RelativeLayout rl_center_view;
	private ImageView im_updown_gallery;
	private ListView photos;

	/**
	 * Screen size in pixels. It sizes the bottom panel and gives the off-screen start points of
	 * the entrance animation.
	 */
	private int winW;
	private int winH;
	
    private FinalBitmap bitmapManager;
	private HJUserPicList mUserPics;
	private UserPicListAdapter mAdapter;

	private boolean isFirstIn = true;            //标示是否是第一次进入,以便初始化控件位的高度和宽度
    /**
     * Measured view sizes, filled on the first window focus. They are still 0 during onCreate
     * because the views have not been laid out yet.
     */
    private int rl_topviewH;
    private int im_leftviewW;
    private int im_leftviewH;
    private int rl_center_viewW;

    /**
     * Entrance length in milliseconds. The exit animation and the album slide use half of it, 500.
     */
    private long anim_duration = 1000;
    
    /**
     * fileName is the camera output path, set in takePhotobyCamera and checked in
     * onActivityResult. pathImage is the local file of the image being uploaded, and each server
     * reply deletes it.
     */
    private String fileName;
    private String pathImage;
	/**
	 * Directory that receives the resized copies of gallery images.
	 */
	private static final String PATH = "/sdcard/GalviRen/MyAlbum/"; 
	/**
	 * Request codes that tell onActivityResult which picker returned.
	 */
	private static final int ON_PHOTO = 1;
	private static final int ON_CAREMA = 2;
    /**
     * Size of the final center crop before upload.
     */
    private int WIDTH = 800;
    private int HEIGHT = 800;

    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.menu_photo_activity);
		
		initData();
		initView();
		
		// mUser is ready because initData calls initBaseData. The reply arrives in
		// inDealUiListener, which redraws the list from mPics.
		mUserPics.GetUserPicList("getuserpics",PhotoAlbumActivity.this, mUser.mUserId,inDealUiListener);
	}

	/**
	 * Must run before initView, which needs winW, winH and mAdapter.
	 */
	private void initData() {
    	bitmapManager = BaseActivity.getInstance().getBitmapManager();
    	bitmapManager.configLoadfailImage(R.drawable.photo_normal);
    	bitmapManager.configLoadingImage(R.drawable.photo_normal);

		initBaseData();
		initProgress();

		winW = this.getResources().getDisplayMetrics().widthPixels;
		winH = this.getResources().getDisplayMetrics().heightPixels;

    	mUserPics = new HJUserPicList();
		mAdapter = new UserPicListAdapter(getApplicationContext(),mUserPics.mPics);
		
	}
	
	/***
	 * 界面部分
	 */
	private void initView() {
		rl_photo_album_rootview = (RelativeLayout) this.findViewById(R.id.rl_photo_album_rootview);
		rl_photo_album_rootview.setOnClickListener(onTopViewClick);
		
		im_leftview = (ImageView) this.findViewById(R.id.im_leftview);
		im_leftview.setOnClickListener(onLeftViewClick);
		
		im_rightview = (ImageView) this.findViewById(R.id.im_rightview);
		im_rightview.setOnClickListener(onRightViewClick);
		
		rl_topview = (RelativeLayout) this.findViewById(R.id.rl_topview);
		rl_topview.setOnClickListener(onTopViewClick);
		
		rl_bottomview = (RelativeLayout) this.findViewById(R.id.rl_bottomview);
		// The panel is the screen width minus 24 px on each side, and the full screen height. For
		// example, a 1080 px wide screen gives 1032 px.
		RelativeLayout.LayoutParams pamers = new RelativeLayout.LayoutParams(winW - 48, winH);
		pamers.setMargins(24, 64, 24, 0);
		rl_bottomview.setLayoutParams(pamers);
		
		rl_center_view = (RelativeLayout) this.findViewById(R.id.rl_center_view);
		
		im_updown_gallery = (ImageView) this.findViewById(R.id.im_updown_gallery);
		im_updown_gallery.setOnClickListener(onUpDownGalleryClick);
		
		photos = (ListView) this.findViewById(R.id.photos);
		photos.setDivider(new ColorDrawable(getResources().getColor(R.color.cft_list_devider_line_gray)));
		photos.setDividerHeight(0);
		photos.setAdapter(mAdapter);
		photos.setOnItemClickListener(onGalleryItemClick);
		photos.setOnItemLongClickListener(onGalleryItemLongClick);
		
		// Full-screen overlay that shows a tapped photo. Tapping the image hides it again.
		rl_im_fullscreen = (RelativeLayout) this.findViewById(R.id.rl_im_fullscreen);
		im_fullscreen = (ImageView) this.findViewById(R.id.im_fullscreen);
		im_fullscreen.setOnClickListener(onFullSizePhoto);
	}
	
    /**
     * True while the album panel is raised to the top of the screen.
     */
    private boolean isOpen = false;
	@SuppressLint("NewApi")
	protected void AlbumBrowser() {
		ObjectAnimator animator = ObjectAnimator.ofFloat(rl_bottomview, "y", rl_topviewH+im_leftviewH ,0);
		animator.setDuration(anim_duration/2);
		
		RelativeLayout.LayoutParams rlpams = (RelativeLayout.LayoutParams) rl_bottomview.getLayoutParams();
		rlpams.height = winH;
		rl_bottomview.setLayoutParams(rlpams);
		
		if(!isOpen){
			isOpen = true;
			animator.setInterpolator(new DecelerateInterpolator());
			animator.start();
			
			im_updown_gallery.setImageResource(R.drawable.downgallery);
			
		}else{
			isOpen =false;
			animator.setInterpolator(new AccelerateInterpolator());
			animator.reverse();
			
			im_updown_gallery.setImageResource(R.drawable.upgallery);
			
		}
	}

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    	
    	// Runs only once. Sizes read here are real, and the entrance animation must start from
    	// them; later focus changes skip this block.
    	if(isFirstIn){
        	rl_topviewH = rl_topview.getHeight();
        	im_leftviewH = im_leftview.getHeight();
        	im_leftviewW = im_leftview.getWidth();
        	rl_center_viewW = rl_center_view.getWidth();
        	inoutAnimation(isFirstIn);
        	isFirstIn = false;
    	}
    	
        super.onWindowFocusChanged(hasFocus);
    }

    private View.OnClickListener onTopViewClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// isFirstIn is false after the first focus, so this tap plays the exit animation and
			// the activity then finishes.
			inoutAnimation(isFirstIn);
		};
	}; 

	private View.OnClickListener onLeftViewClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			SelectfromSystemAlbum();
		};
	};
	
	private View.OnClickListener onRightViewClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			takePhotobyCamera();
		};
	}; 
	
	private View.OnClickListener onUpDownGalleryClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			AlbumBrowser();
		};
	}; 
	private View.OnClickListener onFullSizePhoto = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			rl_im_fullscreen.setVisibility(RelativeLayout.GONE);
		};
	};
	
	private AdapterView.OnItemClickListener onGalleryItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			rl_im_fullscreen.setVisibility(RelativeLayout.VISIBLE);
			// The position indexes mPics directly, so the adapter rows must keep the same order as
			// that list.
			bitmapManager.display(im_fullscreen, mUserPics.mPics.get(position).pic_url);
		}

	};
	
	private RelativeLayout rl_im_fullscreen;
	private ImageView im_fullscreen;
	private AdapterView.OnItemLongClickListener onGalleryItemLongClick = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
			// The right button sends a delete request with the photo's pic_id. Returning true
			// consumes the long press so the click handler does not also open the photo.
			BaseFun.showCustomDoubleDialog(PhotoAlbumActivity.this, "", "删除相片？", "放弃", "删除", new BaseFun.CustomDialogInterface() {
				@Override
				public void onLeftProcess() {
				}
				
				@Override
				public void onRightProcess() {
					//删除照片
					mUserPics.DeleteUserPic("deletephoto", PhotoAlbumActivity.this, mUser.mUserId, mUserPics.mPics.get(position).pic_id, inDealUiListener);
				}
			});
			
			return true;
		}
	};

	/**
	 * Each animator runs from off screen to the resting spot: the top bar drops from above, the
	 * left button moves in from the left to just left of the center view, the right button moves
	 * from the right edge to just right of it, and the panel rises to sit under the top bar. For
	 * example, with winW 1080 and a 600 px center view, the left button ends at 240 minus its
	 * width and the right button at 840. Entering plays all four together over 1000 ms; leaving
	 * reverses each over 500 ms.
	 */
	private void inoutAnimation(boolean isIn) {
		ObjectAnimator animator1 = ObjectAnimator.ofFloat(rl_topview, "y", -rl_topviewH  , 0);
		ObjectAnimator animator2 = ObjectAnimator.ofFloat(im_leftview, "x", -im_leftviewW , (winW-rl_center_viewW)/2 - im_leftviewW);
		ObjectAnimator animator3 = ObjectAnimator.ofFloat(im_rightview, "x", winW , (winW+rl_center_viewW)/2);
		ObjectAnimator animator4 = ObjectAnimator.ofFloat(rl_bottomview, "y", winH ,rl_topviewH + im_leftviewH);
		if(isIn){  //如果是第一次启动这个activity 效果时间长一点
			AnimatorSet animatorSet = new AnimatorSet();
			animatorSet.setDuration(anim_duration);
			animatorSet.playTogether(animator1,animator2,animator3,animator4);
			animatorSet.start();
		}else{	 //退出界面时 效果时间减半
			animator1.setDuration(anim_duration/2);
			animator2.setDuration(anim_duration/2);
			animator3.setDuration(anim_duration/2);
			animator4.setDuration(anim_duration/2);
			animator1.reverse();
			animator2.reverse();
			animator3.reverse();
			animator4.reverse();
			// Only animator4 triggers finish. All four share the same duration, so they end
			// together.
			animator4.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator arg0) { }
				@Override
				public void onAnimationRepeat(Animator arg0) { }
				@Override
				public void onAnimationEnd(Animator arg0) {
					//界面动画效果播放完毕后销毁
					finish();
		    		overridePendingTransition(R.anim.zoom_in,R.anim.zoom_out);
				}
				@Override
				public void onAnimationCancel(Animator arg0) { }
			});
		}
	}
	
	/**
	 * 从相册获得图片
	 */
	protected void SelectfromSystemAlbum() {
		Intent intent ;
		// Below KitKat this uses a generic content chooser limited to images. From KitKat on it
		// picks from external MediaStore images. Either way a content URI comes back to
		// onActivityResult.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
		} else {
			intent = new Intent(Intent.ACTION_PICK,
					android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			
		}
		startActivityForResult(intent, ON_PHOTO);
	}
	/**
	 * 照相获得图片
	 */
	protected void takePhotobyCamera() {
		String name = DateFormat.format("yyyyMMdd_hhmmss",
				Calendar.getInstance(Locale.CHINA)) + ".ajpg";
		// The file goes in the root of external storage, and the camera writes its picture there
		// through EXTRA_OUTPUT.
		fileName =  Environment.getExternalStorageDirectory().toString() + File.separator + name ;
		
		File f = new File(fileName);
		Intent inttPhoto = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		Uri photoUri = Uri.fromFile(f);
		inttPhoto.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
		inttPhoto.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
		startActivityForResult(inttPhoto, ON_CAREMA);
	}
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// A cancelled or failed picker returns silently, with no toast.
    	if (resultCode != Activity.RESULT_OK) {
    		return;
		}
    	try {
			switch (requestCode) {
			case ON_PHOTO:
				if (data == null) {
					break;
				}
				Uri selectedImage = data.getData();
				if (selectedImage == null)
					break;
				String[] filePathColumn = { MediaStore.Images.Media.DATA };

				// A null projection returns every column; the DATA column holds the file path. The
				// finally block closes the cursor even when reading fails. Exceptions from here
				// fall through to the outer catch and its toast.
				Cursor cursor = getContentResolver().query(selectedImage,
						null, null, null, null);
				String localSelectPath;
				try {
					cursor.moveToFirst();

					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					localSelectPath = cursor.getString(columnIndex);
				} finally {
					cursor.close();
				}

				// Rejects a missing path and also the literal string "null".
				if (localSelectPath == null || localSelectPath.equals("null")) {
					return;
				}

				String path = null;
				// Keeps the last path segment and appends ".ajpg". For example, /x/y/IMG_1.jpg
				// becomes PATH + "IMG_1.jpg.ajpg".
				String[] segments = localSelectPath.split(File.separator);
				String filename = segments[segments.length - 1];
				
				try {
					filename += ".ajpg";
					path = PATH + filename;

					File file = new File(path);
					// Writes a resized copy at quality 60 only when none exists. If a copy already
					// exists, the toast shows and the existing copy is still uploaded.
					if (!file.exists()) {
						
						BitmapCommon.saveBitmapToFileForWH(localSelectPath, path, BitmapCommon.SAVE_IMAGE_WIDTH, BitmapCommon.SAVE_IMAGE_HEIGHT, 60);
						
					} else {
						Toast.makeText(getApplicationContext(), "照片已存在", Toast.LENGTH_SHORT).show();
					}
				} catch (Exception exception) {
					exception.printStackTrace();
				}
				// path was assigned before the save, so it is set here even if the save threw.
				pathImage = path;
				break;

			case ON_CAREMA:
				File f = new File(fileName);
				// The camera writes to the EXTRA_OUTPUT file, so a missing file means no picture
				// was taken.
				if (!f.exists()) {
					Toast.makeText(getApplicationContext(), "照片获取失败，再试一次吧！", Toast.LENGTH_SHORT).show();
					pathImage = "";
                    return;
				}
				
				pathImage = f.getAbsolutePath();

				break;
			}

			// A null value means neither branch produced an image path.
			if (pathImage == null) {
				Toast.makeText(getApplicationContext(), "拍照失败，再试一次吧！", Toast.LENGTH_SHORT).show();
				pathImage = "";
            } else {
                // 先读取缩小一半的图片
            	Bitmap bm = BitmapCommon.getScanImage8888(pathImage, 2);
				if (bm == null) {
					Toast.makeText(getApplicationContext(), "拍照失败，再试一次吧！", Toast.LENGTH_SHORT).show();
					pathImage = "";
				} else {
                    //再按中心裁剪到指定尺寸
					Bitmap rebm = BitmapCommon.resizeBitmapByCenterCrop(bm, WIDTH, HEIGHT);
					bm.recycle();
					if (rebm != null) {
						
	                    //上传个人照片
						mUserPics.AddUserPic("upload_user_pic", PhotoAlbumActivity.this, mUser.mUserId,
								CommonUtils.getImageBase64(rebm, 100), "test", 0, "test", inDealUiListener);
						rebm.recycle();
					} else {
						Toast.makeText(getApplicationContext(), "拍照失败，再试一次吧！", Toast.LENGTH_SHORT).show();
					}
					super.onActivityResult(requestCode, resultCode, data);
				}
			}
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), "照片获取失败，再试一次吧！", Toast.LENGTH_SHORT).show();
		}
    }
    
    /**
     * Shared by the list, add and delete requests. Every reply first deletes any file at
     * pathImage, whether the gallery copy or the camera picture. A MessageCode of 0 means success
     * and refreshes the list; any other code shows MessageName in a dialog.
     */
    private TransportNetwork.OnBackDealUiListener inDealUiListener = new TransportNetwork.OnBackDealUiListener() {
    	public void OnDealUi(CmdBack inCmdBack) { 

        	/**
        	 * 删除图片
        	 */
    		if(pathImage != null){
	    		File f = new File(pathImage);
	    		if(f.exists()){
	    			Log.d("cxd 删除...",pathImage);
	    			f.delete();
	    		}
    		}
    		
    		if(inCmdBack.mCmdBackMesg.MessageCode == 0)
    			mAdapter.notifyDataSetChanged();
    		else
    			BaseFun.showPositiveDialog(PhotoAlbumActivity.this, inCmdBack.mCmdBackMesg.MessageName);

		};
    };

	@Override
	protected void onDestroy() {
		// Drops the view references and empties the two containers after the superclass teardown.
		super.onDestroy();
		
		im_leftview = null;
		im_rightview = null;
		rl_topview.removeAllViews();
		rl_topview = null;
		rl_bottomview.removeAllViews();
		rl_bottomview = null;
		rl_center_view = null;
	}

	@Override
	public void onBackPressed() {
		// Plays the exit animation instead of finishing at once; finish runs when the animation
		// ends.
		inoutAnimation(false);
	}
}
