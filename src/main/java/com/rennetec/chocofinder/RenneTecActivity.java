/*
 * Map screen that plots the stores cached for the location and keywords in the launching intent.
 * onCreate restores any saved camera, builds a marker for the user's location when one is given,
 * and runs populate. The background query there feeds a StoreOverlay of at most 80 pins, and the
 * map then fits them or centres on the user when none are found. onPause and onResume carry the
 * map centre and zoom across pauses, and the list button finishes the screen.
 */
package com.rennetec.chocofinder;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.rennetec.chocofinder.model.ChocoProvider;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.jalvetix.bespoke.base.ActionBarHelper;
import com.jalvetix.bespoke.base.ActivityHelper;
import com.jalvetix.bespoke.base.Projection;
import com.jalvetix.bespoke.base.location.MyLocation;
import com.jalvetix.bespoke.map.MyLocationOverlay;
import com.jalvetix.bespoke.map.SimpleItemizedOverlayWithPopup;

import java.util.List;

public class RenneTecActivity extends MapActivity implements View.OnClickListener {
    
    /**
     * Bundle keys for the map centre in integer microdegrees and the zoom level, read back in
     * onCreate.
     */
    private static final String KEY_MAP_CENTER_LAT = "KEY_MAP_CENTER_LAT";
    private static final String KEY_MAP_CENTER_LON = "KEY_MAP_CENTER_LON";
    private static final String KEY_MAP_ZOOM_LEVEL = "KEY_MAP_ZOOM_LEVEL";
    private MapView mMapView;
    private View mViewListButton;
    private TextView mSearchResultSummary;
    private ActionBarHelper mActionBarHelper;
    private MyLocationOverlay mMylocOverlay;
    /**
     * Camera captured in onPause or restored in onCreate and reapplied in onResume; mIsResume
     * records that a pause happened in between.
     */
    private GeoPoint mMapCenter;
    private int mZoomLevel;
    private boolean mIsResume;
    
    /**
     * Columns for the map query; StoreOverlay.createItem reads latitude and longitude as floats
     * and keeps the store "id" for the detail screen.
     */
    public static final Projection PROJECTION = new Projection("_id", "name", "latitude", "longitude", "id");

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        
        mIsResume = false;
        
        setContentView(R.layout.choco_map);

        mMapView = (MapView) findViewById(R.id.map);
        mMapView.setBuiltInZoomControls(true);
        mSearchResultSummary = (TextView) findViewById(R.id.search_result_summary);
      
        // GeoPoint takes integer microdegrees, so the saved ints are passed unchanged.
        if (savedState != null) {
            int lat = savedState.getInt(KEY_MAP_CENTER_LAT);
            int lon = savedState.getInt(KEY_MAP_CENTER_LON);
            mMapCenter = new GeoPoint(lat, lon);
            mZoomLevel = savedState.getInt(KEY_MAP_ZOOM_LEVEL);
        }
        
        // The user marker exists only when a location was provided; populate adds it after the
        // store pins, so it draws above them.
        MyLocation loc = ActivityHelper.getCurrentLocationFromActivity(this);
        if (loc != null) {
            mMylocOverlay = new MyLocationOverlay(mMapView, loc);
        }

        mActionBarHelper = new ActionBarHelper(this, R.drawable.bg_actionbar);
        
        initActionBar(mActionBarHelper);
        
        // Each creation, including one from saved state, queries the cache again; this screen only
        // reads the cache and never refetches.
        populate();
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        // mMapCenter is null on a fresh start, leaving the camera to populate.
        if (mMapCenter != null) {
            MapController controller = mMapView.getController();
            controller.setZoom(mZoomLevel);
            controller.setCenter(mMapCenter);
            if (mIsResume) {
                //zoom out and back in after returning from pause
                controller.zoomOut();
                controller.zoomIn();
                mIsResume = false;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        
        // Captures the camera so onResume can restore it and sets mIsResume so the zoom-out,
        // zoom-in step runs on return.
        mMapCenter = mMapView.getMapCenter();
        mZoomLevel = mMapView.getZoomLevel();
        mIsResume = true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Reuses the list screen's menu but disables setting a location and refreshing, which
        // onOptionsItemSelected here does not handle.
        getMenuInflater().inflate(R.menu.main_list, menu);
        
        MenuItem[] toDisable = new MenuItem[]{
                menu.findItem(R.id.set_location),
                menu.findItem(R.id.refresh),
        };
        
        for(MenuItem m : toDisable) {
            m.setEnabled(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.add_store:
            // The new store's location comes from the launching intent, as this screen has no
            // location bar.
            AddStoreActivity.launch(this, ActivityHelper.getCurrentLocationFromActivity(this),
                    ActivityHelper.getAndSaveKeywords(this));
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
    
    private void initActionBar(ActionBarHelper actionBarHelper) {
        mViewListButton = actionBarHelper.addAction(R.drawable.ic_actionbar_list, this);
    }
    
    @Override
    public boolean onSearchRequested() {
        Bundle appSearchData = new Bundle();
        appSearchData.putParcelable(ActivityHelper.EXTRA_CURRENT_LOCATION, getCurrentLocation());
        startSearch(null, false, appSearchData, false);
        return true;
    }

    private MyLocation getCurrentLocation() {
        return ActivityHelper.getCurrentLocationFromActivity(this);
    }

    /**
     * Keywords straight from the intent extra, used by the background query; the summary text
     * instead uses ActivityHelper.getAndSaveKeywords.
     */
    private String getKeywords() {
        return getIntent().getStringExtra(ActivityHelper.EXTRA_KEYWORDS);
    }

    /**
     * Shows progress, queries the cache in the background, then replaces every overlay with fresh
     * store pins plus the user marker. Progress is hidden even when the cursor is null, and the
     * map is then left unchanged.
     */
    private void populate() {
        mActionBarHelper.showProgress();
        new AsyncTask<Void, Void, Cursor>() {

            @Override
            protected Cursor doInBackground(Void... params) {
                return ChocoProvider.findStoresInCache(
                        RenneTecActivity.this, 
                        getCurrentLocation(), getKeywords(), PROJECTION);
            }

            @Override
            protected void onPostExecute(Cursor cursor) {
                if (cursor != null) {
                    ItemizedOverlay<OverlayItem> storeOverlay = new StoreOverlay(
                            RenneTecActivity.this, cursor);
                    List<Overlay> overlays = mMapView.getOverlays();
                    overlays.clear();
                    overlays.add(storeOverlay);
                    if (mMylocOverlay != null) {
                        overlays.add(mMylocOverlay);
                    }

                    //adjust zoom center
                    MapController controller = mMapView.getController();
                    if (cursor.getCount() > 0) {
                        // Fits the zoom to the pins' spans in microdegrees, for example pins 0.02
                        // degrees apart in latitude give a span of 20000, then centres on the
                        // overlay's centre.
                        controller.zoomToSpan(storeOverlay.getLatSpanE6(), storeOverlay.getLonSpanE6());
                        controller.setCenter(storeOverlay.getCenter());
                    }
                    else {
                        //no store found
                        MyLocation currentLocation = getCurrentLocation();
                        // With no stores the map pans to the user's location, or stays where it is
                        // when none is known.
                        if (currentLocation != null) {
                            controller.animateTo(
                                    new GeoPoint(currentLocation.getLatitudeE6(), currentLocation.getLongitudeE6()));
                        }
                    }
                    
                    String keywords = ActivityHelper.getAndSaveKeywords(RenneTecActivity.this);
                    if (keywords != null) {
                        mSearchResultSummary.setText(
                                getString(R.string.search_result_summary, cursor.getCount(), keywords));
                        mSearchResultSummary.setVisibility(View.VISIBLE);
                    }
                    else {
                        mSearchResultSummary.setVisibility(View.GONE);
                    }
                }
                mActionBarHelper.hideProgress();
            }

        }.execute();
    }

    /**
     * Required by MapActivity; this screen never draws a route.
     */
    @Override
    protected boolean isRouteDisplayed() {
        return false;
    }
    
    public static void launch(Context context, MyLocation location, String keywords) {
        Intent intent = new Intent(context, RenneTecActivity.class);
        // ActivityHelper writes both values into the intent for this activity to read back.
        ActivityHelper.setLocationAndKeywords(intent, location, keywords);
        context.startActivity(intent);
    }

    /**
     * Pin overlay built from the query cursor; populate() in the constructor makes the base class
     * call size and createItem for each pin, so mCursor must be assigned before it.
     */
    class StoreOverlay extends SimpleItemizedOverlayWithPopup {

        private static final int MAX_STORE_COUNT = 80;
        private Cursor mCursor;

        public StoreOverlay(Context context, Cursor cursor) {
            // boundCenterBottom anchors the pin image so its bottom centre sits on the store's
            // position.
            super(mMapView, boundCenterBottom(context.getResources().
                    getDrawable(R.drawable.ic_map_pin)));
            mCursor = cursor;
            populate();
        }
        
        protected OverlayItem createItem(int i) {
            mCursor.moveToPosition(i);
            // Degrees are scaled to the integer microdegrees GeoPoint expects; 45.5 becomes
            // 45500000.
            int lat = (int)( mCursor.getFloat(PROJECTION.index("latitude")) * 1E6);
            int lng = (int)(mCursor.getFloat(PROJECTION.index("longitude")) * 1E6);
            GeoPoint point = new GeoPoint(lat, lng);
            String title = mCursor.getString(PROJECTION.index("name"));
            String storeId = mCursor.getString(PROJECTION.index("id"));
            // Empty snippet; the store id rides along in StoreOverlayItem so the bubble click can
            // open the store.
            return new StoreOverlayItem(point, title, "", storeId);
        }

        public int size() {
            // Caps the pins at 80: with 120 rows only positions 0 to 79 become items.
            return Math.min(mCursor.getCount(), MAX_STORE_COUNT);
        }

        @Override
        protected void populateInfoBubbleTextView(TextView textView, View infoBubble, final OverlayItem item) {
            String title = item.getTitle();
            textView.setText(title);
            
            infoBubble.setOnClickListener(new View.OnClickListener()
            {
                
                @Override
                public void onClick(View v)
                {
                    StoreDetailActivity.launch(RenneTecActivity.this
                            , ((StoreOverlayItem) item).id);
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        // The list button closes this screen, returning to whatever opened it, such as the store
        // list.
        if (v == mViewListButton) {
            finish();
        }
    }
    
    @Override
    public void finish() {
        // Applies the fade transition to every way of closing this screen, not only the list
        // button.
        super.finish();
        
        ActivityHelper.overridePendingTransition(this, R.anim.transition_fade_in,
                R.anim.transition_fade_out);
    }
    
    /**
     * Overlay item that also carries the store id, read when its info bubble is clicked.
     */
    class StoreOverlayItem extends OverlayItem {

        String id;
        
        public StoreOverlayItem(GeoPoint point, String title, String snippet, String storeId) {
            super(point, title, snippet);
            id = storeId;
        }
        
    }
}
