/*
 * Replaces the cached stores for one user location and keyword pair with a fresh server result,
 * sent as one content provider batch. refreshCache turns each Store into three kinds of operation:
 * an insert on the stores table, a delete of that store's photo rows, and one insert per image
 * URL. It then puts a delete of the old cache rows for the same location and keywords at the front
 * of the batch. The batch goes to ChocoProvider's authority, and failures are only logged, so
 * callers get no signal when the cache was left unchanged.
 */
package com.rennetec.chocofinder.model;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.util.Log;

import com.rennetec.chocofinder.model.PhotoTable.PhotoColumns;
import com.rennetec.chocofinder.model.StoreTable.StoreColumns;
import com.rennetec.chocofinder.server.Store;
import com.jalvetix.bespoke.base.location.MyLocation;

import java.util.ArrayList;
import java.util.List;

/**
 * Refreshes the cache with a single batch of content provider operations
 * (requires ContentProviderOperation, available from Android 2.0).
 */
public class DBRefresherAndroid20Plus extends DBRefresher {
    static {
        // Loading the class by name throws a RuntimeException during static initialization when
        // ContentProviderOperation is absent, so an unsupported platform fails when this class is
        // initialized, before any batch is built.
        try {
            Class.forName("android.content.ContentProviderOperation");
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void refreshCache(Context context, List<Store> stores,
            MyLocation loc, String keywords) {
        ContentResolver contentResolver = context.getContentResolver();
        // The short city string is written into every new row and is also the key of the leading
        // delete, so a later refresh removes exactly these rows.
        String locString = loc.getCityStringShort();

        ArrayList<ContentProviderOperation> operations =
                new ArrayList<ContentProviderOperation>();
        for (int i=0; i<stores.size(); i++) {
            Store s = stores.get(i);

            // store info
            ContentValues cv = new ContentValues();
            cv.put(StoreColumns.ID, s.storeId);
            cv.put(StoreColumns.NAME, s.storeName);
            cv.put(StoreColumns.KEYWORDS, keywords);
            cv.put(StoreColumns.STORE_NOTE, s.storeNote);
            cv.put(StoreColumns.UNIT_NUM, s.address.unitNum);
            cv.put(StoreColumns.STREET, s.address.street);
            cv.put(StoreColumns.CITY, s.address.city);
            cv.put(StoreColumns.COUNTRY, s.address.country);
            cv.put(StoreColumns.PROVINCE, s.address.province);
            cv.put(StoreColumns.POSTAL_CODE, s.address.postalCode);
            cv.put(StoreColumns.LATITUDE, s.address.latitude);
            cv.put(StoreColumns.LONGITUDE, s.address.longitude);
            cv.put(StoreColumns.PHONE_NUMBER, s.phoneNumber);
            cv.put(StoreColumns.WEBSITE, s.webSiteUri);
            cv.put(StoreColumns.RATING, s.avgRating);
            cv.put(StoreColumns.RATING_COUNT, s.ratingCount);
            cv.put(StoreColumns.MY_RATING, s.myRating);
            // DISTANCE is recomputed from the given location by the inherited computeDistance,
            // while FORMATED_DISTANCE keeps the server's text as received.
            cv.put(StoreColumns.DISTANCE, computeDistance(loc, s));
            cv.put(StoreColumns.FORMATED_DISTANCE, s.formatedDistance);
            cv.put(StoreColumns.USER_LOCATION, locString);
            ContentProviderOperation op = ContentProviderOperation.newInsert(StoreTable.CONTENT_URI)
                    .withValues(cv)
                    .build();
            operations.add(op);

            // delete images
            op = ContentProviderOperation.newDelete(PhotoTable.CONTENT_URI)
                    .withSelection("storeId=?", new String[] {s.storeId} )
                    .build();
            // Old photo rows for this store are removed before its new image rows are added; the
            // literal "storeId" in the selection must stay equal to PhotoColumns.STORE_ID.
            operations.add(op);

            // photo info
            for (String image : s.imageUrls) {
                ContentValues cvImage = new ContentValues();
                cvImage.put(PhotoColumns.STORE_ID, s.storeId);
                cvImage.put(PhotoColumns.URL, image);
                op = ContentProviderOperation.newInsert(PhotoTable.CONTENT_URI)
                        .withValues(cvImage)
                        .build();
                operations.add(op);
            }
        }

        // delete the cached stores for this location and keywords first
        ContentProviderOperation.Builder deleteStoreOpBuilder =
                ContentProviderOperation.newDelete(StoreTable.CONTENT_URI);
        // A null keyword is matched with IS NULL because an SQL equality test against NULL never
        // matches, so a keyword-less refresh could not otherwise find its old rows.
        if (keywords != null) {
            deleteStoreOpBuilder.withSelection(
                    StoreColumns.USER_LOCATION + "=? AND " + StoreColumns.KEYWORDS + "=?",
                    new String[] { locString, keywords });
        } else {
            deleteStoreOpBuilder.withSelection(
                    StoreColumns.USER_LOCATION + "=? AND " + StoreColumns.KEYWORDS + " IS NULL",
                    new String[] { locString });
        }
        // Inserting at index 0 makes the old-cache delete run before the new inserts instead of
        // after them, where it would remove the rows just added. For two stores with three and
        // zero images the batch holds 1 + (1+1+3) + (1+1+0) = 8 operations.
        operations.add(0, deleteStoreOpBuilder.build());

        try {
            contentResolver.applyBatch(ChocoProvider.AUTHORITY, operations);
        } catch (RemoteException e) {
            Log.e(LOG_TAG, "failed to applyBatch", e);
        } catch (OperationApplicationException e) {
            Log.e(LOG_TAG, "failed to applyBatch", e);
        }
    }
}
