/*
 * Returns the device identifier from the system TelephonyManager for the context given at
 * construction.
 */
package com.jalvetix.bespoke.base;

import android.content.Context;
import android.telephony.TelephonyManager;

public class DeviceHelper {

	private Context mContext;

	public DeviceHelper(Context context) {
		mContext = context;
	}
	
	public String getDeviceId() {
		TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getDeviceId();
	}

}
