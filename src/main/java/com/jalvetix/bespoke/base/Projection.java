/*
 * Keeps column names in order and maps a name to its position.
 */
package com.jalvetix.bespoke.base;

public class Projection {
	
	private String[] mColumnNames;
	
	public String[] columns() {
		return mColumnNames;
	}
	
	/**
	 * Linear search that returns the first matching position, or -1 if absent; with columns "_id"
	 * and "name", index("name") gives 1.
	 */
	public int index(String columnName) {
		final String[] columnNames = mColumnNames;
		int index = -1;
		for (int i = 0; i < columnNames.length; i++) {
			final String column = columnNames[i];
			if (column.equals(columnName)) {
				index = i;
				break;
			}
		}
		return index;
	}

	public Projection(String... columnNames) {
		mColumnNames = columnNames;
	}
}
