/*
 * onMeasure gives ListView an AT_MOST height larger than any screen, so the list measures every
 * row and reports their total height. The enclosing ScrollView then does the scrolling.
 * isOnMeasure marks the span from measuring until layout starts.
 */
package com.galviren.galviren.activity.shopstreet;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A ListView that shows all its rows inside a ScrollView. isOnMeasure is true while it measures,
 * so adapters can skip binding for the measuring pass.
 */
public class MyListView extends ListView {

	public boolean isOnMeasure = false;

	public MyListView(Context context) {
		super(context);
	}

	public MyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		isOnMeasure = true;
		// Integer.MAX_VALUE >> 2 is the largest size that leaves the two mode bits of the
		// MeasureSpec untouched.
		int vExpandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
				MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, vExpandSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		isOnMeasure = false;
		super.onLayout(changed, l, t, r, b);
	}
}
