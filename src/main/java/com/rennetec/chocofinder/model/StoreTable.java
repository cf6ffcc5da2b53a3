/*
 * Names the stores cache table: its columns, content URI, MIME types, default sort and CREATE
 * TABLE statement. The cache refresher writes one row per server store, stamped with the user
 * location and search keywords that produced it, and deletes by those two columns before each
 * refresh. ModelHelper reads the address columns back to build a display address.
 */
package com.rennetec.chocofinder.model;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Convenience definitions for StoreTable
 */
public final class StoreTable {

    private StoreTable() {}
    public static final class StoreColumns implements BaseColumns {

        private StoreColumns() {}
        
        /**
         * Holds the server's store id as text, distinct from the local autoincrement _ID; photo
         * rows use the same value in their storeId column.
         */
        public static final String ID = "id";
        public static final String NAME = "name";
        
        public static final String LATITUDE = "latitude";
        public static final String LONGITUDE = "longitude";
        
        /**
         * Distance computed on the device from the user's location and stored as REAL, so the
         * default "distance ASC" order sorts numerically, nearest first.
         */
        public static final String DISTANCE = "distance";
        
        public static final String RATING = "rating";
        public static final String RATING_COUNT = "ratingCount";
        /**
         * Filled from the server's "rating" field, kept beside the average RATING and
         * RATING_COUNT.
         */
        public static final String MY_RATING = "myRating";
        
        public static final String WEBSITE = "website";
        public static final String PHONE_NUMBER = "phoneNumber";
        public static final String STORE_NOTE = "storeNote";
        
        // the part before new line
        public static final String UNIT_NUM = "unitNum";
        public static final String STREET = "street";
        
        // the second line (city, province, postalCode)
        public static final String CITY = "city";
        /**
         * Stored, but left out of ModelHelper's address string.
         */
        public static final String COUNTRY = "country";
        public static final String PROVINCE = "province";
        public static final String POSTAL_CODE = "postalCode";
        
        /**
         * Together with KEYWORDS this forms the cache key: a refresh replaces only rows with the
         * same location string and keywords, and null keywords are matched with IS NULL.
         */
        public static final String USER_LOCATION = "userLocation";
        /**
         * Server-formatted distance text kept for display, unlike the numeric DISTANCE.
         */
        public static final String FORMATED_DISTANCE = "formatedDistance";
        
        public static final String KEYWORDS = "keywords";
        
    }
    
    /**
     * The default sort order for this table
     */
    public static final String DEFAULT_SORT_ORDER = "distance ASC";
    
    public static final String TABLE_NAME = "stores";
    
    public static final Uri CONTENT_URI = Uri.parse("content://" + ChocoProvider.AUTHORITY + "/" + TABLE_NAME);

    /**
     * The MIME type of {@link #CONTENT_URI} providing a directory of stores.
     */
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.rennetec.store";

    /**
     * The MIME type of a {@link #CONTENT_URI} sub-directory of a single store.
     */
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.rennetec.store";

    // fields
    public static final String sqlCreateTable =
        "CREATE TABLE " + TABLE_NAME + " ("
            + StoreColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + StoreColumns.NAME + " VARCHAR(256),"
            
            + StoreColumns.LATITUDE + " REAL,"
            + StoreColumns.LONGITUDE + " REAL,"
            
            + StoreColumns.DISTANCE + " REAL,"
            
            + StoreColumns.RATING + " REAL,"
            + StoreColumns.RATING_COUNT + " INTEGER,"
            
            + StoreColumns.WEBSITE + " VARCHAR(100),"
            + StoreColumns.PHONE_NUMBER + " VARCHAR(50),"
            
            + StoreColumns.ID + " VARCHAR(50),"
            + StoreColumns.STORE_NOTE + " TEXT,"
            
            + StoreColumns.UNIT_NUM + " VARCHAR(50),"
            + StoreColumns.STREET + " VARCHAR(100),"
            + StoreColumns.CITY + " VARCHAR(50),"
            + StoreColumns.COUNTRY + " VARCHAR(50),"
            + StoreColumns.PROVINCE + " VARCHAR(50),"
            + StoreColumns.POSTAL_CODE + " VARCHAR(50),"
            
            + StoreColumns.MY_RATING + " TINYINT,"
            + StoreColumns.USER_LOCATION + " VARCHAR(150),"
            + StoreColumns.FORMATED_DISTANCE + " VARCHAR(50),"
            
            + StoreColumns.KEYWORDS + " VARCHAR(100) "
            + ");";
}
