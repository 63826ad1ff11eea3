/*
 * Records one pending image download: the url kept in mName, the Context that started it, the
 * decode size and type set by PUResourceList, and the ImageViews waiting for the result.
 */
package com.engine.data;

import android.content.Context;
import android.widget.ImageView;

import com.engine.trans.TransportNetwork;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class PUResource extends BUBase
{
	/**
	 * Weak references let a waiting ImageView be garbage collected; an entry whose view is gone
	 * stays in the list and reads back as null.
	 */
	public List<WeakReference<ImageView>> mImageViewList;
	public String mName;
	Context mDoActivity;
	public long res_id;
	boolean isGet;
	int	width;
	int height;
	String type;
	
	TransportNetwork mTransportNetWork;
	
	public PUResource(long inResId)
	{
		res_id = inResId;
		isGet = false;
		mImageViewList = new ArrayList<WeakReference<ImageView>>();
	}
	public PUResource(Context inContext,String inFileName, ImageView inImageView)
	{
		mImageViewList = new ArrayList<WeakReference<ImageView>>();
		mName = inFileName;
		mDoActivity = inContext;
		if(inImageView != null)
		{
			WeakReference<ImageView> vImageView = new WeakReference<ImageView> (inImageView);
			mImageViewList.add(vImageView);
		}
		isGet = false;
	}
	
	public void addImage(ImageView inImageView)
	{
		if(inImageView != null)
		{
			WeakReference<ImageView> vImageView = new WeakReference<ImageView> (inImageView);
			mImageViewList.add(vImageView);
		}
	}
}
