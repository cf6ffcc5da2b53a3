/*
 * Reads this app's settings through the base helper's preferences; the acceptable accuracy falls
 * back to 200 when never stored.
 */
package com.rennetec.chocofinder;

import android.content.Context;

import com.jalvetix.bespoke.base.AbstractPrefsHelper;

public class PrefsHelper extends AbstractPrefsHelper {

    public PrefsHelper(Context context) {
        super(context);
    }

    public int getAcceptableAccuracy() {
        String key = mContext.getString(R.string.pref_acceptable_accuracy); 
        return mPrefs.getInt(key, 200);
    }

}
