/*
 * Replaces the cached stores for one city string and keyword set, then replaces the photos of
 * those stores. Each store becomes a row that keeps its distance from the user, so reads sorted by
 * distance work. Provider notifications are disabled for the sequence and re-enabled in finally.
 * The bulk inserts still notify once each.
 */
package com.rennetec.chocofinder.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;

import com.rennetec.chocofinder.server.Store;
import com.jalvetix.bespoke.base.StringUtils;
import com.jalvetix.bespoke.base.location.MyLocation;

import java.util.ArrayList;
import java.util.List;

public class DBRefresherAndroid16 extends DBRefresher {
	@Override
	public void refreshCache(Context context, List<Store> stores, MyLocation loc, String keywords) {
		ContentResolver contentResolver = context.getContentResolver();
		String locString = loc.getCityStringShort();
		ArrayList<ContentValues> storeValues = new ArrayList<ContentValues>();
		ArrayList<ContentValues> imageValues = new ArrayList<ContentValues>();
		ContentValues cv;
		String[] storeIds = new String[stores.size()];
		for (int i = 0; i < stores.size(); i++) {
			Store s = stores.get(i);
			cv = new ContentValues();
			cv.put("id", s.storeId);
			cv.put("name", s.storeName);
			cv.put("keywords", keywords);
			cv.put("storeNote", s.storeNote);
			cv.put("unitNum", s.address.unitNum);
			cv.put("street", s.address.street);
			cv.put("city", s.address.city);
			cv.put("country", s.address.country);
			cv.put("province", s.address.province);
			cv.put("postalCode", s.address.postalCode);
			cv.put("latitude", s.address.latitude);
			cv.put("longitude", s.address.longitude);
			cv.put("phoneNumber", s.phoneNumber);
			cv.put("website", s.webSiteUri);
			cv.put("rating", s.avgRating);
			cv.put("ratingCount", s.ratingCount);
			cv.put("myRating", s.myRating);
			cv.put("distance", computeDistance(loc, s));
			cv.put("formatedDistance", s.formatedDistance);
			cv.put("userLocation", locString);
			storeValues.add(cv);
			// Collected so the photo delete below can target exactly the stores in this result.
			storeIds[i] = s.storeId;

			for (String image : s.imageUrls) {
				cv = new ContentValues();
				cv.put("storeId", s.storeId);
				cv.put("url", image);
				imageValues.add(cv);
			}
		}

		// Builds one placeholder per store id, so that storeIds binds into the IN list.
		String args = StringUtils.repeat("?", storeIds.length, ",");
		try {
			ChocoProvider.disableNotification();
			if (keywords != null) {
				// Clears only the rows cached for this city and keyword set, so results for other
				// searches stay.
				contentResolver.delete(StoreTable.CONTENT_URI, "userLocation=? AND keywords=?", new String[] { locString, keywords });
			} else {
				// when keywords is null, perform query differently.
				contentResolver.delete(StoreTable.CONTENT_URI, "userLocation=? AND keywords IS NULL", new String[] { locString });
			}
			contentResolver.bulkInsert(StoreTable.CONTENT_URI, storeValues.toArray(new ContentValues[storeValues.size()]));
			// Keyed on store ids, not city, so older photos of these stores are dropped even if
			// they were cached under another search.
			contentResolver.delete(PhotoTable.CONTENT_URI, "storeId in (" + args + ")", storeIds);
			contentResolver.bulkInsert(PhotoTable.CONTENT_URI, imageValues.toArray(new ContentValues[imageValues.size()]));
		} finally {
			ChocoProvider.enableNotification();
		}
	}
}
