/*
 * Shows the splash drawable, then opens the store list screen when the base class reports that the
 * splash has finished.
 */
package com.rennetec.chocofinder;

import android.content.Intent;

import com.jalvetix.bespoke.base.AbstractSplashActivity;

public class SplashActivity extends AbstractSplashActivity {

	@Override
	protected void onSplashFinish() {
		Intent intent = new Intent(this, ChocoListActivity.class);
		startActivity(intent);
	}

	@Override
	protected int getSplashImageResId() {
		return R.drawable.splash;
	}

}
