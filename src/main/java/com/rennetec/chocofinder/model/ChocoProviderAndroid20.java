/*
 * Wraps a whole ContentProviderOperation batch in one transaction, so the batch commits together
 * or rolls back together. Because the transaction is open, the insert, update and delete methods
 * skip their own notifications. Afterwards each distinct result URI is notified once.
 */
package com.rennetec.chocofinder.model;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashSet;

public class ChocoProviderAndroid20 extends ChocoProvider {
	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
		SQLiteDatabase db = mDBHelper.getWritableDatabase();
		ContentProviderResult[] result = null;
		try {
			db.beginTransaction();
			result = super.applyBatch(operations);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		/*
		 * Notify each changed uri only once so that listeners update only once.
		 */
		ContentResolver resolver = getContext().getContentResolver();
		HashSet<Uri> toNotify = new HashSet<Uri>();
		// Only insert results carry a uri; update and delete results carry a count and are not
		// notified here.
		for (ContentProviderResult r : result) {
			if (r.uri != null) {
				toNotify.add(r.uri);
			}
		}
		for (Uri uri : toNotify) {
			resolver.notifyChange(uri, null);
		}
		return result;
	}

}
