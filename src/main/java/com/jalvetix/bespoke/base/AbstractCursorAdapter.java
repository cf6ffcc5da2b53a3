/*
 * Base for cursor adapters built on one layout resource; the three-argument constructor turns
 * auto-requery on, and both constructors pass everything else to ResourceCursorAdapter unchanged.
 */
package com.jalvetix.bespoke.base;

import android.content.Context;
import android.database.Cursor;
import android.widget.ResourceCursorAdapter;

public abstract class AbstractCursorAdapter extends ResourceCursorAdapter {

	public AbstractCursorAdapter(Context context, int layout, Cursor c) {
		this(context, layout, c, true);
	}

	public AbstractCursorAdapter(Context context, int layout, Cursor c,
			boolean autoRequery) {
		super(context, layout, c, autoRequery);
	}

}
