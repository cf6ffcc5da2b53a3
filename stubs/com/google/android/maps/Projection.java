// Stand-in for Google's map library (com.google.android.maps), which lives on the device and no
// registry serves; it draws no tiles.
package com.google.android.maps;

import android.graphics.Point;

/** Converts between map points and pixels of the MapView. */
public interface Projection {
	/** Fills and returns out, or a new Point when out is null. */
	Point toPixels(GeoPoint in, Point out);

	GeoPoint fromPixels(int x, int y);
}
