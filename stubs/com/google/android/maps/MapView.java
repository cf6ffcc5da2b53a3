// Stand-in for Google's map library (com.google.android.maps), which lives on the device and no
// registry serves; it draws no tiles.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a centre and zoom level and hands taps to its overlays. Pixels map to degrees linearly
 * (equirectangular): 256 * 2^zoom / 360 pixels per degree, the map centre at the view's centre,
 * y growing southwards. A view not laid out yet counts as 320x480.
 */
public class MapView extends ViewGroup {
	static final int MIN_ZOOM = 1;
	static final int MAX_ZOOM = 21;

	GeoPoint mCenter = new GeoPoint(0, 0);
	int mZoom = MIN_ZOOM;
	private final List<Overlay> mOverlays = new ArrayList<Overlay>();
	private final MapController mController = new MapController(this);

	private final Projection mProjection = new Projection() {
		@Override
		public Point toPixels(GeoPoint in, Point out) {
			double ppd = pixelsPerDegree(mZoom);
			if (out == null) {
				out = new Point();
			}
			out.x = viewWidth() / 2
					+ (int) Math.round((in.getLongitudeE6() - mCenter.getLongitudeE6()) / 1E6 * ppd);
			out.y = viewHeight() / 2
					- (int) Math.round((in.getLatitudeE6() - mCenter.getLatitudeE6()) / 1E6 * ppd);
			return out;
		}

		@Override
		public GeoPoint fromPixels(int x, int y) {
			double microPerPixel = 1E6 / pixelsPerDegree(mZoom);
			int lat = mCenter.getLatitudeE6() - (int) Math.round((y - viewHeight() / 2) * microPerPixel);
			int lon = mCenter.getLongitudeE6() + (int) Math.round((x - viewWidth() / 2) * microPerPixel);
			return new GeoPoint(lat, lon);
		}
	};

	/**
	 * Any Context is accepted here, unlike Google's MapView, which throws IllegalArgumentException
	 * unless it is created inside a MapActivity.
	 */
	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	static double pixelsPerDegree(int zoom) {
		// Latitude scales linearly here too, unlike Google's maps, which use the Mercator
		// projection and stretch latitudes away from the equator.
		return 256.0 * (1 << zoom) / 360.0;
	}

	int viewWidth() {
		return getWidth() > 0 ? getWidth() : 320;
	}

	int viewHeight() {
		return getHeight() > 0 ? getHeight() : 480;
	}

	/** The last overlay is the top-most; callers change the list freely. */
	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	/** No zoom controls are drawn here. */
	public void setBuiltInZoomControls(boolean on) {
	}

	public GeoPoint getMapCenter() {
		return mCenter;
	}

	public int getZoomLevel() {
		return mZoom;
	}

	public MapController getController() {
		return mController;
	}

	public Projection getProjection() {
		return mProjection;
	}

	/** A tap (down, then up) goes to the overlays, top-most first, until one handles it. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			return true;
		case MotionEvent.ACTION_UP:
			GeoPoint p = mProjection.fromPixels((int) event.getX(), (int) event.getY());
			for (int i = mOverlays.size() - 1; i >= 0; i--) {
				if (mOverlays.get(i).onTap(p, this)) {
					break;
				}
			}
			return true;
		}
		return super.onTouchEvent(event);
	}

	/** Children, if any, cover the whole map. */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(0, 0, r - l, b - t);
		}
	}
}
