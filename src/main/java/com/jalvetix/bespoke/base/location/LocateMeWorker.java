/*
 * Runs a "locate me" flow for an Activity. It registers for coarse-provider updates, receives
 * fixes as a LocationListener, and can reverse geocode each fix on an AsyncTask through
 * LocationHelper. Results and errors go first to a MyLocationListener, and to the Activity's
 * managed dialogs from onCreateDialog only when the listener returns false. geocodeAndDoTask
 * resolves typed place names, running a LocationTask on one match or offering a pick-list when
 * several match. The last fix is held in a static field shared by every instance.
 */
package com.jalvetix.bespoke.base.location;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.jalvetix.bespoke.base.ActivityHelper;
import com.jalvetix.bespoke.base.NetworkHelper;
import com.jalvetix.bespoke.base.R;
import com.jalvetix.bespoke.base.Worker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LocateMeWorker extends Worker implements LocationListener {
    /**
     * DIALOG_ ids are the Activity dialog ids that onCreateDialog builds; ERROR_TYPE_ values are
     * what listeners receive in onShowError and what showError maps onto a dialog id.
     */
    public static final int DIALOG_PICK_LOCATION = 124240;
    public static final int DIALOG_DETERMINE_LOCATION_PROGRESS = 100;
    public static final int DIALOG_LOCATION_DISABLED = 1235325;
    public static final int DIALOG_INVALID_LOCATION = 1898;
    public static final int DIALOG_CANNOT_GEOCODE_LOCATION = 2580;
    public static final int DIALOG_CANNOT_DETERMINE_LOCATION = 101;
    public static final int DIALOG_NETWORK_PROBLEM = 102;
    public static final int ERROR_TYPE_INVALID_LOCATION = 0;
    public static final int ERROR_TYPE_NETWORK_ERROR = 235;
    public static final int ERROR_TYPE_CANNOT_REVERSE_GEOCODE = 23535;
    public static final int ERROR_TYPE_CANNOT_GEOCODE = 235345;
    public static final int ERROR_TYPE_LOCATION_DISABLED = 8887;
    private static final int TIME_OUT_MINUTES = 3;
    
    private static final String LOG_TAG = LocateMeWorker.class.getSimpleName();
    
    List<LocationListener> mRequestedLocationListeners = new ArrayList<LocationListener>();

    private LocationHelper mLocationHelper;

    /**
     * Filled by geocodeAndDoTask only when more than one place matches; the pick-list dialog's
     * item index indexes straight back into this list.
     */
    protected ArrayList<MyLocation> mMatchedLocations = new ArrayList<MyLocation>();
    
    /**
     * The task waiting on the pick-list choice, run with whichever match the user taps.
     */
    protected LocationTask mCurrentTask;

    private int mAcceptableAccuracy;

    /**
     * Set once this worker registers with at least one enabled provider, and cleared by
     * removeLocationUpdates.
     */
    protected boolean mLocatingMe;

    private LocationManager mLocationManager;

    private boolean mToReverseGeocode;
    
    /**
     * Static, so a fix acquired by one worker is visible to every other instance and to later
     * runs; start(false) clears it before requesting fresh updates.
     */
    private static MyLocation sLastAcquiredLocation;

    private long mTimeClicked;
    
    private MyLocationListener mLocationListener;

    public LocateMeWorker(Activity activity, MyLocationListener locationListener, 
            int acceptableAccuracy, boolean toReverseGeocode) {
        super(activity);
        mLocationListener = locationListener;
        mLocationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        mAcceptableAccuracy = acceptableAccuracy;
        mToReverseGeocode = toReverseGeocode;
        mLocationHelper = new LocationHelper(activity);
    }

    @Override
    public Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
            case DIALOG_DETERMINE_LOCATION_PROGRESS:
                dialog = createProgressDialog(mActivity.getString(R.string.acquiring_location));
                ((ProgressDialog)dialog).setButton(mActivity.getString(android.R.string.cancel), 
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both the Cancel button and a back-press cancel unregister from the
                        // providers, so no further fixes arrive after the user gives up.
                        removeLocationUpdates();
                        ActivityHelper.dismissDialog(mActivity,
                                DIALOG_DETERMINE_LOCATION_PROGRESS);
                    }
                });
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        removeLocationUpdates();
                    }
                });
                break;
                
            case DIALOG_CANNOT_DETERMINE_LOCATION:
                dialog = createSimpleErrorDialog(
                        mActivity.getString(R.string.could_not_determine_location));
                 break;
                 
            case DIALOG_NETWORK_PROBLEM:
                dialog = createSimpleErrorDialog(mActivity.getString(R.string.network_problem));
                break;
                
            case DIALOG_INVALID_LOCATION:
                dialog = createSimpleErrorDialog(mActivity.getString(R.string.invalid_location));
                break;
                
            case DIALOG_CANNOT_GEOCODE_LOCATION:
                dialog = createSimpleErrorDialog(mActivity.getString(R.string.cannot_geocode_your_location));
                break;
                
            case DIALOG_PICK_LOCATION:
                // Labels come from each MyLocation's toString in list order, so the tapped index
                // selects the matching entry in mMatchedLocations.
                String[] matchedLocNames = new String[mMatchedLocations.size()];
                int i = 0;
                for (MyLocation l : mMatchedLocations) {
                    matchedLocNames[i++] = l.toString();
                }
                
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                // The match count is passed as the format argument of the did_you_mean title.
                builder.setTitle(mActivity.getString(R.string.did_you_mean, matchedLocNames.length))
                    .setItems(matchedLocNames, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            MyLocation loc = mMatchedLocations.get(which);
                            if (loc != null && mCurrentTask != null) {
                                mCurrentTask.run(loc);
                            }
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            mCurrentTask.cancel();
                        }
                    });
                dialog = builder.create();
                break;
                
            case DIALOG_LOCATION_DISABLED:
                 builder = new AlertDialog.Builder(mActivity);
                 builder.setMessage(R.string.location_not_enabled);
                 builder.setPositiveButton(mActivity.getString(android.R.string.ok), 
                         new DialogInterface.OnClickListener() {
                             @Override
                             public void onClick(DialogInterface dialog, int which) {
                                 // OK opens the system location settings so the user can enable a
                                 // provider; Cancel only closes the dialog.
                                 Intent intent = 
                                     new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                 mActivity.startActivity(intent);
                             }
                         });
                 builder.setNegativeButton(android.R.string.cancel, null);
                 dialog = builder.create();
                 break;
        }
        return dialog;
    }

    @Override
    public void onResume() {
    }
    
    /**
     * A listener whose onLocateMeStart returns true suppresses the progress dialog. With
     * useLastLocationIfAvailable set and a cached fix, that fix is delivered immediately without
     * touching the providers; otherwise the cache is cleared and updates are requested.
     */
    public void start(boolean useLastLocationIfAvailable) {
        // The network error is reported here, but the run continues to acquire a fix.
        if (mToReverseGeocode && !NetworkHelper.isConnectedToNetwork(mActivity)) {
            showError(ERROR_TYPE_NETWORK_ERROR, null);
        }
        boolean handled = false;
        if (mLocationListener != null) {
            handled = mLocationListener.onLocateMeStart();
        }
        
        if (!handled) {
            mActivity.showDialog(DIALOG_DETERMINE_LOCATION_PROGRESS);
        }
        
        if (useLastLocationIfAvailable && sLastAcquiredLocation != null) {
            // The cached fix is dispatched as accurate enough, so the listener also receives
            // onLocateMeFinish.
            dispatchLocationObtained(true, sLastAcquiredLocation);
        } else {
            sLastAcquiredLocation = null;
            mTimeClicked = System.currentTimeMillis();
            requestLBSUpdate();
        }
    }
    
    public boolean isLocatingMe() {
        return mLocatingMe;
    }
    
    /**
     * One removeUpdates call removes this listener from every provider it was registered with by
     * requestLBSUpdate.
     */
    private void removeLocationUpdates() {
        mLocationManager.removeUpdates(LocateMeWorker.this);
        
        mLocatingMe = false;
    }
    
    /**
     * Only enabled providers meeting coarse accuracy are returned by getProviders(criteria, true).
     * A minimum time of 0 and a minimum distance of 0 ask for every fix. With no providers, the
     * location-disabled error is shown and no registration happens.
     */
    protected void requestLBSUpdate() {
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        
        LocationManager lm = mLocationManager;
        
        List<String> providerNames = lm.getProviders(criteria, true);
        if (providerNames.size() == 0) {
            showError(ERROR_TYPE_LOCATION_DISABLED, null);
        }
        
        for (String pn : providerNames) {
            if (lm.isProviderEnabled(pn)) {
                lm.requestLocationUpdates(pn, 0L, 0f, LocateMeWorker.this);
                mLocatingMe = true;
            }
        }
    }

    /**
     * The error type is mapped to a dialog id, and the listener gets the first chance to handle
     * it. For example, ERROR_TYPE_NETWORK_ERROR shows DIALOG_NETWORK_PROBLEM if the listener
     * returns false. Unknown types leave the id at -1 and reach only the listener.
     */
    private void showError(int errorType, Throwable e) {
        int dialog = -1;
        switch(errorType) {
            case ERROR_TYPE_INVALID_LOCATION:
                dialog = DIALOG_INVALID_LOCATION;
                break;
                
            case ERROR_TYPE_LOCATION_DISABLED:
                dialog = DIALOG_LOCATION_DISABLED;
                break;
                
            case ERROR_TYPE_CANNOT_REVERSE_GEOCODE:
                dialog = DIALOG_CANNOT_DETERMINE_LOCATION;
                break;
                
            case ERROR_TYPE_CANNOT_GEOCODE:
                dialog = DIALOG_CANNOT_GEOCODE_LOCATION;
                break;
                
            case ERROR_TYPE_NETWORK_ERROR:
                dialog = DIALOG_NETWORK_PROBLEM;
                break;
        }
        
        boolean handled = false;
        if (mLocationListener != null) {
            handled = mLocationListener.onShowError(errorType, e);
        }
        if (!handled && (dialog!=-1)) {
            ActivityHelper.showDialog(mActivity, dialog);
        }
    }

    public MyLocation getLastAcquiredLocation() {
        return sLastAcquiredLocation;
    }
    
    /**
     * Unregisters from the providers and tells the listener the run is over, whether or not a fix
     * arrived.
     */
    public void stop() {
        removeLocationUpdates();
        if (mLocationListener != null) {
            mLocationListener.onLocateMeFinish();
        }
    }
    
    public interface MyLocationListener {
        /**
         * Invoked when the location is obtained. Return true if the event is handled, 
         * otherwise should return false  
         */
        public boolean onLocationObtained(MyLocation loc, boolean accurateEnough);
        
        /**
         * Invoked when an error needs to reported back to user. Return true if the error is hanlded,
         * otherwise should return false. 
         */
        public boolean onShowError(int errorType, Throwable error);
        
        /** Called when locate me is triggered and before acquiring location */
        public boolean onLocateMeStart();
        /** Called when locate me is finished and after location is acquired */
        public boolean onLocateMeFinish();
    }
    
    /**
     * A fix counts as accurate enough when mAcceptableAccuracy is 0 or less, or when its accuracy
     * lies in (0, mAcceptableAccuracy]. With 100, a 65 m fix qualifies, while 150 and 0 (no
     * accuracy reported) do not. Only accurate fixes stop the updates; others are still delivered,
     * with accurateEnough false.
     */
    @Override
    public void onLocationChanged(final Location location) {        
        float accuracy = location.getAccuracy();
        boolean accurate = false;
        
        if (mAcceptableAccuracy <= 0) {
            accurate = true;
        } else {
            if (accuracy <= mAcceptableAccuracy && accuracy > 0) {
                accurate = true;
            }
        }
        
        if (accurate) {
            removeLocationUpdates();
        }
        
        Log.d(LOG_TAG, String.format("location obtained, provider=%s, accuracy=%f, acceptableAccuracy=%d",
                location.getProvider(), location.getAccuracy(), mAcceptableAccuracy));
        
        // Final copy so the anonymous task can read the classification.
        final boolean accurateEnough = accurate;
        
        AsyncTask<Void, Void, MyLocation> task = new AsyncTask<Void, Void, MyLocation>() {
            Exception mException;

            @Override
            protected MyLocation doInBackground(Void... params) {
                MyLocation myLoc;
                // Reverse geocoding does network I/O, so it runs in doInBackground. On IOException
                // the error is kept and a plain MyLocation built from the raw fix is used, so a
                // location is still delivered.
                if (mToReverseGeocode) {
                    try {
                        myLoc = mLocationHelper.reverseGeocode(location);
                    } catch (IOException e) {
                        Log.e(LOG_TAG, "failed to geocode", e);
                        mException = e;
                        myLoc = new MyLocation(location);
                    }
                } else {
                    myLoc = new MyLocation(location);
                }
                return myLoc;
            }

            @Override
            protected void onPostExecute(MyLocation loc) {
                // Every delivered fix, accurate or not, replaces the shared cached one.
                sLastAcquiredLocation = loc;
                
                // Only a fix that reverse geocoding could not name is reported.
                if (mLocationListener != null && mToReverseGeocode && !loc.hasAddress()) {
                    int errorType = ERROR_TYPE_CANNOT_REVERSE_GEOCODE;
                    // A remembered IOException is reported as a network error; a lookup that
                    // simply found no address is reported as cannot-reverse-geocode.
                    if (mException instanceof IOException) {
                        errorType = ERROR_TYPE_NETWORK_ERROR;
                    }
                
                    boolean handled = mLocationListener.onShowError(errorType, mException);
                    if (!handled) {
                        LocateMeWorker.this.showError(errorType, mException);
                    }
                }

                // The location is dispatched even after an error, so the listener still receives
                // coordinates without an address.
                dispatchLocationObtained(accurateEnough, loc);
            }
        };
        task.execute();
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * isSameLocation lets geocodeAndDoTask reuse the cached fix for matching text and skip the
     * network entirely.
     */
    public interface LocationTask {
        void run(MyLocation loc);
        /** If location based on input was not found, rather than showing an error message directly, inform client instead. */
        boolean onLocationNotFound();
        void cancel();
        boolean isSameLocation(String locationStr, MyLocation lastLoc);
    }

    /**
     * Resolves a typed place name off the UI thread, then on the UI thread runs the task, shows
     * the pick-list, or reports an error.
     */
    public void geocodeAndDoTask(final String locationStr,
            final LocationTask locationTask) {
        MyLocation lastAcquiredLoc = sLastAcquiredLocation;
        
        if (locationTask.isSameLocation(locationStr, lastAcquiredLoc)) {
            locationTask.run(lastAcquiredLoc);
            return;
        }
        
        AsyncTask<String, Void, MyLocation> geocodeTask = new AsyncTask<String, Void, MyLocation>() {
            private int mErrorType;
            private Exception mError;

            @Override
            protected MyLocation doInBackground(String... params) {
                String loc = params[0];
                MyLocation result = null;
                try {
                    List<MyLocation> locations = mLocationHelper.geocode(loc);
                    // Each lookup clears earlier matches. More than one match stores the matches
                    // and the task for the picker, exactly one becomes the result, and none
                    // records an invalid location.
                    mMatchedLocations.clear();
                    if (locations.size() > 1) {
                        mCurrentTask = locationTask;
                        mMatchedLocations.addAll(locations);
                    } else if (locations.size() == 1) {
                        result = locations.get(0);
                    } else {
                        mErrorType = ERROR_TYPE_INVALID_LOCATION;
                    }
                    
                } catch (IOException e) {
                    Log.e(LOG_TAG, "error when geocoding " + loc, e);
                    mErrorType = ERROR_TYPE_NETWORK_ERROR;
                    mError = e;
                } catch (Exception e) {
                    Log.e(LOG_TAG, "error when geocoding " + loc, e);
                    // Any non-IO failure, such as a parse error from the geocoder, is reported
                    // with the cannot-reverse-geocode type.
                    mErrorType = ERROR_TYPE_CANNOT_REVERSE_GEOCODE;
                    mError = e;
                }
                return result;
            }
            
            @Override
            protected void onPostExecute(MyLocation result) {
                // The outcomes are checked in order: several matches open the picker, one match
                // runs the task, no match asks the task's onLocationNotFound, and any other
                // failure goes to the listener and then to showError.
                if (result == null && mMatchedLocations.size() > 1) {
                    ActivityHelper.showDialog(mActivity, DIALOG_PICK_LOCATION);
                } else if (result != null) {
                    locationTask.run(result);
                } else if (mErrorType == ERROR_TYPE_INVALID_LOCATION) {
                    boolean handled = locationTask.onLocationNotFound(); 
                    if (!handled) {
                        showError(mErrorType, mError);
                    }
                } else {
                    boolean handled = false;
                    if (mLocationListener != null) {
                        handled = mLocationListener.onShowError(mErrorType, mError);
                    }
                    if (!handled) {
                        showError(mErrorType, mError);
                    }
                }
                
            }
        };
        
        geocodeTask.execute(locationStr);
    }
    
    /**
     * A listener that returns true takes over dismissing the progress dialog. onLocateMeFinish
     * fires only for accurate-enough fixes, so interim coarse fixes leave the run open.
     */
    private void dispatchLocationObtained(boolean accurateEnough, MyLocation loc) {
        boolean handled = false;
        if (mLocationListener != null) {
            handled = mLocationListener.onLocationObtained(loc, accurateEnough);
        }
        if (!handled) {
            ActivityHelper.dismissDialog(mActivity, DIALOG_DETERMINE_LOCATION_PROGRESS);
        }
       
        if (mLocationListener != null && accurateEnough) {
            mLocationListener.onLocateMeFinish();
        }
    }
    
    /**
     * Affects only fixes received after the call; 0 or less accepts any fix.
     */
    public void setAcceptableAccuracy(int acceptableAccuracy) {
        this.mAcceptableAccuracy = acceptableAccuracy;
    }
}
