/*
 * Constants for the countries lookup table. The URI path and the table name are the same string,
 * and the create statement defines the country code, country name and an autoincrement _id.
 */
package com.rennetec.chocofinder.model;

import android.net.Uri;
import android.provider.BaseColumns;

public class CountriesTable {
	private CountriesTable() {
	}

	public static final String PATH = "countries";
	public static final Uri CONTENT_URI = Uri.parse("content://" + ChocoProvider.AUTHORITY + "/" + CountriesTable.PATH);
	public static final String TABLE_NAME = PATH;
	public static final String sqlCreateTable = "CREATE TABLE " + CountriesTable.TABLE_NAME + " ("
	        + CountriesColumns.COUNTRY_CODE + " TEXT, "
	        + CountriesColumns.COUNTRY_NAME + " TEXT, "
	        + CountriesColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT"
	        + ");";

	public static final class CountriesColumns implements BaseColumns {
		private CountriesColumns() {
		}

		public static final String COUNTRY_CODE = "countryCode";
		public static final String COUNTRY_NAME = "countryName";
		public static final String _ID = "_id";
	}
}
