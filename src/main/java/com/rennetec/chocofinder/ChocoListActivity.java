/*
 * Shows a list of stores near a location, optionally filtered by saved search keywords, and keeps
 * it in step with the mini location bar. onPostCreate takes a location from the launching intent
 * or the bar, or starts acquiring one. The bar's callbacks, the refresh menu item, the error
 * dialog's retry and a refresh broadcast all lead to populate. populate checks the location,
 * cancels the last cache-refreshing task and starts a PopulateTask, which may refetch data into
 * the provider cache, then queries the cache off the main thread and swaps the cursor into the
 * adapter. showHideProgress switches the progress views, map button and refresh item together.
 */
package com.rennetec.chocofinder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.rennetec.chocofinder.model.ChocoProvider;
import com.jalvetix.bespoke.base.ActionBarHelper;
import com.jalvetix.bespoke.base.ActivityHelper;
import com.jalvetix.bespoke.base.Projection;
import com.jalvetix.bespoke.base.location.MyLocation;
import com.jalvetix.bespoke.widget.MiniLocationBar;

import java.io.IOException;

public class ChocoListActivity extends ListActivity implements View.OnClickListener,
        MiniLocationBar.MiniLocationBarListener {

    protected static final String LOG_TAG = ChocoListActivity.class.getSimpleName();
    /**
     * Dialog ids passed to showDialog and built in onCreateDialog; any id not matched there is
     * handed to the location bar, so these must not collide with the bar's own ids.
     */
    private static final int DIALOG_ENTER_A_MORE_SPECIFIC_LOCATION = 23526;
    protected static final int DIALOG_NETWORK_ERROR = 23535;

    /**
     * Columns requested from the store cache; readers locate a column through index() by name
     * rather than by a fixed position.
     */
    public static final Projection PROJECTION = new Projection("_id", "id", "name", "unitNum",
            "street", "city", "country", "province", "postalCode", "distance", "formatedDistance", "url");

    private StoreAdapter mAdapter;

    private TextView mSearchResultSummary;
    private View mEmptyProgress;
    private View mEmptyText;
    private View mViewMapButton;
    private MenuItem mRefreshMenuItem;
    /**
     * The most recent task started with refreshCache set; populate cancels it before starting any
     * new task, while tasks that only read the cache are never stored here.
     */
    private PopulateTask mLastRefreshPopulateTask;
    private ActionBarHelper mActionBarHelper;
    private MiniLocationBar mMiniLocationBar;
    private PrefsHelper mPrefs;
    /**
     * Kept so onDestroy can unregister the same receiver instance that onCreate registered.
     */
    private BroadcastReceiver mRefreshReceiver;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.store_list);
        
        // bindUI must run before initActionBar, which uses the ActionBarHelper that bindUI
        // creates.
        bindUI();
        
        initActionBar();
        
        // The adapter starts without a cursor, so the list stays empty until a PopulateTask hands
        // it one through changeCursor.
        mAdapter = new StoreAdapter(this, R.layout.store_item, null);
        setListAdapter(mAdapter);
        
        mPrefs = new PrefsHelper(this);
        // Read before any acquisition starts; PrefsHelper returns 200 when the setting was never
        // stored.
        int acceptableAccuracy = mPrefs.getAcceptableAccuracy();
        mMiniLocationBar.setAcceptableAccuracy(acceptableAccuracy);

        //refresh the list when a refresh broadcast arrives
        IntentFilter filter = new IntentFilter(AddStoreDetailActivity.BROADCAST_REFRESH_STORE_LIST);
        // Registered in onCreate and unregistered in onDestroy, so refresh broadcasts are handled
        // for the whole life of the activity, including while it is stopped.
        registerReceiver(mRefreshReceiver = new BroadcastReceiver() {
            
            @Override
            public void onReceive(Context context, Intent intent) {
                // Without a current location the broadcast is ignored; otherwise the cache is
                // refetched for that location.
                MyLocation currentLocation = mMiniLocationBar.getCurrentLocation();
                if (currentLocation != null) {
                    populate(currentLocation, true);
                }
            }
        }, filter);
    }

    /**
     * Looks up the views used later and passes this activity to the bar as its listener, so the
     * bar's events reach the callbacks at the end of this class.
     */
    private void bindUI() {
        mActionBarHelper = new ActionBarHelper(this, R.drawable.bg_actionbar);
        mMiniLocationBar = (MiniLocationBar) findViewById(R.id.mini_location_bar);
        mMiniLocationBar.setMiniBarOnClickListener(this);
        mSearchResultSummary = (TextView) findViewById(R.id.search_result_summary);
        mEmptyProgress = findViewById(R.id.empty_progress);
        mEmptyText = findViewById(R.id.empty_text);
    }

    /**
     * Runs after onCreate, so the bar and views are bound; a location passed in the launching
     * intent takes precedence over the bar's own.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        
        MyLocation currentLocation = ActivityHelper.getCurrentLocationFromActivity(this);
        if (currentLocation == null) {
            currentLocation = mMiniLocationBar.getCurrentLocation();
        }
        
        if (currentLocation != null) {
            mMiniLocationBar.setLocation(currentLocation);
            // A fresh start refetches data, while a recreation from saved state only reads what is
            // already cached.
            populate(currentLocation, savedInstanceState == null);
        }
        else {
            // With no location yet, the spinner stays up until a later load finishes or
            // onAcquireLocationInterrupted hides it.
            mMiniLocationBar.startAcquiringLocation();
            showHideProgress(true);

            // open the location bar after a short delay
            new Handler().postDelayed(new Runnable() {
                
                @Override
                public void run() {
                    mMiniLocationBar.animateOpen();
                }
            }, 1000);
        }
    }
    
    /**
     * The returned view is the map button; onClick identifies it by reference and showHideProgress
     * disables it during loads.
     */
    private void initActionBar() {
        mViewMapButton = mActionBarHelper.addAction(R.drawable.ic_actionbar_map, this);
    }

    /**
     * Stops location acquisition while the activity is not visible.
     */
    @Override
    protected void onStop() {
        super.onStop();
        
        mMiniLocationBar.stopAcquiringLocation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mRefreshReceiver);
    }
    
    /**
     * Attaches the bar's current location to the search request so it travels with the query;
     * returning true marks the request as handled.
     */
    @Override
    public boolean onSearchRequested() {
        Bundle appSearchData = new Bundle();
        appSearchData.putParcelable(ActivityHelper.EXTRA_CURRENT_LOCATION, mMiniLocationBar.getCurrentLocation());
        startSearch(null, false, appSearchData, false);
        return true;
    }

    /**
     * Builds the two dialogs this activity owns and, for any other id, falls back to the location
     * bar, so the bar's dialogs can also be shown through this activity's showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog d = null;
        
        switch (id) {
        case DIALOG_ENTER_A_MORE_SPECIFIC_LOCATION:
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.error)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(R.string.specific_location_hint)
                    .setPositiveButton(android.R.string.ok, null);
            d = builder.create();
            break;
        case DIALOG_NETWORK_ERROR:
            // builder reuses the variable declared in the first case, since all cases of a switch
            // share one scope.
            builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.error)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(R.string.server_connection_error)
                    .setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    dialog.dismiss();
                                    // Retries with the bar's current location; without one,
                                    // isLocationSupported asks for a more specific location.
                                    populate(mMiniLocationBar.getCurrentLocation(), true);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    break;
                                default:
                                    break;
                            }
                        }

                    })
                    .setNegativeButton(android.R.string.cancel, null);
            d = builder.create();
            break;
        }
        
        if (d == null) {
            d = mMiniLocationBar.onCreateDialog(id);
        }
        
        return d;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_list, menu);
        // Kept so showHideProgress can disable refresh while loading. It stays null until the menu
        // is first created, which may happen during a load.
        mRefreshMenuItem = menu.findItem(R.id.refresh);
        // The item mirrors the map button, which showHideProgress keeps disabled during a load, so
        // a menu first created mid-load starts with refresh disabled.
        mRefreshMenuItem.setEnabled(mViewMapButton.isEnabled());
        return true;
    }

    /**
     * Returns true for every item, unknown ids included, so no selection falls through to default
     * handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.set_location:
            mMiniLocationBar.animateOpen();
            break;
        case R.id.add_store:
            AddStoreActivity.launch(this, mMiniLocationBar.getCurrentLocation(),
                    ActivityHelper.getAndSaveKeywords(this));
            break;
        case R.id.refresh:
            refresh();
            break;
        case R.id.search:
            onSearchRequested();
            break;
        case R.id.about:
            startActivity(new Intent(this, AboutActivity.class));
            break;
        default:
            break;
        }
        return true;
    }

    /**
     * Refetches for the bar's current location; a null location leads to the specific-location
     * dialog instead.
     */
    private void refresh() {
        populate(mMiniLocationBar.getCurrentLocation(), true);
    }

    /**
     * One-shot load: optionally refetches remote data into the cache, queries the cache in the
     * background, then on the main thread either swaps the cursor into the list or shows the
     * network error dialog.
     */
    class PopulateTask extends AsyncTask<Void, Void, Cursor> {

        private MyLocation mLocation;
        private String mKeywords;
        private boolean mRefreshCache;
        private Activity mActivity;
        private boolean mHideProgressWhenDone;
        
        PopulateTask(Activity activity) {
            mActivity = activity;
        }
        
        @Override
        protected void onPreExecute() {
            showHideProgress(true);
        }

        @Override
        protected Cursor doInBackground(Void... params) {
            // A failed fetch returns null without querying the cache, so onPostExecute shows the
            // network error dialog rather than older cached rows.
            if (mRefreshCache) {
                try {
                    ChocoProvider.fetchDataAndRefreshCache(mActivity, mLocation,
                            mKeywords);
                } catch (IOException e) {
                    Log.e(LOG_TAG, "cannot fetch data for " + mLocation.toString(), e);
                    return null;
                }
            }
            
            // Without a refresh, or after a successful one, the result is whatever the cache holds
            // for this location and these keywords.
            return ChocoProvider.findStoresInCache(ChocoListActivity.this, mLocation,
                    mKeywords, PROJECTION);
        }

        @Override
        protected void onPostExecute(Cursor result) {
            Log.d(LOG_TAG, mLocation.getCityStringShort() + " onPostExecute");
            if (result != null) {
                // Example: 3 rows for the keywords "dark" fill the summary string with 3 and
                // "dark"; with no keywords the summary is hidden.
                if (mKeywords != null) {
                    mSearchResultSummary.setText(
                            getString(R.string.search_result_summary, result.getCount(), mKeywords));
                    mSearchResultSummary.setVisibility(View.VISIBLE);
                }
                else {
                    mSearchResultSummary.setVisibility(View.GONE);
                }
                
                mAdapter.changeCursor(result);
            }
            else {
                showDialog(DIALOG_NETWORK_ERROR);
            }
            
            // Tasks started with hideProgressWhenDone false leave the spinner up, so a quick cache
            // read cannot hide it while a refetch started alongside is still running.
            if (mHideProgressWhenDone) {
                showHideProgress(false);
            }
        }
        
        /**
         * A cancelled task runs this instead of onPostExecute, so neither the list nor the
         * progress state is touched.
         */
        @Override
        protected void onCancelled() {
            Log.d(LOG_TAG, mLocation.getCityStringShort() + " onCanceled");
        }

        /**
         * Stores the arguments in fields before super.execute(), so doInBackground and
         * onPostExecute see them; as with any AsyncTask, one instance can execute only once.
         */
        public void execute(MyLocation loc, String keywords, boolean refreshCache,
                boolean hideProgressWhenDone) {
            mRefreshCache = refreshCache;
            mHideProgressWhenDone = hideProgressWhenDone;
            mLocation = loc;
            mKeywords = keywords;
            super.execute();
        }
    }
    
    /**
     * Variant that always hides progress when the task finishes.
     */
    private boolean populate(MyLocation loc, boolean refreshCache) {
        return populate(loc, refreshCache, true);
    }
    
    /**
     * Returns false after showing the specific-location dialog when the location is unusable;
     * otherwise starts a task and returns true.
     */
    private boolean populate(MyLocation loc, boolean refreshCache, boolean hideProgressWhenDone) {
        if (!isLocationSupported(loc)) {
            showDialog(DIALOG_ENTER_A_MORE_SPECIFIC_LOCATION);
            return false;
        }
        else {
            if (mLastRefreshPopulateTask != null) {
                //cancel last refresh task
                mLastRefreshPopulateTask.cancel(true);
            }
            
            PopulateTask task = new PopulateTask(this);
            if (refreshCache) {
                mLastRefreshPopulateTask = task;
            }
            // Keywords are taken from ActivityHelper.getAndSaveKeywords at the moment the task
            // starts.
            task.execute(loc, ActivityHelper.getAndSaveKeywords(this), refreshCache, hideProgressWhenDone);
            return true;
        }
    }
    
    /**
     * A location is usable if it came from the location sensor or has a short city name. A null
     * location is not.
     */
    private boolean isLocationSupported(MyLocation loc) {
        return loc != null && (loc.isByLocationSensor() || loc.getCityStringShort() != null);
    }

    /**
     * Switches the empty view between spinner and text, and disables the map button and the
     * refresh item while loading; the refresh item is skipped until the menu exists.
     */
    private void showHideProgress(boolean show) {
        if (show) {
            mActionBarHelper.showProgress();
            mEmptyProgress.setVisibility(View.VISIBLE);
            mEmptyText.setVisibility(View.GONE);
        }
        else {
            mActionBarHelper.hideProgress();
            mEmptyProgress.setVisibility(View.GONE);
            mEmptyText.setVisibility(View.VISIBLE);
        }
        
        mViewMapButton.setEnabled(!show);
        if (mRefreshMenuItem != null) {
            mRefreshMenuItem.setEnabled(!show);
        }
    }

    /**
     * The adapter item is cast to a Cursor positioned on the clicked row; the store's "id" column,
     * not the "_id" row id, is passed to the detail screen.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Cursor c = (Cursor) l.getAdapter().getItem(position);
        String storeId = c.getString(PROJECTION.index("id"));
        
        StoreDetailActivity.launch(this, storeId);
    }

    /**
     * Opens the map with the same location and keywords as the list; the map's list button
     * finishes that screen to come back here.
     */
    @Override
    public void onClick(View v) {
        if (v == mViewMapButton) {
            RenneTecActivity.launch(this, mMiniLocationBar.getCurrentLocation(),
                    ActivityHelper.getAndSaveKeywords(this));
            ActivityHelper.overridePendingTransition(this, R.anim.transition_fade_in,
                    R.anim.transition_fade_out);
        }
    }
    
    /**
     * Only keywords travel in the intent; onPostCreate later looks for a location there or in the
     * bar.
     */
    public static void launch(Context context, String keywords) {
        Intent intent = new Intent(context, ChocoListActivity.class);
        intent.putExtra(ActivityHelper.EXTRA_KEYWORDS, keywords);
        context.startActivity(intent);
    }

    /**
     * Hides the spinner that onPostCreate showed when the bar stops acquiring without delivering a
     * location.
     */
    @Override
    public void onAcquireLocationInterrupted() {
        showHideProgress(false);
    }

    /**
     * First shows cached stores for the new location without hiding progress, then starts a
     * refetch; the bar closes only when that second populate accepts the location.
     */
    @Override
    public void onLocationConfirmed(MyLocation location) {
        populate(location, false, false);
        if (populate(location, true)) {
            mMiniLocationBar.animateClose();
        }
    }

    /**
     * Shows cached results for the first fix without refetching and without hiding progress.
     */
    @Override
    public void onFirstLocationObtained(MyLocation location) {
        populate(location, false, false);
    }
}
