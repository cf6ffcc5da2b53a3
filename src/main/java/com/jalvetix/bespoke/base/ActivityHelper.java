/*
 * Static helpers shared by activities: guarded dialog calls, reading and writing the location and
 * keyword extras that link search screens, a reflective page-transition call, opening a website,
 * and reporting the app version with a build number read from an asset. Search intents also record
 * their query in the recent-suggestions provider.
 */
package com.jalvetix.bespoke.base;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.util.Log;

import com.jalvetix.bespoke.base.location.MyLocation;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Properties;

public class ActivityHelper {

	private static final String LOG_TAG = ActivityHelper.class.getSimpleName();
	
	private static final String BUILD_NUMBER_FILE_NAME = "build.number"; 
			
	public static final String EXTRA_CURRENT_LOCATION = "EXTRA_CURRENT_LOCATION";
	public static final String EXTRA_KEYWORDS = "EXTRA_KEYWORDS";
	
	/**
	 * Any failure, including an unknown dialog id, is logged and swallowed instead of being
	 * thrown.
	 */
	public static void showDialog(Activity activity, int dialogId) {
		try {
			activity.showDialog(dialogId);
		} catch(Throwable t) {
			Log.e(LOG_TAG, "cannot show dialog.", t);
		}
	}

	public static void dismissDialog(Activity activity, int dialogId) {
		try {
			activity.dismissDialog(dialogId);
		} catch(Throwable t) {
			Log.e(LOG_TAG, "cannot show dialog.", t);
		}
	}
	
	/**
	 * 由activity的intent中，根据通过Intent.putExtra传入的extra，
	 * 或者通过Intent.ACTION_SEARCH传过来的方式，获取查询中，用户输入的关键字。
	 * 
	 * @return 获取到的keywords。
	 */
	public static String getAndSaveKeywords(Activity activity) {
		String keywords = null;
		Intent intent = activity.getIntent();

		if (intent != null) {
			// A search intent carries the keywords under SearchManager.QUERY, and they are saved
			// as a recent query. Any other intent is read from EXTRA_KEYWORDS without saving. A
			// null intent yields null.
			if (Intent.ACTION_SEARCH.equals(intent.getAction())){
				keywords = intent.getStringExtra(SearchManager.QUERY);
			    SearchRecentSuggestions suggestions = new SearchRecentSuggestions(activity,
			               BespokeSearchRecentSuggestionsProvider.AUTHORITY, BespokeSearchRecentSuggestionsProvider.MODE);
			    suggestions.saveRecentQuery(keywords, null);
			} else {
				keywords = intent.getStringExtra(EXTRA_KEYWORDS);
			}
		}

		return keywords;
	}

	/**
	 * 由activity的intent中，根据Intent.putExtra传入的extra，
	 * 或者通过Intent.ACTION_SEARCH传过来的方式，获取当前的地点。
	 * 
	 * @return 获取到的地点。
	 */
	public static MyLocation getCurrentLocationFromActivity(final Activity activity) {
		MyLocation loc = null;
		Intent intent = activity.getIntent();
		if (intent != null) {
			// For a search intent the location is looked up in the app-data bundle first. Whenever
			// that finds nothing, including for non-search intents, the plain extra is used
			// instead.
			if (Intent.ACTION_SEARCH.equals(intent.getAction())){
				Bundle appData = intent.getBundleExtra(SearchManager.APP_DATA);
				if (appData != null) {
					loc = appData.getParcelable(EXTRA_CURRENT_LOCATION);
				}
			}
			if (loc == null) {
				loc = intent.getParcelableExtra(EXTRA_CURRENT_LOCATION);
			}
		}
		return loc;
	}
	
	/**
	 * 通过该方法传递Intent，将各个Activity连续起来。
	 */
	public static void setLocationAndKeywords(Intent intent, MyLocation loc, String keywords) {
		// Writes the same keys the getters read, so the next activity can recover both values with
		// getCurrentLocationFromActivity and getAndSaveKeywords.
		intent.putExtra(EXTRA_CURRENT_LOCATION, loc);
		intent.putExtra(EXTRA_KEYWORDS, keywords);
	}
	
	public static void setLocation(Intent intent, MyLocation loc) {
		intent.putExtra(EXTRA_CURRENT_LOCATION, loc);
	}
	
	/**
	 * Looks the method up by name at runtime, so the call compiles and runs even where Activity
	 * lacks it. Each reflection failure is only logged at debug level, and the transition is
	 * skipped.
	 */
	public static void overridePendingTransition(Activity activity, int enterAnim, int exitAnim) {
		try {
			Class<?> activityClass = activity.getClass();
			Method overrideTransitionMethod =
				activityClass.getMethod("overridePendingTransition", int.class, int.class);
			overrideTransitionMethod.invoke(activity, enterAnim, exitAnim);
		} catch (SecurityException e) {
			Log.d(LOG_TAG, "failed to execute", e);
		} catch (NoSuchMethodException e) {
			Log.d(LOG_TAG, "failed to execute, on 1.6 or earlier?", e);
		} catch (IllegalArgumentException e) {
			Log.d(LOG_TAG, "failed to execute", e);
		} catch (IllegalAccessException e) {
			Log.d(LOG_TAG, "failed to execute", e);
		} catch (InvocationTargetException e) {
			Log.d(LOG_TAG, "failed to execute", e);
		}
	}

	public static void openJalvetixWebsite(Context context) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example")));
	}

	/**
	 * Combines the version name with the build number; for example, version "1.2" and build 41
	 * give "1.2 build 41".
	 */
	public static String getVersionAndBuildNumber(Context context) {
		String version = getVersion(context);
		int buildNumber = getBuildNumber(context);
		StringBuffer versionStr = new StringBuffer(version)
				.append(" build ").append(buildNumber);
		return versionStr.toString();
	}

	/**
	 * Reads the "build.number" property from the asset of the same name and returns it minus one,
	 * so a stored 42 is reported as 41. An IOException is ignored, leaving bn at its initial value
	 * before parsing.
	 */
	private static int getBuildNumber(Context context) {
		String bn = BUILD_NUMBER_FILE_NAME;
		try {
			InputStream bnIS = context.getResources()
					.getAssets().open(BUILD_NUMBER_FILE_NAME);
			try {
				Properties props = new Properties();
				props.load(bnIS);
				bn = props.getProperty("build.number");
			} finally {
				bnIS.close();
			}
		} catch (IOException e) {
		}
		return StringUtils.parseInt(bn, 0) - 1;
	}

	/**
	 * 取得该应用程序的版本号。
	 */
	public static String getVersion(Context context) {
		// Looks up the context's own package. "unknown" is returned when it is not installed.
		String packageName = context.getPackageName();
		String version = "unknown";
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(packageName, 0);
			version = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return version;
	}
}
