// Stand-in for Google's map library (com.google.android.maps), which lives on the device and no
// registry serves; it draws no tiles.
package com.google.android.maps;

/** A point in integer microdegrees (43.65° is 43650000). */
public class GeoPoint {
	private final int mLatitudeE6;
	private final int mLongitudeE6;

	public GeoPoint(int latitudeE6, int longitudeE6) {
		mLatitudeE6 = latitudeE6;
		mLongitudeE6 = longitudeE6;
	}

	public int getLatitudeE6() {
		return mLatitudeE6;
	}

	public int getLongitudeE6() {
		return mLongitudeE6;
	}
}
