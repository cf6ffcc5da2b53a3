/*
 * Draws a single map marker at the current position held in a MyLocation, using the animated
 * position icon anchored at its centre. The item is built from the location's coordinates
 * converted to microdegrees.
 */
package com.jalvetix.bespoke.map;

import com.rennetec.chocofinder.R;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.jalvetix.bespoke.base.location.MyLocation;

public class MyLocationOverlay extends ItemizedOverlay<OverlayItem> {
    private MapView mMapView;
    private MyLocation mLocation;

    public MyLocationOverlay(MapView mapView, MyLocation location) {
        super(boundCenter(mapView.getResources().getDrawable(R.drawable.bbase_ic_maps_indicator_current_position_anim)));
        mMapView = mapView;
        mLocation = location;
        // Must run after mLocation is set, since populate calls size and createItem, which read
        // it.
        populate();
    }

    @Override
    protected OverlayItem createItem(int i) {
        GeoPoint point = new GeoPoint(mLocation.getLatitudeE6(), mLocation.getLongitudeE6());
        return new OverlayItem(point, "My Location", "");
    }

    @Override
    public int size() {
        // The only item is index 0, so createItem ignores its argument.
        return 1;
    }
}
