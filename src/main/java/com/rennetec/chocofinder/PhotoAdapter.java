/*
 * Cursor adapter for photo thumbnails: each row's "url" column, found through the projection the
 * caller supplies, is handed to StorageHelper to fill the row's ImageView from a stored thumbnail
 * or a download.
 */
package com.rennetec.chocofinder;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;

import com.jalvetix.bespoke.base.AbstractCursorAdapter;
import com.jalvetix.bespoke.base.Projection;

public class PhotoAdapter extends AbstractCursorAdapter {

    private Projection mProjection;
    private StorageHelper mStorageHelper;

    public PhotoAdapter(Context context, Cursor c, Projection projection) {
        super(context, R.layout.photo_item, c);
        mProjection = projection;
        mStorageHelper = new StorageHelper(context);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        if (cursor != null) {
            ImageView iv = (ImageView) view;
            String url = cursor.getString(mProjection.index("url"));
            mStorageHelper.loadImageThumbOrDownload(url, iv);
        }
    }

}
