// Stand-in for Google's map library (com.google.android.maps), which lives on the device and no
// registry serves; it draws no tiles.
package com.google.android.maps;

/** Moves and zooms its MapView. */
public class MapController {
	private final MapView mMapView;

	MapController(MapView mapView) {
		mMapView = mapView;
	}

	/** Sets the zoom, clamped to 1..21, and returns the level set. */
	public int setZoom(int zoomLevel) {
		mMapView.mZoom = Math.max(MapView.MIN_ZOOM, Math.min(MapView.MAX_ZOOM, zoomLevel));
		return mMapView.mZoom;
	}

	public void setCenter(GeoPoint point) {
		mMapView.mCenter = point;
	}

	/** Without tiles there is nothing to animate: the centre is set at once. */
	public void animateTo(GeoPoint point) {
		setCenter(point);
	}

	public boolean zoomIn() {
		int old = mMapView.mZoom;
		return setZoom(old + 1) != old;
	}

	public boolean zoomOut() {
		int old = mMapView.mZoom;
		return setZoom(old - 1) != old;
	}

	/** Picks the largest zoom at which the view shows both spans (microdegrees). */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		int zoom = MapView.MAX_ZOOM;
		while (zoom > MapView.MIN_ZOOM) {
			double microPerPixel = 1E6 / MapView.pixelsPerDegree(zoom);
			if (mMapView.viewHeight() * microPerPixel >= latSpanE6
					&& mMapView.viewWidth() * microPerPixel >= lonSpanE6) {
				break;
			}
			zoom--;
		}
		setZoom(zoom);
	}

	/** Moves the centre by x, y pixels (positive: east, south). */
	public void scrollBy(int x, int y) {
		setCenter(mMapView.getProjection().fromPixels(mMapView.viewWidth() / 2 + x,
				mMapView.viewHeight() / 2 + y));
	}
}
