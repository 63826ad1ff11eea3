/*
 * Pull-to-reveal header for a ListView: on a downward drag at the top of the list, the
 * MsgListViewHeader grows by 1/1.8 of the finger movement, and on release it animates back to zero
 * height. onTouchEvent keeps the header's height and state in step with the drag and hands every
 * event on to ListView so normal scrolling still works. collapseHeader owns the one running
 * collapse animator, which the next touch-down cancels. The header's NO_MORE state is never
 * overwritten here, so the hint stays put once the caller sets it.
 */
package com.galviren.xlistview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 聊天消息列表：在顶部下拉时拉出提示头（mHeaderView），松开后收回。
 * 加载历史消息由调用方的 OnScrollListener 在列表到顶且停止滚动时完成。
 */
public class MsgListView extends ListView {

	/** 下拉距离与手指移动距离之比的倒数 */
	private static final float OFFSET_RADIO = 1.8f;

	public MsgListViewHeader mHeaderView;
	public View mFooterView;

	private float mLastY = -1;
	/**
	 * Drag threshold in pixels: 50 dp times density, so 100 px at density 2.
	 */
	private int mReadyHeight;
	/**
	 * Non-null only while a collapse runs; its end listener clears it.
	 */
	private ValueAnimator mCollapse;

	public MsgListView(Context context) {
		super(context);
		init(context);
	}

	public MsgListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public MsgListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		// Derived here because the density is only known once the view has resources.
		mReadyHeight = (int) (50 * getResources().getDisplayMetrics().density);
		mHeaderView = new MsgListViewHeader(context);
		// Added as not selectable, so taps on the hint row are not list item clicks.
		addHeaderView(mHeaderView, null, false);
		TextView footer = new TextView(context);
		footer.setGravity(Gravity.CENTER);
		footer.setText("加载更多");
		mFooterView = footer;
		addFooterView(mFooterView, null, false);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Raw screen Y rather than view Y, so the delta stays steady while the header's growth
			// shifts the list content.
			mLastY = ev.getRawY();
			if (mCollapse != null) {
				// cancel() also runs the end listener, so the header stops at its current height
				// and drops back to NORMAL; the next release collapses it from there.
				mCollapse.cancel();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// -1 marks no gesture in progress; a MOVE with no DOWN seen starts from its own Y,
			// giving a delta of 0.
			if (mLastY == -1) {
				mLastY = ev.getRawY();
			}
			float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// Only at the top of the list, and only when pulling down or when the header is
			// already open, so an upward drag shrinks the header before the list scrolls.
			if (getFirstVisiblePosition() == 0 && (mHeaderView.getVisibleHeight() > 0 || deltaY > 0)) {
				// Example: a 90 px move adds 50 px; a negative delta shrinks it, and the header
				// clamps at 0.
				int height = mHeaderView.getVisibleHeight() + (int) (deltaY / OFFSET_RADIO);
				mHeaderView.setVisibleHeight(height);
				if (mHeaderView.getState() != MsgListViewHeader.STATE_NO_MORE) {
					mHeaderView.setState(height >= mReadyHeight ? MsgListViewHeader.STATE_READY
							: MsgListViewHeader.STATE_NORMAL);
				}
				// Keeps the header row pinned to the top while its height changes.
				setSelection(0);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mLastY = -1;
			if (mHeaderView.getState() == MsgListViewHeader.STATE_READY) {
				// Only a pull that reached the threshold becomes LOADING; the end of the collapse
				// resets it to NORMAL.
				mHeaderView.setState(MsgListViewHeader.STATE_LOADING);
			}
			collapseHeader();
			break;
		default:
			break;
		}
		// Always passed on, so ListView still scrolls and flings.
		return super.onTouchEvent(ev);
	}

	/** 收回提示头，收回后回到可下拉状态（没有更多消息时保持） */
	private void collapseHeader() {
		int height = mHeaderView.getVisibleHeight();
		if (height <= 0) {
			// Nothing is shown, so no animator starts and mCollapse stays as it is.
			return;
		}
		mCollapse = ValueAnimator.ofInt(height, 0);
		mCollapse.setDuration(300);
		mCollapse.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				mHeaderView.setVisibleHeight((Integer) animation.getAnimatedValue());
			}
		});
		mCollapse.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				mCollapse = null;
				if (mHeaderView.getState() != MsgListViewHeader.STATE_NO_MORE) {
					mHeaderView.setState(MsgListViewHeader.STATE_NORMAL);
				}
			}
		});
		mCollapse.start();
	}
}
