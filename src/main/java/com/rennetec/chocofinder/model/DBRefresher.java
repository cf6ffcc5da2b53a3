/*
 * Base for refreshers that rewrite the store cache from a freshly fetched list. Subclasses get a
 * helper that measures from the user's current location to each store's coordinates.
 */
package com.rennetec.chocofinder.model;

import android.content.Context;
import android.location.Location;

import com.rennetec.chocofinder.server.Store;
import com.jalvetix.bespoke.base.location.LocationHelper;
import com.jalvetix.bespoke.base.location.MyLocation;

import java.util.List;

public abstract class DBRefresher {
	protected static final String LOG_TAG = DBRefresher.class.getSimpleName();

	public abstract void refreshCache(Context context, List<Store> stores, MyLocation loc, String keywords);

	/**
	 * Measures from loc's current fix to the store's address coordinates through LocationHelper.
	 */
	protected float computeDistance(MyLocation loc, Store s) {
	    Location location = loc.getLocation();
	    return LocationHelper.getDistanceBetween(location.getLatitude(), location.getLongitude()
	            , s.address.latitude, s.address.longitude);
    }
}
