package com.galviren.slidingmenu;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * 侧滑菜单：菜单（behind）铺在下层，内容（above）盖在上面。
 * 打开时内容向右移开，露出左侧菜单，右边留 behindOffset 宽的内容；
 * 可以用 showMenu 打开，也可以在内容上横向拖动打开/关闭，点击露出的内容关闭。
 */
public class SlidingMenu extends FrameLayout {

	/** 菜单在左侧 */
	public static final int LEFT = 0;
	/** 在整个内容区拖动都能打开菜单 */
	public static final int TOUCHMODE_FULLSCREEN = 1;

	public interface OnOpenedListener {
		void onOpened();
	}

	public interface OnClosedListener {
		void onClosed();
	}

	private static final int ANIM_DURATION = 250;

	private final FrameLayout mBehind;
	private final FrameLayout mSecondary;
	private final FrameLayout mAbove;

	private int mMode = LEFT;
	private int mTouchModeAbove = TOUCHMODE_FULLSCREEN;
	private int mBehindOffset;
	private int mShadowWidth;
	private Drawable mShadowDrawable;
	private Drawable mSecondaryShadowDrawable;
	private boolean mFadeEnabled;
	private float mFadeDegree;
	private float mBehindScrollScale;
	private boolean mSlidingEnabled = true;
	private OnOpenedListener mOpenedListener;
	private OnClosedListener mClosedListener;

	/** 内容当前右移的距离，0 为关闭，getMenuWidth() 为打开 */
	private float mOffset;
	private boolean mOpen;
	private ValueAnimator mAnimator;
	private final Paint mFadePaint = new Paint();

	private final int mTouchSlop;
	private float mDownX;
	private float mDownY;
	private float mLastX;
	private boolean mDragging;

	public SlidingMenu(Context context) {
		super(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mBehind = new FrameLayout(context);
		mSecondary = new FrameLayout(context);
		mAbove = new FrameLayout(context);
		addView(mBehind, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		addView(mSecondary, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		addView(mAbove, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mBehind.setVisibility(View.INVISIBLE);
		// 只有 LEFT 模式，右侧菜单不显示
		mSecondary.setVisibility(View.GONE);
	}

	/** 设置菜单视图 */
	public void setMenu(View view) {
		mBehind.removeAllViews();
		mBehind.addView(view, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/** 设置内容视图 */
	public void setContent(View view) {
		mAbove.removeAllViews();
		mAbove.addView(view, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setSecondaryMenu(int layoutResId) {
		mSecondary.removeAllViews();
		LayoutInflater.from(getContext()).inflate(layoutResId, mSecondary, true);
	}

	public void setMode(int mode) {
		mMode = mode;
	}

	public void setShadowWidth(int width) {
		mShadowWidth = width;
		invalidate();
	}

	/** 菜单打开时内容露出的宽度 */
	public void setBehindOffset(int offset) {
		mBehindOffset = offset;
		LayoutParams lp = (LayoutParams) mBehind.getLayoutParams();
		lp.rightMargin = offset;
		mBehind.setLayoutParams(lp);
	}

	public void setFadeDegree(float degree) {
		mFadeDegree = degree;
	}

	public void setTouchModeAbove(int mode) {
		mTouchModeAbove = mode;
	}

	public void setShadowDrawable(int resId) {
		mShadowDrawable = getResources().getDrawable(resId);
		invalidate();
	}

	public void setSecondaryShadowDrawable(int resId) {
		mSecondaryShadowDrawable = getResources().getDrawable(resId);
	}

	public void setFadeEnabled(boolean enabled) {
		mFadeEnabled = enabled;
	}

	/** 拖动时菜单随内容移动的比例（0 不动，1 同步移动） */
	public void setBehindScrollScale(float scale) {
		mBehindScrollScale = scale;
		applyOffset();
	}

	public void setOnOpenedListener(OnOpenedListener listener) {
		mOpenedListener = listener;
	}

	public void setOnClosedListener(OnClosedListener listener) {
		mClosedListener = listener;
	}

	/** 是否允许拖动打开/关闭菜单 */
	public void setSlidingEnabled(boolean enabled) {
		mSlidingEnabled = enabled;
	}

	/** 打开菜单 */
	public void showMenu(boolean animate) {
		smoothTo(true, animate);
	}

	private int getMenuWidth() {
		return Math.max(0, getWidth() - mBehindOffset);
	}

	private void setOffset(float offset) {
		mOffset = Math.max(0, Math.min(offset, getMenuWidth()));
		applyOffset();
	}

	private void applyOffset() {
		mAbove.setTranslationX(mOffset);
		mBehind.setTranslationX(-(getMenuWidth() - mOffset) * mBehindScrollScale);
		mBehind.setVisibility(mOffset > 0 ? View.VISIBLE : View.INVISIBLE);
		invalidate();
	}

	private void smoothTo(final boolean open, boolean animate) {
		if (mAnimator != null) {
			mAnimator.cancel();
			mAnimator = null;
		}
		float target = open ? getMenuWidth() : 0;
		if (!animate || mOffset == target) {
			setOffset(target);
			finishMove(open);
			return;
		}
		mAnimator = ValueAnimator.ofFloat(mOffset, target);
		mAnimator.setDuration(ANIM_DURATION);
		mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				setOffset((Float) animation.getAnimatedValue());
			}
		});
		mAnimator.addListener(new AnimatorListenerAdapter() {
			private boolean mCanceled;

			@Override
			public void onAnimationCancel(Animator animation) {
				mCanceled = true;
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				if (!mCanceled) {
					mAnimator = null;
					finishMove(open);
				}
			}
		});
		mAnimator.start();
	}

	private void finishMove(boolean open) {
		boolean changed = open != mOpen;
		mOpen = open;
		if (changed && open && mOpenedListener != null) {
			mOpenedListener.onOpened();
		} else if (changed && !open && mClosedListener != null) {
			mClosedListener.onClosed();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		setOffset(mOpen ? getMenuWidth() : 0);
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		if (child == mAbove && mOffset > 0) {
			// 菜单上的渐暗层，菜单越打开越亮
			if (mFadeEnabled) {
				int alpha = (int) (255 * mFadeDegree * (1 - mOffset / Math.max(1, getMenuWidth())));
				mFadePaint.setColor(Color.argb(alpha, 0, 0, 0));
				canvas.drawRect(0, 0, mOffset, getHeight(), mFadePaint);
			}
			// 内容左边缘的阴影
			if (mShadowDrawable != null) {
				mShadowDrawable.setBounds((int) mOffset - mShadowWidth, 0, (int) mOffset, getHeight());
				mShadowDrawable.draw(canvas);
			}
		}
		return super.drawChild(canvas, child, drawingTime);
	}

	/** 横向移动超过阈值时开始拖动菜单（打开只在全屏触摸模式下可拖） */
	private void startDragIfHorizontal(MotionEvent ev) {
		float dx = ev.getX() - mDownX;
		float dy = ev.getY() - mDownY;
		if (mDragging || Math.abs(dx) <= mTouchSlop || Math.abs(dx) <= Math.abs(dy)) {
			return;
		}
		boolean canOpen = mOffset == 0 && dx > 0 && mMode == LEFT && mTouchModeAbove == TOUCHMODE_FULLSCREEN;
		boolean canClose = mOffset > 0 && dx < 0;
		if (canOpen || canClose) {
			mDragging = true;
			mLastX = ev.getX();
			if (mAnimator != null) {
				mAnimator.cancel();
				mAnimator = null;
			}
			getParent().requestDisallowInterceptTouchEvent(true);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!mSlidingEnabled) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = mLastX = ev.getX();
			mDownY = ev.getY();
			mDragging = false;
			// 菜单打开时，露出的内容部分由这里处理（点击关闭）
			return mOffset > 0 && mDownX >= mOffset;
		case MotionEvent.ACTION_MOVE:
			startDragIfHorizontal(ev);
			return mDragging;
		default:
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mSlidingEnabled) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = mLastX = ev.getX();
			mDownY = ev.getY();
			mDragging = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			startDragIfHorizontal(ev);
			if (mDragging) {
				setOffset(mOffset + ev.getX() - mLastX);
				mLastX = ev.getX();
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mDragging) {
				mDragging = false;
				smoothTo(mOffset > getMenuWidth() / 2f, true);
			} else if (mOffset > 0 && mDownX >= mOffset) {
				smoothTo(false, true);
			}
			return true;
		default:
			return true;
		}
	}
}
