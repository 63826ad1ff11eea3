/*
 * Runs the InitializationView hooks in a fixed order once the host activity exists. Subclasses
 * also get a findViewById limited to the fragment's own view.
 */
package com.galviren.galviren.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.galviren.interfaces.InitializationView;

/**
 * Base of the main screen's tabs. Subclasses inflate their view in onCreateView; the setup hooks
 * then run in onActivityCreated, views first.
 */
public abstract class BaseFragment extends Fragment implements InitializationView {

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initView();
		setEventListener();
		// Views and listeners are set up first, so that local data and network callbacks have
		// views to fill.
		initData();
		initNetData();
	}

	/**
	 * Looks the id up in this fragment's own view.
	 */
	public View findViewById(int id) {
		View vRoot = getView();
		// getView is null before onCreateView returns a view and after the view is destroyed.
		if (vRoot == null) {
			return null;
		}
		return vRoot.findViewById(id);
	}
}
