/*
 * Requests the person's pictures through HJUserPicList while a loading indicator shows. The UI
 * callback reads mUserPics.mPics and shows the server's message, a no-photos title, or a pager
 * with one ImageShowerFragment per picture URL. The title shows the current page as position/total
 * and follows swipes.
 */
package com.galviren.galviren.activity.chat;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.engine.data.HJUserPicList;
import com.engine.trans.CmdBack;
import com.engine.trans.TransportNetwork;
import com.galviren.galviren.R;
import com.galviren.galviren.activity.BaseActivity;
import com.galviren.galviren.fragment.ImageShowerFragment;
import com.galviren.pub.BaseFun;

/**
 * A person's photo album, one picture per page (extra PersonInfoActivity.PERSONID).
 */
public class PersonImageViewerActivity extends BaseActivity {

	private ViewPager mPager;
	private TextView mIndex;
	private HJUserPicList mUserPics;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_person_image_viewer);
		initBaseData();
		initProgress();

		findViewById(R.id.bt_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		mIndex = (TextView) findViewById(R.id.tv_title);
		mPager = (ViewPager) findViewById(R.id.vp_pics);
		mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showIndex(position);
			}
		});

		mUserPics = new HJUserPicList();
		// A missing extra gives 0; then no request is made and the pager stays without an adapter.
		long vPersonId = getIntent().getLongExtra(PersonInfoActivity.PERSONID, 0);
		if (vPersonId != 0) {
			showLoading();
			mUserPics.GetUserPicList("getuserpics", this, vPersonId, inDealUiListener);
		}
	}

	private void showIndex(int position) {
		// Positions are zero-based, so the first of five pictures shows 1/5.
		mIndex.setText((position + 1) + "/" + mUserPics.mPics.size());
	}

	private TransportNetwork.OnBackDealUiListener inDealUiListener = new TransportNetwork.OnBackDealUiListener() {
		public void OnDealUi(CmdBack inCmdBack) {
			// Hidden first, so the indicator is gone whatever the outcome.
			cancelLoading();
			if (inCmdBack.mCmdBackMesg.MessageCode != 0) {
				BaseFun.showPositiveDialog(PersonImageViewerActivity.this,
						inCmdBack.mCmdBackMesg.MessageName);
				return;
			}
			if (mUserPics.mPics.size() == 0) {
				mIndex.setText("暂无相片");
				return;
			}
			// Set only after a successful, non-empty reply. FragmentStatePagerAdapter keeps
			// fragments only for pages near the current one and saves the state of the rest.
			mPager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
				@Override
				public Fragment getItem(int position) {
					ImageShowerFragment vPage = new ImageShowerFragment();
					Bundle vArgs = new Bundle();
					// Each page receives only its URL through arguments, so it can be rebuilt
					// after its fragment is destroyed.
					vArgs.putString("pic_url", mUserPics.mPics.get(position).pic_url);
					vPage.setArguments(vArgs);
					return vPage;
				}

				@Override
				public int getCount() {
					return mUserPics.mPics.size();
				}
			});
			// onPageSelected does not fire for the first page when an adapter is set, so the index
			// is shown here.
			showIndex(0);
		}
	};
}
