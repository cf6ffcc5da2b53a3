/*
 * Wraps an action bar layout already present in the activity. The constructor finds the bar, sets
 * its background and looks up its action container and progress bar. After that, buttons can be
 * appended and the progress indicator shown or hidden.
 */
package com.jalvetix.bespoke.base;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

public class ActionBarHelper {
	private ProgressBar mProgressBar;

	private ViewGroup mActionContainer;

	private Activity mActivity;
	
	private View mActionBar;
	
	/**
	 * Call this after the activity's content view includes the bar; a missing container or
	 * progress view throws IllegalStateException.
	 */
	public ActionBarHelper(Activity activity, int barBackground) {	
		mActivity = activity;
		mActionBar = activity.findViewById(R.id.action_bar);
		mActionBar.setBackgroundResource(barBackground);
		mActionContainer = (ViewGroup) mActionBar
				.findViewById(R.id.action_container);
		mProgressBar = (ProgressBar) mActionBar.findViewById(R.id.progress);
		if (mActionContainer == null) {
			throw new IllegalStateException(
					"missing \"action_container\", is layout/action_bar included?");
		}
		if (mProgressBar == null) {
			throw new IllegalStateException(
					"missing \"progress\", is layout/action_bar included?");
		}
	}

	/**
	 * Each call appends a new focusable, clickable image button after the earlier ones, with no
	 * duplicate check, and returns it so the caller can change it later.
	 */
	public View addAction(int buttonImageResId, View.OnClickListener listener) {
		ImageView button = new ImageView(mActivity);
		button.setImageResource(buttonImageResId);
		button.setBackgroundResource(android.R.drawable.list_selector_background);
		button.setFocusable(true);
		button.setClickable(true);
		button.setOnClickListener(listener);
		mActionContainer.addView(button);
		return button;
	}

	public void showProgress() {
		mProgressBar.setVisibility(View.VISIBLE);
	}

	public void hideProgress() {
		mProgressBar.setVisibility(View.GONE);
	}
}
