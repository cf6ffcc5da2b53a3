/*
 * Names the photos table, its columns, content URI, MIME types and CREATE TABLE statement, which
 * the cache refresher uses to delete and insert photo rows. Each photo row links to a store
 * through the server's store id in STORE_ID, not through the local store _id.
 */
package com.rennetec.chocofinder.model;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Convenience definitions for PhotoTable
 */
public final class PhotoTable {

    private PhotoTable() {}
    public static final class PhotoColumns implements BaseColumns {

        private PhotoColumns() {}
        
        public static final String URL = "url";
        public static final String STORE_ID = "storeId";
        /**
         * Created as a column but not set by the cache refresher.
         */
        public static final String DESCRIPTION = "description";

    }
    
    /**
     * The default sort order for this table
     */
    public static final String DEFAULT_SORT_ORDER = "_id DESC";
    
    public static final String TABLE_NAME = "photos";
    
    public static final Uri CONTENT_URI = Uri.parse("content://" + ChocoProvider.AUTHORITY + "/" + TABLE_NAME);

    /**
     * The MIME type of {@link #CONTENT_URI} providing a directory of photos.
     */
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.rennetec.photo";

    /**
     * The MIME type of a {@link #CONTENT_URI} sub-directory of a single photo.
     */
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.rennetec.photo";

    // fields
    public static final String sqlCreateTable =
        "CREATE TABLE " + TABLE_NAME + " ("
            + PhotoColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + PhotoColumns.STORE_ID + "  VARCHAR(50),"
            + PhotoColumns.DESCRIPTION + " VARCHAR(256),"
            + PhotoColumns.URL + " VARCHAR(256)"
            + ");";
}
