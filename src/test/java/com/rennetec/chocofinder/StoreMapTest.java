/*
 * Opens the map from the store list's first action button and checks the map's overlays, pin
 * bubbles, search summary, menu and kept view. listOnPortlandFix gives a list with stores around a
 * Portland fix and an enabled map button. mapIntent clicks that button and returns the started
 * intent, which TestDevice.start or an ActivityController then launches. Pins are checked by
 * projecting each item's point to pixels, tapping just above it and reading the latest popup
 * window. Each test first waits for the map's overlay list to be non-empty, since the overlays may
 * arrive after setup.
 */
package com.rennetec.chocofinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.jalvetix.bespoke.base.location.MyLocation;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class StoreMapTest {

    @Before
    public void setUp() throws Exception {
        TestDevice.prepare();
    }

    @Test
    public void pinsPerListedStoreBubbleOpensDetailListButtonFinishes() throws Exception {
        ChocoListActivity list = listOnPortlandFix();
        // Maps each listed store id to its name, read through PROJECTION's column indexes. Ids are
        // removed as pins are matched, so an empty map at the end means every listed store had
        // exactly one pin.
        Map<String, String> listed = new HashMap<String, String>();
        ListAdapter adapter = list.getListAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Cursor c = (Cursor) adapter.getItem(i);
            listed.put(c.getString(ChocoListActivity.PROJECTION.index("id")),
                    c.getString(ChocoListActivity.PROJECTION.index("name")));
        }

        RenneTecActivity map = (RenneTecActivity) TestDevice.start(mapIntent(list));
        MapView mapView = (MapView) map.findViewById(R.id.map);
        TestDevice.idleUntil(() -> !mapView.getOverlays().isEmpty());

        // the stores' pins, then the own-location marker on top
        assertEquals(2, mapView.getOverlays().size());
        @SuppressWarnings("unchecked")
        ItemizedOverlay<OverlayItem> pins = (ItemizedOverlay<OverlayItem>) mapView.getOverlays().get(0);
        // One pin per listed store.
        assertEquals(listed.size(), pins.size());
        for (int i = 0; i < pins.size(); i++) {
            OverlayItem item = pins.getItem(i);
            // Passing null to toPixels makes it return a new Point with the pin's screen position.
            Point at = mapView.getProjection().toPixels(item.getPoint(), null);
            // zoomed and centred so that every pin is in view
            assertTrue(at.x >= 0 && at.x <= mapView.getWidth() && at.y >= 0 && at.y <= mapView.getHeight());
            // Taps 2 pixels above the pin's point, then runs the main looper so that the bubble is
            // shown.
            tap(mapView, at.x, at.y - 2);
            shadowOf(Looper.getMainLooper()).idle();
            PopupWindow bubble = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            assertTrue(bubble.isShowing());
            View content = bubble.getContentView();
            assertEquals(item.getTitle(), ((TextView) content.findViewById(R.id.title)).getText().toString());
            // Clicking the bubble starts StoreDetailActivity. Removing its EXTRA_STORE_ID from
            // listed must yield the pin's title, which also rules out a pin repeated for one id.
            content.performClick();
            Intent detail = shadowOf(map).getNextStartedActivity();
            assertEquals(StoreDetailActivity.class.getName(), detail.getComponent().getClassName());
            assertEquals(item.getTitle(), listed.remove(detail.getStringExtra("EXTRA_STORE_ID")));
        }
        assertTrue(listed.isEmpty());

        // On the map the first action button goes back to the list: it finishes the map with a
        // fade-in transition.
        mapButton(map).performClick();
        assertTrue(map.isFinishing());
        assertEquals(R.anim.transition_fade_in, shadowOf(map).getPendingTransitionEnterAnimationResourceId());
    }

    @Test
    public void searchWithoutMatchesCentresOnLocationShowsSummaryAndKeepsViewAcrossPause() throws Exception {
        ChocoListActivity list = listOnPortlandFix();
        Intent toMap = mapIntent(list);
        // The location the list sent to the map is reused as the search's app data, as the search
        // dialog hands it back.
        MyLocation here = toMap.getParcelableExtra("EXTRA_CURRENT_LOCATION");
        Bundle appData = new Bundle();
        appData.putParcelable("EXTRA_CURRENT_LOCATION", here);
        Intent search = new Intent(Intent.ACTION_SEARCH).setClass(list, ChocoListActivity.class)
                .putExtra(SearchManager.QUERY, "no-such-cocoa").putExtra(SearchManager.APP_DATA, appData);
        ChocoListActivity found = (ChocoListActivity) TestDevice.start(search);
        // The wait ends when the results list's map button is enabled.
        TestDevice.idleUntil(() -> mapButton(found).isEnabled());

        // Built through a controller so that pause and resume can be driven later.
        ActivityController<RenneTecActivity> controller = Robolectric.buildActivity(
                RenneTecActivity.class, mapIntent(found)).setup();
        RenneTecActivity map = controller.get();
        MapView mapView = (MapView) map.findViewById(R.id.map);
        TestDevice.idleUntil(() -> !mapView.getOverlays().isEmpty());
        // The pins overlay is empty but the own-location marker is still added, and the map
        // centres on the search location.
        assertEquals(0, ((ItemizedOverlay<?>) mapView.getOverlays().get(0)).size());
        assertEquals(2, mapView.getOverlays().size());
        assertEquals(here.getLatitudeE6(), mapView.getMapCenter().getLatitudeE6());
        assertEquals(here.getLongitudeE6(), mapView.getMapCenter().getLongitudeE6());
        TextView summary = (TextView) map.findViewById(R.id.search_result_summary);
        assertEquals(View.VISIBLE, summary.getVisibility());
        assertEquals(map.getString(R.string.search_result_summary, 0, "no-such-cocoa"),
                summary.getText().toString());

        Menu menu = new RoboMenu(map);
        map.onCreateOptionsMenu(menu);
        // Of the three items checked, only about is enabled; set_location and refresh are off.
        assertTrue(menu.findItem(R.id.about).isEnabled());
        assertFalse(menu.findItem(R.id.set_location).isEnabled());
        assertFalse(menu.findItem(R.id.refresh).isEnabled());
        // Adding a store from the empty search passes on the keywords and the search location.
        shadowOf(map).clickMenuItem(R.id.add_store);
        Intent add = shadowOf(map).getNextStartedActivity();
        assertEquals(AddStoreActivity.class.getName(), add.getComponent().getClassName());
        assertEquals("no-such-cocoa", add.getStringExtra("EXTRA_KEYWORDS"));
        assertEquals(here.getLatitudeE6(), ((MyLocation) add.getParcelableExtra("EXTRA_CURRENT_LOCATION")).getLatitudeE6());

        // Zoom and centre are changed by hand, and pause then resume must keep them as they were.
        mapView.getController().setZoom(15);
        mapView.getController().scrollBy(40, -30);
        GeoPoint centre = mapView.getMapCenter();
        controller.pause().resume();
        assertEquals(15, mapView.getZoomLevel());
        assertEquals(centre.getLatitudeE6(), mapView.getMapCenter().getLatitudeE6());
        assertEquals(centre.getLongitudeE6(), mapView.getMapCenter().getLongitudeE6());
    }

    @Test
    public void withNoLocationKnownTheMapOpensWithoutPins() throws Exception {
        // Location is off and no fix is delivered. The list is started directly, and the test
        // waits for its map button to enable anyway.
        TestDevice.turnLocationOff();
        ChocoListActivity list = (ChocoListActivity) TestDevice.start(
                new Intent(RuntimeEnvironment.getApplication(), ChocoListActivity.class));
        TestDevice.idleUntil(() -> mapButton(list).isEnabled());

        MapView mapView = (MapView) TestDevice.start(mapIntent(list)).findViewById(R.id.map);
        TestDevice.idleUntil(() -> !mapView.getOverlays().isEmpty());
        // With no location known there is an empty pins overlay and no own-location marker, so
        // there is one overlay in all.
        assertEquals(0, ((ItemizedOverlay<?>) mapView.getOverlays().get(0)).size());
        assertEquals(1, mapView.getOverlays().size());
    }

    /**
     * Starts the list directly rather than through the splash. It delivers a Portland fix with
     * accuracy 10 and waits for rows and an enabled map button.
     */
    private static ChocoListActivity listOnPortlandFix() throws Exception {
        ChocoListActivity list = (ChocoListActivity) TestDevice.start(
                new Intent(RuntimeEnvironment.getApplication(), ChocoListActivity.class));
        TestDevice.deliverFix(45.5152, -122.6784, 10);
        TestDevice.idleUntil(() -> list.getListAdapter().getCount() > 0 && mapButton(list).isEnabled());
        return list;
    }

    /** The intent the list's map button starts. */
    private static Intent mapIntent(Activity list) {
        // Under Robolectric the click records the started intent instead of launching it, and
        // getNextStartedActivity takes it off that record.
        mapButton(list).performClick();
        return shadowOf(list).getNextStartedActivity();
    }

    /** The first action bar button: map on the list, list on the map. */
    private static View mapButton(Activity activity) {
        return ((ViewGroup) activity.findViewById(R.id.action_container)).getChildAt(0);
    }

    /**
     * Sends a down event and then an up event 50 ms later at the same point, both sharing one down
     * time, so the map reads them as one tap.
     */
    private static void tap(MapView mapView, int x, int y) {
        long now = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
