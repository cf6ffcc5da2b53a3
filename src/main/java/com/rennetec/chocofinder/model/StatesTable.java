/*
 * Names the states table, its columns, content URI and CREATE TABLE statement; each row pairs a
 * country code with a state's code and name, and lists sort by state name by default.
 */
package com.rennetec.chocofinder.model;

import android.net.Uri;
import android.provider.BaseColumns;

public class StatesTable {
    private StatesTable() {
    }

    public static final class StatesColumns implements BaseColumns {
        private StatesColumns() {
        }
        
        public static final String COUNTRY_CODE = "countryCode";
        public static final String STATE_NAME = "stateName";
        public static final String STATE_CODE = "stateCode";
        /**
         * Redeclares BaseColumns._ID with the same "_id" value, which the create statement uses as
         * the autoincrement key.
         */
        public static final String _ID = "_id";
    }
    
    public static final String DEFAULT_SORT_ORDER = StatesColumns.STATE_NAME;

    public static final String TABLE_NAME = "states";
    /**
     * PATH equals TABLE_NAME, matching the last segment of CONTENT_URI.
     */
    public static final String PATH = TABLE_NAME;
    
    public static final Uri CONTENT_URI = Uri.parse("content://" + ChocoProvider.AUTHORITY + "/" + TABLE_NAME);
    
    public static final String sqlCreateTable =
        "CREATE TABLE " + TABLE_NAME + " ("
        + StatesColumns.COUNTRY_CODE + " TEXT, "
        + StatesColumns.STATE_CODE + " TEXT, "
        + StatesColumns.STATE_NAME + " TEXT, "
        + StatesColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT "
        + ");";
}
