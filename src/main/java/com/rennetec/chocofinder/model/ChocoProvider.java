/*
 * Serves a local SQLite cache of stores and their photos, plus country and state lookup lists,
 * through content URIs under AUTHORITY. Each URI is matched to a table, and query, insert, update
 * and delete then run against the database held by the nested helper. The helper creates the
 * tables and fills countries and states from bundled CSV resources. fetchDataAndRefreshCache pulls
 * stores from the web API and hands them to a refresher that rewrites the cache, and
 * findStoresInCache reads them back by city string and keywords. Change notifications are skipped
 * while a transaction is open or while the static flag is off, so batch writers can notify once at
 * the end.
 */
package com.rennetec.chocofinder.model;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.location.Location;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import au.com.bytecode.opencsv.CSVReader;

import com.rennetec.chocofinder.R;
import com.rennetec.chocofinder.server.Store;
import com.rennetec.chocofinder.server.WebApi;
import com.jalvetix.bespoke.base.DeviceHelper;
import com.jalvetix.bespoke.base.Projection;
import com.jalvetix.bespoke.base.location.MyLocation;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class ChocoProvider extends ContentProvider {
	public static final String LOG_TAG = ChocoProvider.class.getSimpleName();
	public static final String AUTHORITY = "com.rennetec.provider.ChocoStore";
	private static final int STORES = 1;
	private static final int STORE_ID = 2;
	private static final int PHOTOS = 3;
	private static final int PHOTO_ID = 4;
	private static final int COUNTRIES = 5;
	private static final int STATES = 6;

	private static final String DATABASE_NAME = "cache.db";
	private static final int DATABASE_VERSION = 4;
	
	/**
	 * Turns a URI into one of the codes above. "#" matches only a segment of digits, so the id
	 * later concatenated into "_id=" is numeric. "*" matches any single segment, which is used as
	 * a country code.
	 */
	private static UriMatcher sUriMatcher;
	private static HashMap<String, String> sStoresProjectionMap;
	private static HashMap<String, String> sPhotosProjectionMap;
	/**
	 * Static, so it applies to every provider instance in the process and stays set until
	 * enableNotification is called. Callers pair the two calls in try/finally.
	 */
	private static boolean sNotificationDisabled;

	static {
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		sUriMatcher.addURI(AUTHORITY, "stores", STORES);
		sUriMatcher.addURI(AUTHORITY, "stores/#", STORE_ID);
		sUriMatcher.addURI(AUTHORITY, "photos", PHOTOS);
		sUriMatcher.addURI(AUTHORITY, "photos/#", PHOTO_ID);
		sUriMatcher.addURI(AUTHORITY, CountriesTable.PATH, COUNTRIES);
		sUriMatcher.addURI(AUTHORITY, "states/*", STATES);

		// projection map of select columns in the stores table
		sStoresProjectionMap = new HashMap<String, String>();
		// Qualified because both stores and photos have an _id column, so an unqualified name
		// would be ambiguous in the join. The alias keeps the cursor column named _id.
		sStoresProjectionMap.put("_id", "stores._id AS _id");
		sStoresProjectionMap.put("name", "name");
		sStoresProjectionMap.put("rating", "rating");
		sStoresProjectionMap.put("distance", "distance");
		sStoresProjectionMap.put("keywords", "keywords");
		sStoresProjectionMap.put("longitude", "longitude");
		sStoresProjectionMap.put("latitude", "latitude");
		sStoresProjectionMap.put("ratingCount", "ratingCount");
		sStoresProjectionMap.put("website", "website");
		sStoresProjectionMap.put("phoneNumber", "phoneNumber");
		sStoresProjectionMap.put("id", "id");
		sStoresProjectionMap.put("storeNote", "storeNote");
		sStoresProjectionMap.put("unitNum", "unitNum");
		sStoresProjectionMap.put("street", "street");
		sStoresProjectionMap.put("city", "city");
		sStoresProjectionMap.put("country", "country");
		sStoresProjectionMap.put("province", "province");
		sStoresProjectionMap.put("postalCode", "postalCode");
		sStoresProjectionMap.put("myRating", "myRating");
		sStoresProjectionMap.put("formatedDistance", "formatedDistance");
		sStoresProjectionMap.put("userLocation", "userLocation");
		// Combined with GROUP BY id, this yields one url per store. A store with photos a.jpg and
		// b.jpg gives b.jpg, and a store with no photos gives NULL.
		sStoresProjectionMap.put("url", "MAX(url)");

		sPhotosProjectionMap = new HashMap<String, String>();
		sPhotosProjectionMap.put("_id", "photos._id");
		sPhotosProjectionMap.put("storeId", "storeId");
		sPhotosProjectionMap.put("description", "description");
		sPhotosProjectionMap.put("url", "url");
	}

	protected DatabaseHelper mDBHelper;

	@Override
	public boolean onCreate() {
		mDBHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		String groupBy = null;
		int uriType = sUriMatcher.match(uri);
		switch (uriType) {
		case STORES:
			// The join is used only when the caller asks for url. Arrays.asList needs a non-null
			// projection here.
			boolean fetchImages = Arrays.asList(projection).contains("url");
			if (fetchImages) {
				// Joins on the server store id (stores.id) rather than _id. LEFT keeps stores that
				// have no photos.
				qb.setTables(String.format("%s LEFT JOIN %s ON %s=%s", "stores", "photos", "id", "storeId"));
				// Collapses the several joined photo rows of a store into one row.
				groupBy = "id";
			} else {
				qb.setTables("stores");
			}
			qb.setProjectionMap(sStoresProjectionMap);
			break;

		case STORE_ID:
			qb.setTables("stores");
			qb.setProjectionMap(sStoresProjectionMap);
			// The segment has already matched "#", so it is digits only.
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			break;

		case PHOTOS:
			qb.setTables("photos");
			qb.setProjectionMap(sPhotosProjectionMap);
			break;

		case PHOTO_ID:
			qb.setTables("photos");
			qb.setProjectionMap(sPhotosProjectionMap);
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			break;

		case COUNTRIES:
			qb.setTables(CountriesTable.TABLE_NAME);
			break;

		case STATES:
			qb.setTables("states");
			// sqlEscapeString quotes the segment, so "states/CA" becomes countryCode='CA'.
			qb.appendWhere("countryCode=" + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()));
			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Only store and photo lists get a default order. Country, state and single-photo queries
		// stay unordered unless the caller passes one.
		String orderBy = null;
		if (TextUtils.isEmpty(sortOrder)) {
			switch (uriType) {
			case STORES:
			case STORE_ID:
				orderBy = "distance ASC";
				break;
			case PHOTOS:
				orderBy = "_id DESC";
				break;
			}
		} else {
			orderBy = sortOrder;
		}

		SQLiteDatabase db = mDBHelper.getReadableDatabase();
		Cursor c = qb.query(db, projection, selection, selectionArgs, groupBy, null, orderBy);
		// Lets the cursor observe this URI, so a notifyChange on it, or on a row URI below it,
		// prompts a reload.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public String getType(Uri uri) {
		// Only these three URI kinds have a MIME type; every other match reaches the default and
		// throws.
		switch (sUriMatcher.match(uri)) {
		case STORES:
			return "vnd.android.cursor.dir/vnd.rennetec.store";
		case STORE_ID:
			return "vnd.android.cursor.item/vnd.rennetec.store";
		case PHOTOS:
			return "vnd.android.cursor.dir/vnd.rennetec.photo";
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		SQLiteDatabase db = mDBHelper.getWritableDatabase();
		long rowId = 0;
		Uri rowUri = null;
		int type = sUriMatcher.match(uri);
		String tableName;
		String nullHackColumn;
		Uri baseUri;
		switch (type) {
		case STORES:
			tableName = "stores";
			// The null column hack lets an empty ContentValues still insert a row with that column
			// set to NULL.
			nullHackColumn = "name";
			baseUri = StoreTable.CONTENT_URI;
			break;

		case PHOTOS:
			tableName = "photos";
			nullHackColumn = "url";
			baseUri = PhotoTable.CONTENT_URI;
			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		rowId = db.insert(tableName, nullHackColumn, initialValues);
		// SQLiteDatabase.insert returns -1 on failure, which becomes an SQLException here.
		if (rowId > 0) {
			rowUri = ContentUris.withAppendedId(baseUri, rowId);
			// Inside bulkInsert or a batch the transaction is open, so the per-row notification is
			// skipped in favour of one notification afterwards.
			if (!db.inTransaction() && isNotificationEnabled()) {
				getContext().getContentResolver().notifyChange(rowUri, null);
			}
			return rowUri;
		} else {
			throw new SQLException("Failed to insert row into " + uri);
		}
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		SQLiteDatabase db = mDBHelper.getWritableDatabase();
		int numInserted = 0;

		try {
			db.beginTransaction();
			// The base bulkInsert calls insert once per value. The surrounding transaction commits
			// every row or, if one throws, rolls them all back.
			numInserted = super.bulkInsert(uri, values);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

		// Sent once after the commit, without checking the disable flag.
		getContext().getContentResolver().notifyChange(uri, null);
		return numInserted;
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		SQLiteDatabase db = mDBHelper.getWritableDatabase();
		int type = sUriMatcher.match(uri);
		int ret = 0;
		switch (type) {
		case STORES:
			ret = db.delete("stores", where, whereArgs);
			break;
		case STORE_ID:
			String storeId = uri.getPathSegments().get(1);
			// The caller's clause is wrapped in parentheses so an OR inside it cannot reach other
			// rows. For stores/7 with "a=1 OR b=2", the clause becomes "_id=7 AND (a=1 OR b=2)".
			ret = db.delete("stores", "_id=" + storeId + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
			break;
		case PHOTOS:
			ret = db.delete("photos", where, whereArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		if (!db.inTransaction() && isNotificationEnabled()) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return ret;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
		SQLiteDatabase db = mDBHelper.getWritableDatabase();
		int type = sUriMatcher.match(uri);
		int ret = 0;
		ContentResolver contentResolver = getContext().getContentResolver();
		switch (type) {
		case STORES:
			ret = db.update("stores", values, where, whereArgs);
			break;
		case STORE_ID:
			String storeId = uri.getPathSegments().get(1);
			// Combines the id with the caller's clause in the same way as delete.
			ret = db.update("stores", values, "_id=" + storeId + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
			break;
		case PHOTOS:
			ret = db.update("photos", values, where, whereArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		if (!db.inTransaction() && isNotificationEnabled()) {
			contentResolver.notifyChange(uri, null);
		}
		return ret;
	}

	static class DatabaseHelper extends SQLiteOpenHelper {
		private Context mContext;

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			mContext = context;
		}

		@Override
		public synchronized SQLiteDatabase getReadableDatabase() {
			SQLiteDatabase database;
			try {
				database = super.getReadableDatabase();
			} catch (SQLiteException e) {
				// open once for writing so the database gets created or upgraded, then retry
				getWritableDatabase().close();
				database = super.getReadableDatabase();
			}
			return database;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// photos.storeId holds the server id stored in stores.id, which is the join key used
			// by query.
			db.execSQL("CREATE TABLE stores (_id INTEGER PRIMARY KEY AUTOINCREMENT,name VARCHAR(256),latitude REAL,longitude REAL,distance REAL,rating REAL,ratingCount INTEGER,website VARCHAR(100),phoneNumber VARCHAR(50),id VARCHAR(50),storeNote TEXT,unitNum VARCHAR(50),street VARCHAR(100),city VARCHAR(50),country VARCHAR(50),province VARCHAR(50),postalCode VARCHAR(50),myRating TINYINT,userLocation VARCHAR(150),formatedDistance VARCHAR(50),keywords VARCHAR(100) );");
			db.execSQL("CREATE TABLE photos (_id INTEGER PRIMARY KEY AUTOINCREMENT,storeId  VARCHAR(50),description VARCHAR(256),url VARCHAR(256));");
			db.execSQL(CountriesTable.sqlCreateTable);
			db.execSQL("CREATE TABLE states (countryCode TEXT, stateCode TEXT, stateName TEXT, _id INTEGER PRIMARY KEY AUTOINCREMENT );");
			// onUpgrade calls onCreate, so the lookup lists are also refilled after an upgrade.
			prepopulate(db);
		}

		private void prepopulate(SQLiteDatabase db) {
			try {
				insertCsv(mContext, db, CountriesTable.TABLE_NAME, R.raw.country, new String[] { "countryCode", "countryName" });
				insertCsv(mContext, db, "states", R.raw.states, new String[] { "countryCode", "stateCode", "stateName" });
			} catch (IOException e) {
				// The error is logged, not rethrown. A table whose CSV failed is left empty by its
				// rolled-back transaction, while a table already filled stays.
				Log.e(LOG_TAG, "failed to populate db.", e);
			}
		}

		/**
		 * Maps fields by position: field i goes to columnNames[i]. Each record needs at least as
		 * many fields as there are names, and extra fields are ignored.
		 */
		public static void insertCsv(Context context, SQLiteDatabase db, String tableName, int csvResId, String[] columnNames) throws IOException {
			InputStream csvIs = context.getResources().openRawResource(csvResId);
			try {
				CSVReader csvReader = new CSVReader(new InputStreamReader(csvIs));
				// One transaction per file, so an IOException from readNext rolls back every row
				// of that file.
				db.beginTransaction();
				try {
					while (true) {
						String[] values = csvReader.readNext();
						if (values == null) {
							break;
						}
						ContentValues cv = new ContentValues();
						for (int i = 0; i < columnNames.length; i++) {
							cv.put(columnNames[i], values[i]);
						}
						db.insert(tableName, columnNames[0], cv);
					}
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			} finally {
				if (csvIs != null) {
					csvIs.close();
				}
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Cached stores and photos are discarded on any version change, not migrated, and the
			// countries and states are filled again.
			db.execSQL("DROP TABLE IF EXISTS stores");
			db.execSQL("DROP TABLE IF EXISTS photos");
			db.execSQL("DROP TABLE IF EXISTS " + CountriesTable.TABLE_NAME);
			db.execSQL("DROP TABLE IF EXISTS states");
			onCreate(db);
		}
	}

	/**
	 * Blocks on the network, and an IOException from WebApi propagates before the cache is
	 * touched.
	 */
	public static void fetchDataAndRefreshCache(Context context, MyLocation loc, String keywords) throws IOException {
		Location location = loc.getLocation();
		String deviceId = new DeviceHelper(context).getDeviceId();
		double latitude = location.getLatitude();
		double longitude = location.getLongitude();
		List<Store> stores = null;
		// Non-null keywords select a term search near the location; otherwise stores near the
		// coordinates are fetched.
		if (keywords != null) {
			stores = WebApi.getStoresByTerm(keywords, deviceId, latitude, longitude);
		} else {
			stores = WebApi.getStoresByAddress(latitude, longitude, deviceId);
		}
		DBRefresher dbRefresher = DBRefresherFactory.createRefresher();
		dbRefresher.refreshCache(context, stores, loc, keywords);
	}

	/**
	 * Reads back what refreshCache stored for the same city string and keywords. A null city needs
	 * IS NULL because "=?" never matches NULL. With null keywords, only the rows cached without
	 * keywords are returned.
	 */
	public static Cursor findStoresInCache(Activity activity, MyLocation loc, String keywords, Projection projection) {
		// No location is looked up as a location without a city.
		String cityString = loc != null ? loc.getCityStringShort() : null;
		String selection = "userLocation=?";
		String[] selArgs = new String[] { cityString };
		if (cityString == null) {
			selection = "userLocation IS NULL";
			selArgs = null;
		}
		if (keywords != null) {
			// With city "X" and keywords "dark", the result is "userLocation=? AND keywords=?"
			// with arguments {"X", "dark"}.
			selection = String.format("%s AND %s=?", selection, "keywords");
			if (cityString != null) {
				selArgs = new String[] { cityString, keywords };
			} else {
				selArgs = new String[] { keywords };
			}
		} else {
			selection += " AND keywords IS NULL";
		}
		// managedQuery ties the cursor to the activity's lifecycle.
		return activity.managedQuery(StoreTable.CONTENT_URI, projection.columns(), selection, selArgs, "distance ASC");
	}

	private static boolean isNotificationEnabled() {
		return !sNotificationDisabled;
	}

	public static void disableNotification() {
		sNotificationDisabled = true;
	}

	public static void enableNotification() {
		sNotificationDisabled = false;
	}

}
