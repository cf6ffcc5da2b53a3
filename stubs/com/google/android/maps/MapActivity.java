// Stand-in for Google's map library (com.google.android.maps), which lives on the device and no
// registry serves; it draws no tiles.
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {
	protected abstract boolean isRouteDisplayed();
}
