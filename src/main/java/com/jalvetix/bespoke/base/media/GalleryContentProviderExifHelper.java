/*
 * Serves EXIF-style orientation for content URIs by querying the media store's orientation column
 * in degrees. Only 90, 180 and 270 map to rotation constants. Any other angle, a missing row or a
 * null cursor gives ORIENTATION_UNDEFINED.
 */
package com.jalvetix.bespoke.base.media;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Reads the orientation in degrees from the content provider and maps it to an
 * EXIF orientation value.
 */
public class GalleryContentProviderExifHelper implements ExifHelper {

    /**
     * A single column, so the value is read at index 0.
     */
    final static String[] PROJECTION = {MediaStore.Images.ImageColumns.ORIENTATION};

    private Context mContext;
    private Uri mUriPhoto;

    public GalleryContentProviderExifHelper(Context c, Uri uriPhoto) {
        mContext = c;
        mUriPhoto = uriPhoto;
    }

    @Override
    public int getOrientation() {
        ContentResolver cr = mContext.getContentResolver();
        Cursor cur = cr.query(mUriPhoto, PROJECTION, null, null, null);
        // No cursor or no row: the orientation is unknown.
        if (cur == null) {
            return ExifInterface.ORIENTATION_UNDEFINED;
        }
        try {
            // With no row, 0 is used, which falls through the switch to UNDEFINED.
            int orientation = cur.moveToFirst() ? cur.getInt(0) : 0;
            int fixedValue = ExifInterface.ORIENTATION_UNDEFINED;
            // Angles such as 45 or negative values match no case and stay UNDEFINED.
            switch (orientation) {
                case 90:
                    fixedValue = ExifInterface.ORIENTATION_ROTATE_90;
                    break;
                case 180:
                    fixedValue = ExifInterface.ORIENTATION_ROTATE_180;
                    break;
                case 270:
                    fixedValue = ExifInterface.ORIENTATION_ROTATE_270;
                    break;
            }
            return fixedValue;
        } finally {
            // Runs on every path after a non-null cursor is obtained, including an exception from
            // getInt.
            cur.close();
        }
    }
}
