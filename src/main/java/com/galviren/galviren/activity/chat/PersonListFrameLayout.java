/*
 * Stacks anchors top-down inside one FrameLayout using topMargin. Index 0 is the square anchor
 * when present; the other children are PersonAnchor views, found by FriendUserID. The public
 * is2delete flag drives delete mode. A long press on a person sets it and shows every delete mark.
 * A tap on a person then removes that anchor and reports onDeleted. A tap on the square, or
 * removing the last person, ends the mode. UpdateImage can reload an avatar from the cached
 * picture file.
 */
package com.galviren.galviren.activity.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.galviren.galviren.R;
import com.galviren.model.Person;
import com.galviren.utils.CommonUtils;

import java.io.File;

/**
 * The strip of chat anchors beside the square: the square anchor on top, then one avatar anchor
 * per private-chat person. A tap switches the scene; a long press on a person enters delete mode,
 * where a tap removes that person.
 */
public class PersonListFrameLayout extends FrameLayout {

	public interface IChatSwitch {
		/** 点击了广场 */
		void onSocialTalk();

		/** 点击了个人 */
		void onPersonalTalk(Person person, boolean isNeedOpen);

		/** 删除了个人, isempty: 已无个人 */
		void onDeleted(boolean isempty);
	}

	public boolean is2delete = false;

	private IChatSwitch mListener;
	private TextView mSocialAnchor = null;
	private int mAnchorSize;
	private int mAnchorGap;

	public PersonListFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Sizes are given in dp and converted to pixels; at density 2.0 an anchor is 96 px square
		// with 16 px gaps.
		float vDensity = context.getResources().getDisplayMetrics().density;
		mAnchorSize = (int) (48 * vDensity);
		mAnchorGap = (int) (8 * vDensity);
	}

	public void setOnSceneClickListner(IChatSwitch inListener) {
		mListener = inListener;
	}

	public void addSocialChatAnchor() {
		// Returns early, so at most one square anchor is ever added.
		if (mSocialAnchor != null) {
			return;
		}
		mSocialAnchor = new TextView(getContext());
		mSocialAnchor.setText("广场");
		mSocialAnchor.setGravity(Gravity.CENTER);
		mSocialAnchor.setTextColor(Color.WHITE);
		mSocialAnchor.setBackgroundColor(Color.rgb(74, 144, 217));
		mSocialAnchor.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cancelDeleting();
				if (mListener != null) {
					mListener.onSocialTalk();
				}
			}
		});
		// Inserted at index 0 so it stays on top even when person anchors already exist;
		// placeAnchors then moves those down one slot.
		addView(mSocialAnchor, 0, new FrameLayout.LayoutParams(mAnchorSize, mAnchorSize));
		placeAnchors();
	}

	/**
	 * Adds the person's anchor unless it is there already; with isNeedOpen the chat is opened.
	 */
	public void addPersonalChatAnchor(Person p, boolean isNeedOpen) {
		// Matched by FriendUserID. A repeat call for the same person only refreshes the avatar,
		// and only when a bitmap is given; the unread dot keeps its state.
		PersonAnchor vAnchor = findAnchor(p.FriendUserID);
		if (vAnchor == null) {
			vAnchor = new PersonAnchor(getContext(), p);
			addView(vAnchor, new FrameLayout.LayoutParams(mAnchorSize, mAnchorSize));
			placeAnchors();
			// setAvatar shows the default face when bmp is null.
			vAnchor.setAvatar(p.bmp);
			vAnchor.setNoRead(p.NewMsgCount > 0);
		} else if (p.bmp != null) {
			vAnchor.setAvatar(p.bmp);
		}
		if (isNeedOpen && mListener != null) {
			// Passes the anchor's stored copy, not p, so the listener always gets the bitmap-free
			// Person recorded when the anchor was first added.
			mListener.onPersonalTalk(vAnchor.mPerson, true);
		}
	}

	/**
	 * Avatar-only entry point: the new Person carries only the bitmap, and the chat is never
	 * opened.
	 */
	public void addPersonalChatAnchor(Bitmap avatar) {
		Person vPerson = new Person();
		vPerson.bmp = avatar;
		addPersonalChatAnchor(vPerson, false);
	}

	/**
	 * Unknown IDs are ignored.
	 */
	public void setNoRead(long friendUserId, boolean unread) {
		PersonAnchor vAnchor = findAnchor(friendUserId);
		if (vAnchor != null) {
			vAnchor.setNoRead(unread);
		}
	}

	public void cancelDeleting() {
		is2delete = false;
		showDeleteMarks(false);
	}

	/**
	 * Counts only PersonAnchor children, leaving out the square anchor.
	 */
	public int getPersonSize() {
		int vSize = 0;
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) instanceof PersonAnchor) {
				vSize++;
			}
		}
		return vSize;
	}

	/**
	 * Reloads the person's avatar from the downloaded picture file. May be called from any thread.
	 */
	public void UpdateImage(final long friendUserId) {
		// post moves the lookup and the image change onto the UI thread, whichever thread calls
		// this.
		post(new Runnable() {
			public void run() {
				PersonAnchor vAnchor = findAnchor(friendUserId);
				// Does nothing if the person was removed in the meantime or has no picture
				// address.
				if (vAnchor == null || vAnchor.mPerson.FriendPic == null) {
					return;
				}
				// If the "P" cache file for FriendPic has not been downloaded yet, the current
				// avatar stays.
				File vFile = CommonUtils.getCacheFile(vAnchor.mPerson.FriendPic, "P");
				if (vFile.exists()) {
					Bitmap vBitmap = CommonUtils.decodeUriAsBitmap(getContext(), Uri.fromFile(vFile));
					if (vBitmap != null) {
						// Sets the decoded bitmap directly, without the copy that setAvatar makes.
						vAnchor.mAvatar.setImageBitmap(vBitmap);
					}
				}
			}
		});
	}

	private PersonAnchor findAnchor(long friendUserId) {
		for (int i = 0; i < getChildCount(); i++) {
			View vChild = getChildAt(i);
			if (vChild instanceof PersonAnchor
					&& ((PersonAnchor) vChild).mPerson.FriendUserID == friendUserId) {
				return (PersonAnchor) vChild;
			}
		}
		return null;
	}

	/** 锚点自上而下排列 */
	private void placeAnchors() {
		for (int i = 0; i < getChildCount(); i++) {
			View vChild = getChildAt(i);
			FrameLayout.LayoutParams vParams = (FrameLayout.LayoutParams) vChild.getLayoutParams();
			vParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
			// With 96 px anchors and 16 px gaps, children 0, 1 and 2 get top margins 16, 128 and
			// 240.
			vParams.topMargin = mAnchorGap + i * (mAnchorSize + mAnchorGap);
			vChild.setLayoutParams(vParams);
		}
	}

	private void showDeleteMarks(boolean inShow) {
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) instanceof PersonAnchor) {
				((PersonAnchor) getChildAt(i)).mDeleteMark.setVisibility(inShow ? View.VISIBLE
						: View.GONE);
			}
		}
	}

	private void deleteAnchor(PersonAnchor inAnchor) {
		// Re-placing afterwards moves every anchor below the removed one up by one slot.
		removeView(inAnchor);
		placeAnchors();
		boolean vEmpty = getPersonSize() == 0;
		// With no person left, delete mode ends, so the next person added does not show a delete
		// mark.
		if (vEmpty) {
			cancelDeleting();
		}
		if (mListener != null) {
			// Called after removal, so getPersonSize inside the listener already leaves out the
			// deleted person.
			mListener.onDeleted(vEmpty);
		}
	}

	/**
	 * One person's anchor: avatar, unread dot and the delete mark.
	 */
	private class PersonAnchor extends FrameLayout {
		// A copy without the bitmap, so it can go into an Intent.
		Person mPerson = new Person();
		ImageView mAvatar;
		View mNoRead;
		TextView mDeleteMark;

		PersonAnchor(Context inContext, Person p) {
			super(inContext);
			// Copies every field except bmp; a field added to Person must also be copied here, or
			// the copy sent to the listener will lack it.
			mPerson.userID = p.userID;
			mPerson.FriendUserID = p.FriendUserID;
			mPerson.FriendType = p.FriendType;
			mPerson.FriendNickName = p.FriendNickName;
			mPerson.FriendSex = p.FriendSex;
			mPerson.FriendPic = p.FriendPic;
			mPerson.TalkEndTime = p.TalkEndTime;
			mPerson.EndTalkMsg = p.EndTalkMsg;
			mPerson.NewMsgCount = p.NewMsgCount;
			mPerson.EndMsgId = p.EndMsgId;

			mAvatar = new ImageView(inContext);
			mAvatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
			addView(mAvatar, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT));

			// The unread dot is a fifth of the anchor; a 96 px anchor gives a 19 px dot by integer
			// division.
			int vDot = mAnchorSize / 5;
			mNoRead = new View(inContext);
			mNoRead.setBackgroundColor(Color.rgb(229, 57, 53));
			mNoRead.setVisibility(View.GONE);
			addView(mNoRead, new FrameLayout.LayoutParams(vDot, vDot, Gravity.TOP | Gravity.RIGHT));

			mDeleteMark = new TextView(inContext);
			mDeleteMark.setText("删除");
			mDeleteMark.setGravity(Gravity.CENTER);
			mDeleteMark.setTextColor(Color.WHITE);
			mDeleteMark.setBackgroundColor(Color.argb(153, 0, 0, 0));
			// An anchor added while delete mode is on shows its mark at once.
			mDeleteMark.setVisibility(is2delete ? View.VISIBLE : View.GONE);
			addView(mDeleteMark, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT));

			setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// In delete mode a tap removes the anchor instead of opening the chat.
					if (is2delete) {
						deleteAnchor(PersonAnchor.this);
					} else if (mListener != null) {
						mListener.onPersonalTalk(mPerson, true);
					}
				}
			});
			setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View v) {
					// A long press on any person turns on the marks of all person anchors; the
					// square anchor has no mark.
					is2delete = true;
					showDeleteMarks(true);
					// Returning true consumes the press, so the click listener does not also fire.
					return true;
				}
			});
		}

		void setAvatar(Bitmap inBitmap) {
			if (inBitmap == null) {
				mAvatar.setImageResource(R.drawable.user_default_face);
				return;
			}
			Bitmap.Config vConfig = inBitmap.getConfig() == null ? Bitmap.Config.ARGB_8888
					: inBitmap.getConfig();
			// Shows an immutable copy, so later changes to the caller's bitmap, or its recycling,
			// do not affect the avatar.
			mAvatar.setImageBitmap(inBitmap.copy(vConfig, false));
		}

		void setNoRead(boolean inUnread) {
			mNoRead.setVisibility(inUnread ? View.VISIBLE : View.GONE);
		}
	}
}
