/*
 * Loads images into ImageViews from a local file when one exists, otherwise shows an optional
 * default and downloads the url through the transport layer, using the singleton from
 * getPUResourceList. Each in-flight download is a PUResource in mResList keyed by url and type
 * "0", so later requests for the same url attach their ImageView and UI listener to it instead of
 * downloading again. getScanImageBack decodes the file once, sets it on every waiting view still
 * alive and removes the entry; a failed download also removes it so the next request starts over.
 */
package com.engine.data;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.ImageView;

import com.engine.json.JSONException;
import com.engine.json.JSONObject;
import com.engine.pub.EngineConst;
import com.engine.pub.PUImageDeal;
import com.engine.pub.PUImageMemCash;
import com.engine.pub.PUMemInfo;
import com.engine.pub.SDFiletools;
import com.engine.trans.CmdBack;
import com.engine.trans.TransportNetwork;
import com.engine.trans.TransportNetwork.OnBackDealDataListener;
import com.engine.trans.TransportNetwork.OnBackDealUiListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class PUResourceList extends BUBase
{
	public List<PUResource> mResList = new ArrayList<PUResource>();

	public static int PIC_SIZE_MAX = 2000;
	public static PUResourceList sResourceList = null;
	
	static public PUResourceList getPUResourceList()
	{
		if (sResourceList == null)
		{
			sResourceList = new PUResourceList();
		}
		return sResourceList;
	}
	
	static public void clear(Activity inActivity)
	{
		PUResourceList vResourceList = getPUResourceList();
		// Walking backwards keeps indexes valid while entries are removed; e.g. with entries at 0
		// and 1 both matching, removing 1 first leaves 0 in place.
		for (int i = vResourceList.mResList.size()-1;i>=0;i--)
		{
			PUResource vRes = vResourceList.mResList.get(i);
			// Compared by reference, so only downloads started with this exact Context are
			// dropped; their views are not updated when those downloads finish.
			if(vRes.mDoActivity == inActivity)
			{
				vResourceList.mResList.remove(vRes);
			}
		}
	}

	// Download finished: set the bitmap on every waiting ImageView and drop the pending resource
	private OnBackDealDataListener getScanImageBack = new OnBackDealDataListener()
	{
		@Override
		public void OnDealData(TransportNetwork inTransCommand)
		{
			Log.d("xmx", "mGetItemTypeListBack:" + inTransCommand.mCmdBack.mCmdBackMesg.MessageCode);
			if (inTransCommand.mCmdBack.mCmdBackMesg.MessageCode == 0)
			{
				// The url, file name and path are read back from the request body that setImage
				// filled, not from the response.
				JSONObject vBody = inTransCommand.mBody;
				Log.d("xmx", "back body:" + vBody.toString());
				try
				{
					String vUrl = vBody.getString("url");
					String vFileName = vBody.getString("file_name");
					String vPath = vBody.getString("path");
					Log.d("xmx", "下载完成:" + vUrl);
					PUResource vRes = getDownLoadSameRes(vUrl, "0");
					if (vRes != null)
					{
						Log.d("xmx", "获取设置的Res:" + vRes.mName);
						if (vRes.mImageViewList.size() > 0)
						{
							// Decoded once at the size stored when the download began, and the
							// same Bitmap is shared by all waiting views.
							Bitmap vBitmap = PUImageMemCash.getBitmapByFileStatic(vPath + vFileName, vRes.width, vRes.height);
							for (int i = 0; i < vRes.mImageViewList.size(); i++)
							{
								WeakReference<ImageView> vImageViewRef = vRes.mImageViewList.get(i);
								ImageView vImageView = vImageViewRef.get();
								Log.d("xmx", "获取设置的ImageView:" + vImageView);
								if (vImageView != null)
								{
									if (vBitmap != null)
									{
										Log.d("xmx", "赋值获取设置的ImageView:" + vImageView + ",file:"+vPath + "/" + vFileName);
										vImageView.setImageBitmap(vBitmap);
									}
									else
									{
										// A failed decode clears the view instead of leaving the
										// default image.
										vImageView.setImageBitmap(null);
									}
								}
							}
						}
						// Removing the entry ends reuse, so a later setImage for this url no
						// longer joins this download.
						mResList.remove(vRes);
					}
				} catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				JSONObject vBody = inTransCommand.mBody;
				Log.d("xmx", "error back body:" + vBody.toString());
				try
				{
					String vUrl = vBody.getString("url");
					// Dropping the entry on failure lets the next setImage for this url start a
					// fresh download.
					PUResource vRes = getDownLoadSameRes(vUrl, "0");
					if (vRes != null)
					{
						mResList.remove(vRes);
					}
				} catch (JSONException e)
				{
					e.printStackTrace();
				}
			}

		}
	};

	/**
	 * Linear search returning the first entry whose url and type both match, or null; an entry
	 * with a null type never matches.
	 */
	public PUResource getDownLoadSameRes(String inFileName, String inType)
	{
		PUResource vRes;
		for (int i = 0; i < mResList.size(); i++)
		{
			vRes = mResList.get(i);
			if (vRes.mName.equals(inFileName) && inType.equals(vRes.type))
			{
				return vRes;
			}
		}
		return null;
	}

	public void setImage(String inBackKey, Context inActivity, ImageView inSetImageView, int inDefault, String inPicUrl, OnBackDealUiListener inDealUiListener, int inPicWidth, int inPicHeight)
	{
		String vFileName = PUImageDeal.getImageNameByUrl(inPicUrl);
		String vFileFullName = SDFiletools.getFullImageName(inActivity, vFileName);
		// Detaching the view first stops an older pending download from overwriting it later; e.g.
		// a view reused for url B while url A is pending is dropped from A's list, so only B's
		// result reaches it.
		clearDoubleImageView(inSetImageView);
		
		Log.d("xmx", "local full name:" + vFileFullName);
		if (SDFiletools.fileExists(vFileFullName))
		{
			Log.d("xmx", "localfile:" + vFileFullName);
			Bitmap vBitmap = PUImageMemCash.getBitmapByFileStatic(vFileFullName, inPicWidth, inPicHeight);
			PUMemInfo.logMemInfo(inActivity);
			inSetImageView.setImageBitmap(vBitmap);
			Log.d("xmx", "赋值本地图片ImageView:" + inSetImageView+",file:"+vFileFullName);
			if (inDealUiListener != null)
			{
				// The local-file path answers at once with a CmdBack carrying code 0, so callers
				// see the same success signal as after a download.
				CmdBack vBack = new CmdBack(getPUResourceList(), inBackKey);
				vBack.mCmdBackMesg.MessageCode = 0;
				inDealUiListener.OnDealUi(vBack);
			}
		} 
		else
		{
			// Only a positive resource id sets a placeholder; 0 leaves the view's current image
			// until the download ends.
			if (inDefault > 0)
			{
				Log.d("xmx", "设置默认图片:" + inDefault + "," + inPicUrl);
				Bitmap vBitmap = PUImageMemCash.getBitmapByResidStatic(inActivity, inDefault, inPicWidth, inPicHeight);
				PUMemInfo.logMemInfo(inActivity);
				inSetImageView.setImageBitmap(vBitmap);
			}
			
			// Reuse a pending download of the same url, otherwise start a new one
			PUResource vRes = getDownLoadSameRes(inPicUrl,"0");
			if(vRes == null)
			{
				Log.d("xmx", "开始下载任务:" + vFileFullName + "," + inPicUrl);
				Log.d("xmx", "开始下载任务 imageview:" + inSetImageView);
				TransportNetwork vNetWork = new TransportNetwork(inBackKey, inActivity, this, "", vFileFullName+"", getScanImageBack,
						inDealUiListener, 1, EngineConst.CMD_SEND_LOCAL);
				try
				{
					// These body fields are what getScanImageBack reads to find the entry and the
					// saved file.
					vNetWork.mBody.put("type", "0");
					vNetWork.mBody.put("url", inPicUrl);
					vNetWork.mBody.put("path", SDFiletools.getImagePath(inActivity));
					vNetWork.mBody.put("file_name", vFileName);
				} catch (JSONException e)
				{
					e.printStackTrace();
				}
				PUResource vResNew = new PUResource(inActivity,inPicUrl,inSetImageView);
				vResNew.type="0";
				// The requested size is kept on the entry because the callback decodes later
				// without access to these arguments.
				vResNew.width = inPicWidth;
				vResNew.height = inPicHeight;
				vResNew.mTransportNetWork = vNetWork;
				mResList.add(vResNew);
				addTransList(vNetWork);
			}
			else
			{
				Log.d("xmx", "存在下载任务:" + vFileFullName);
				vRes.addImage(inSetImageView);
				if (inDealUiListener != null)
				{
					// Adds the caller's listener to the running download's listener list so it is
					// told about the same completion.
					vRes.mTransportNetWork.mTransportResponse.mListOnBackDealUi.add(inDealUiListener);
				}
			}
		}
	}

	private void addResListItem(PUResource inRes, ImageView inImageView)
	{
		clearDoubleImageView(inImageView);
		mResList.add(inRes);
	}
	
	private void clearDoubleImageView(ImageView inImageView)
	{
		for (int i = 0; i < mResList.size(); i++)
		{
			PUResource vRes = mResList.get(i);
			// Counts down because matching references are removed inside the loop; cleared
			// references are skipped by the null check and stay in the list.
			for (int j = vRes.mImageViewList.size()-1;j >= 0;j--)
			{
				WeakReference<ImageView> vImageViewRef = vRes.mImageViewList.get(j);
				ImageView vImageView = vImageViewRef.get();
				if (vImageView!=null && vImageView == inImageView)
				{
					Log.d("xmx", "删除 重复的ImageView:" + vImageView);
					vRes.mImageViewList.remove(vImageViewRef);
				}
			}
		}
	}

	public static void setImageStatic(String inBackKey, Context inActivity, ImageView inSetImageView, int inDefault, String inPicUrl, OnBackDealUiListener inDealUiListener, int inPicWidth, int inPicHeight)
	{
		Log.d("xmx", "setImageStatic");
		PUResourceList vResource = getPUResourceList();
		vResource.setImage(inBackKey, inActivity, inSetImageView, inDefault, inPicUrl,  inDealUiListener, inPicWidth, inPicHeight);
	}
	
	public static void setImageStatic(Context inActivity, ImageView inSetImageView, int inDefault, String inPicUrl, int inPicWidth, int inPicHeight)
	{
		Log.d("xmx", "setImageStatic");
		PUResourceList vResource = getPUResourceList();
		// Convenience forms use the back key ResGet and no UI listener; the shorter ones apply one
		// size to both width and height.
		vResource.setImage("ResGet", inActivity, inSetImageView, inDefault, inPicUrl,  null, inPicWidth, inPicHeight);
	}
	
	public static void setImageStatic(Context inActivity, ImageView inSetImageView, int inDefault, String inPicUrl, int inPicMaxSize)
	{
		Log.d("xmx", "setImageStatic");
		PUResourceList vResource = getPUResourceList();
		vResource.setImage("ResGet", inActivity, inSetImageView, inDefault, inPicUrl,  null, inPicMaxSize, inPicMaxSize);
	}
	
	public static void setImageStatic(Context inActivity, ImageView inSetImageView, int inDefault, String inPicUrl)
	{
		Log.d("xmx", "setImageStatic");
		PUResourceList vResource = getPUResourceList();
		vResource.setImage("ResGet", inActivity, inSetImageView, inDefault, inPicUrl,  null, PIC_SIZE_MAX, PIC_SIZE_MAX);
	}
}
