/*
 * Shows one bitmap that subclasses supply through loadImage. onCreate binds a loading indicator,
 * an error message and an image view. Each onStart loads the image again off the UI thread, then
 * hides the indicator and shows either the bitmap or the error message.
 */
package com.jalvetix.bespoke.base;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

/**
 * 
 * Template Method Pattern
 * 
 */
public abstract class AbstractImageViewerActivity extends Activity {

	private View mLoading;
	private View mErrorMessage;
	private ImageView mImageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bbase_image_viewer);

		mLoading = findViewById(R.id.loading);
		mErrorMessage = findViewById(R.id.error_message);
		mImageView = (ImageView) findViewById(R.id.image);
	}

	@Override
	protected void onStart() {
		super.onStart();
		populate();
	}

	private void populate() {
		mLoading.setVisibility(View.VISIBLE);
		mErrorMessage.setVisibility(View.GONE);
		new AsyncTask<Void, Void, Bitmap>() {

			@Override
			protected Bitmap doInBackground(Void... params) {
				return loadImage();
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				mLoading.setVisibility(View.GONE);
				if (result != null) {
					mImageView.setImageBitmap(result);
				} else {
					mErrorMessage.setVisibility(View.VISIBLE);
				}
			}
		}.execute();
	}
	
	/**
	 * Runs on a background thread; returning null makes the viewer show the error message instead
	 * of an image.
	 */
	protected abstract Bitmap loadImage();

}
