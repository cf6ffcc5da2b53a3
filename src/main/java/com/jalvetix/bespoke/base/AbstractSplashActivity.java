/*
 * Plays a splash sequence on one logo image. Each onStart fades the subclass's image in; the end
 * of the fade-in starts the fade-out. The end of the fade-out hides the logo, finishes the
 * activity and then calls onSplashFinish. Both animations share this activity as listener and are
 * told apart by identity. Subclasses may override the durations; a negative value keeps the one
 * from the animation resource.
 */
package com.jalvetix.bespoke.base;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

/**
 * 应用闪屏图基类。
 * 
 */
public abstract class AbstractSplashActivity extends Activity implements Animation.AnimationListener {

	private ImageView mLogo;
	private Animation mAnimFadein;
	private Animation mAnimFadeout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bbase_splash);
		
		mLogo = (ImageView) findViewById(R.id.logo);
		
		mLogo.setImageResource(getSplashImageResId());
		mAnimFadein = AnimationUtils.loadAnimation(this, R.anim.bbase_fade_in);
		mAnimFadeout = AnimationUtils.loadAnimation(this, R.anim.bbase_fade_out);
		mAnimFadein.setAnimationListener(this);
		mAnimFadeout.setAnimationListener(this);
		
		int in = getFadeInDuration();
		int out = getFadeOutDuration();
		// A zero duration is still applied, so only negative values fall back to the resource
		// timing.
		if (in >= 0) {
			mAnimFadein.setDuration(in);
		}
		if (out >= 0) {
			mAnimFadeout.setDuration(out);
		}
	}
	
	protected int getFadeOutDuration() {
		//to use the value defined in animation resource xml file.
		return -1;
	}

	protected int getFadeInDuration() {
		//to use the value defined in animation resource xml file.
		return -1;
	}

	@Override
	protected void onStart() {
		super.onStart();
		mLogo.startAnimation(mAnimFadein);
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		if (animation == mAnimFadein) {
			mLogo.startAnimation(mAnimFadeout);
		} else if (animation == mAnimFadeout) {
			mLogo.setVisibility(View.GONE);
			// finish runs before onSplashFinish, so the hook is called while the activity is
			// already finishing.
			finish();
			onSplashFinish();
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}
	
	protected abstract int getSplashImageResId();
	
	protected abstract void onSplashFinish();

}
