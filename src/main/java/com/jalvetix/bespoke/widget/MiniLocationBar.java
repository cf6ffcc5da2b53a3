/*
 * Shows where a list's results are for and lets the user change that place, either by typing one
 * or by asking for a fresh device fix. Taps and the editor's action arrive through onClick and
 * onEditorAction. Fixes, errors, start and finish come back from the LocateMeWorker through the
 * MyLocationListener callbacks, which set mAcquiring and the confirmation flags that updateUI and
 * the interruption report read. Every change of location goes through setLocation, so the
 * collapsed line always matches mCurrentLocation, and the host activity hears the outcomes through
 * MiniLocationBarListener when it implements it.
 */
package com.jalvetix.bespoke.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvetix.bespoke.base.R;
import com.jalvetix.bespoke.base.location.LocateMeWorker;
import com.jalvetix.bespoke.base.location.MyLocation;

/**
 * The location bar over a list: a collapsed line that says where the list is for, and an editor
 * to type a place or locate the device again. Its listener is the activity it sits in.
 */
public class MiniLocationBar extends LinearLayout implements LocateMeWorker.MyLocationListener,
		View.OnClickListener, TextView.OnEditorActionListener {

	public interface MiniLocationBarListener {
		/** The first fix of an acquisition, accurate enough or not. */
		void onFirstLocationObtained(MyLocation location);

		/** A fix accurate enough, or a typed place, became the bar's location. */
		void onLocationConfirmed(MyLocation location);

		/** Acquiring ended without a location accurate enough. */
		void onAcquireLocationInterrupted();
	}

	/**
	 * Null when the host activity does not implement MiniLocationBarListener; every call on it is
	 * guarded.
	 */
	private MiniLocationBarListener mListener;
	private LocateMeWorker mLocateMeWorker;
	private MyLocation mCurrentLocation;
	/**
	 * True between the worker's onLocateMeStart and onLocateMeFinish callbacks; only those two
	 * write it.
	 */
	private boolean mAcquiring;
	/**
	 * Reset by startAcquiringLocation, so each acquisition reports its first fix exactly once.
	 */
	private boolean mFirstLocationObtained;
	/**
	 * Set once an accurate fix arrives; onLocateMeFinish reads it to tell a completed acquisition
	 * from an interrupted one.
	 */
	private boolean mLocationConfirmed;
	private View.OnClickListener mMiniBarOnClickListener;

	private View mMiniBar;
	private TextView mMiniBarText;
	private View mMyLocationIcon;
	private View mLocationEditor;
	private EditText mLocationText;
	private View mGo;
	private View mGoProgress;
	private View mAcquireLocation;
	private View mAcquireLocationProgress;

	public MiniLocationBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.bbase_mini_location_bar, this, true);

		// Walks down the ContextWrapper chain to the Activity, because the inflating context may
		// wrap it; the bar must sit in an Activity, or the cast below fails.
		Context c = context;
		while (!(c instanceof Activity) && c instanceof ContextWrapper) {
			c = ((ContextWrapper) c).getBaseContext();
		}
		Activity activity = (Activity) c;
		if (activity instanceof MiniLocationBarListener) {
			mListener = (MiniLocationBarListener) activity;
		}
		mLocateMeWorker = new LocateMeWorker(activity, this, 0, true);

		mMiniBar = findViewById(R.id.mini_bar);
		mMiniBarText = (TextView) findViewById(R.id.mini_bar_text);
		mMyLocationIcon = findViewById(R.id.my_location_icon);
		mLocationEditor = findViewById(R.id.location_editor);
		mLocationText = (EditText) findViewById(R.id.location);
		mGo = findViewById(R.id.go);
		mGoProgress = findViewById(R.id.go_progress);
		mAcquireLocation = findViewById(R.id.acquire_location);
		mAcquireLocationProgress = findViewById(R.id.acquire_location_progress);

		mMiniBar.setOnClickListener(this);
		mGo.setOnClickListener(this);
		mAcquireLocation.setOnClickListener(this);
		mLocationText.setOnEditorActionListener(this);
		// With no location and no acquisition yet, this shows the unknown-location text.
		updateUI();
	}

	/**
	 * Called after the bar has opened its editor on a tap.
	 */
	public void setMiniBarOnClickListener(View.OnClickListener listener) {
		mMiniBarOnClickListener = listener;
	}

	public void setAcceptableAccuracy(int acceptableAccuracy) {
		mLocateMeWorker.setAcceptableAccuracy(acceptableAccuracy);
	}

	public MyLocation getCurrentLocation() {
		return mCurrentLocation;
	}

	public void setLocation(MyLocation location) {
		mCurrentLocation = location;
		updateUI();
	}

	/**
	 * Keeps only the parent's state and the location; the acquiring flags are not saved, so a
	 * recreated bar starts idle.
	 */
	@Override
	protected Parcelable onSaveInstanceState() {
		Bundle state = new Bundle();
		state.putParcelable("superState", super.onSaveInstanceState());
		state.putParcelable("currentLocation", mCurrentLocation);
		return state;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		Bundle bundle = (Bundle) state;
		// The Bundle needs MyLocation's class loader before getParcelable can rebuild the app's
		// own Parcelable.
		bundle.setClassLoader(MyLocation.class.getClassLoader());
		super.onRestoreInstanceState(bundle.getParcelable("superState"));
		// Goes through setLocation so the collapsed line shows the restored place.
		setLocation(bundle.getParcelable("currentLocation"));
	}

	/**
	 * Clearing both flags first means the next fix counts as the first, and a finish without an
	 * accurate fix counts as interrupted.
	 */
	public void startAcquiringLocation() {
		mFirstLocationObtained = false;
		mLocationConfirmed = false;
		mLocateMeWorker.start(false);
	}

	public void stopAcquiringLocation() {
		// Calls the worker only after it has reported a start, so stopping with nothing running
		// does nothing.
		if (mAcquiring) {
			mLocateMeWorker.stop();
		}
	}

	public void animateOpen() {
		mLocationEditor.setVisibility(View.VISIBLE);
		mLocationText.requestFocus();
	}

	public void animateClose() {
		mLocationEditor.setVisibility(View.GONE);
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mLocationText.getWindowToken(), 0);
	}

	/**
	 * The worker's dialogs, for the activity's onCreateDialog.
	 */
	public Dialog onCreateDialog(int id) {
		return mLocateMeWorker.onCreateDialog(id);
	}

	@Override
	public void onClick(View v) {
		// The editor opens before the outside listener runs, so that listener already finds it
		// visible.
		if (v == mMiniBar) {
			animateOpen();
			if (mMiniBarOnClickListener != null) {
				mMiniBarOnClickListener.onClick(v);
			}
		} else if (v == mGo) {
			geocodeTypedLocation();
		} else if (v == mAcquireLocation) {
			startAcquiringLocation();
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Any editor action, whatever its id, geocodes the text; returning true consumes the
		// action.
		geocodeTypedLocation();
		return true;
	}

	private void geocodeTypedLocation() {
		String locationStr = mLocationText.getText().toString().trim();
		// The text is trimmed first, so spaces alone count as empty and nothing happens.
		if (locationStr.length() == 0) {
			return;
		}
		// Acquiring stops first so that a later sensor fix cannot replace the typed place.
		stopAcquiringLocation();
		// Go is swapped for its progress view until one of the task's callbacks swaps it back.
		showGoProgress(true);
		mLocateMeWorker.geocodeAndDoTask(locationStr, new LocateMeWorker.LocationTask() {
			@Override
			public void run(MyLocation loc) {
				showGoProgress(false);
				setLocation(loc);
				if (mListener != null) {
					mListener.onLocationConfirmed(loc);
				}
			}

			@Override
			public boolean onLocationNotFound() {
				showGoProgress(false);
				return false;
			}

			@Override
			public void cancel() {
				showGoProgress(false);
			}

			@Override
			public boolean isSameLocation(String locationStr, MyLocation lastLoc) {
				return false;
			}
		});
	}

	private void showGoProgress(boolean show) {
		mGoProgress.setVisibility(show ? View.VISIBLE : View.GONE);
		mGo.setVisibility(show ? View.GONE : View.VISIBLE);
	}

	private void updateUI() {
		// Text priority: the acquiring message first, then the near-city line when the location
		// has a non-empty city, and otherwise unknown location.
		if (mAcquiring) {
			mMiniBarText.setText(R.string.acquiring_location_or_tap);
		} else if (mCurrentLocation != null && mCurrentLocation.hasAddress()
				&& mCurrentLocation.getCityString().length() > 0) {
			mMiniBarText.setText(getContext().getString(R.string.near_location,
					mCurrentLocation.getCityString()));
		} else {
			mMiniBarText.setText(R.string.unknown_location);
		}
		// The sensor icon shows only for a sensor fix and never while acquiring, when progress
		// also replaces the locate button.
		boolean bySensor = !mAcquiring && mCurrentLocation != null
				&& mCurrentLocation.isByLocationSensor();
		mMyLocationIcon.setVisibility(bySensor ? View.VISIBLE : View.GONE);
		mAcquireLocation.setVisibility(mAcquiring ? View.GONE : View.VISIBLE);
		mAcquireLocationProgress.setVisibility(mAcquiring ? View.VISIBLE : View.GONE);
	}

	@Override
	public boolean onLocationObtained(MyLocation loc, boolean accurateEnough) {
		// The first fix goes to the listener even when it is not accurate enough, but only an
		// accurate fix becomes the bar's location. Each accurate fix confirms again, so two
		// accurate fixes give two onLocationConfirmed calls.
		if (!mFirstLocationObtained) {
			mFirstLocationObtained = true;
			if (mListener != null) {
				mListener.onFirstLocationObtained(loc);
			}
		}
		if (accurateEnough) {
			mLocationConfirmed = true;
			setLocation(loc);
			if (mListener != null) {
				mListener.onLocationConfirmed(loc);
			}
		}
		return true;
	}

	@Override
	public boolean onShowError(int errorType, Throwable error) {
		// Any error hides the Go progress, so the Go button returns whatever failed.
		showGoProgress(false);
		if (errorType == LocateMeWorker.ERROR_TYPE_LOCATION_DISABLED && mAcquiring) {
			// no provider to ask: acquiring is over, told once the call that started it has returned
			post(new Runnable() {
				@Override
				public void run() {
					onLocateMeFinish();
				}
			});
		}
		return false;
	}

	@Override
	public boolean onLocateMeStart() {
		mAcquiring = true;
		updateUI();
		return true;
	}

	@Override
	public boolean onLocateMeFinish() {
		// A finish is an interruption only during an acquisition that had no accurate fix. Because
		// mAcquiring is cleared here, a second onLocateMeFinish, such as the one posted from
		// onShowError, reports nothing more.
		boolean interrupted = mAcquiring && !mLocationConfirmed;
		mAcquiring = false;
		updateUI();
		if (interrupted && mListener != null) {
			mListener.onAcquireLocationInterrupted();
		}
		return true;
	}
}
