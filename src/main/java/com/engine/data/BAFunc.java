/*
 * Plain data holder for one side-menu function row: its numeric ID and its display name.
 */
package com.engine.data;

/**
 * One function row of the side menu.
 */
public class BAFunc {

	public int mFuncID;
	public String mFuncName;
}
