// Stand-in for Google's map library (com.google.android.maps), which lives on the device and no
// registry serves; it draws no tiles.
package com.google.android.maps;

import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * Markers for a list of items that subclasses supply through size() and createItem(). A tap on a
 * marker reaches onTap(int).
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	/**
	 * Here the default marker only sets the tap bounds: this stub has no draw(), unlike Google's
	 * ItemizedOverlay, which draws each item's marker on the map.
	 */
	private final Drawable mDefaultMarker;
	private final List<Item> mItems = new ArrayList<Item>();
	// Bounding box of the populated items, in microdegrees.
	private int mMinLat, mMaxLat, mMinLon, mMaxLon;

	public ItemizedOverlay(Drawable defaultMarker) {
		mDefaultMarker = defaultMarker;
	}

	/** Bounds the marker so its centre sits on the item's point. */
	protected static Drawable boundCenter(Drawable balloon) {
		int w = balloon.getIntrinsicWidth();
		int h = balloon.getIntrinsicHeight();
		balloon.setBounds(-w / 2, -h / 2, w / 2, h / 2);
		return balloon;
	}

	/** Bounds the marker so its bottom centre sits on the item's point. */
	protected static Drawable boundCenterBottom(Drawable balloon) {
		int w = balloon.getIntrinsicWidth();
		int h = balloon.getIntrinsicHeight();
		balloon.setBounds(-w / 2, -h, w / 2, 0);
		return balloon;
	}

	/** Reads size() items through createItem() and measures their bounding box. */
	protected final void populate() {
		mItems.clear();
		int n = size();
		for (int i = 0; i < n; i++) {
			Item item = createItem(i);
			int lat = item.getPoint().getLatitudeE6();
			int lon = item.getPoint().getLongitudeE6();
			if (i == 0) {
				mMinLat = mMaxLat = lat;
				mMinLon = mMaxLon = lon;
			} else {
				mMinLat = Math.min(mMinLat, lat);
				mMaxLat = Math.max(mMaxLat, lat);
				mMinLon = Math.min(mMinLon, lon);
				mMaxLon = Math.max(mMaxLon, lon);
			}
			mItems.add(item);
		}
	}

	public abstract int size();

	protected abstract Item createItem(int i);

	public final Item getItem(int position) {
		return mItems.get(position);
	}

	/** The middle of the populated items' bounding box. */
	public GeoPoint getCenter() {
		return new GeoPoint((mMinLat + mMaxLat) / 2, (mMinLon + mMaxLon) / 2);
	}

	public int getLatSpanE6() {
		return mMaxLat - mMinLat;
	}

	public int getLonSpanE6() {
		return mMaxLon - mMinLon;
	}

	/** Called with the index of the tapped item; returns true when handled. */
	protected boolean onTap(int index) {
		return false;
	}

	/**
	 * Finds the item whose marker bounds, placed at the item's pixel, contain the tapped pixel. The
	 * last match wins, as it is drawn on top.
	 */
	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		Projection proj = mapView.getProjection();
		Point tap = proj.toPixels(p, null);
		Point at = new Point();
		Rect bounds = mDefaultMarker.getBounds();
		int hit = -1;
		for (int i = 0; i < mItems.size(); i++) {
			proj.toPixels(mItems.get(i).getPoint(), at);
			int dx = tap.x - at.x;
			int dy = tap.y - at.y;
			// Edges count, so a tap right on the anchor of a bottom-anchored pin hits it.
			if (dx >= bounds.left && dx <= bounds.right && dy >= bounds.top && dy <= bounds.bottom) {
				hit = i;
			}
		}
		return hit >= 0 && onTap(hit);
	}
}
