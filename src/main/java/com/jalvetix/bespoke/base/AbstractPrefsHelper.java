/*
 * Base for preference helpers; it gives subclasses a private SharedPreferences file named after
 * the package plus "_preferences", along with the context it came from.
 */
package com.jalvetix.bespoke.base;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class AbstractPrefsHelper {

	protected Context mContext;
	
	protected SharedPreferences mPrefs;

	public AbstractPrefsHelper(Context context) {
		String prefName = context.getPackageName() + "_preferences";
		mPrefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
		mContext = context;
	}

}
