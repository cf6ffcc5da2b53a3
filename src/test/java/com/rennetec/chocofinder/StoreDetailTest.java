/*
 * Opens the store detail screen under Robolectric against a cache filled the way the list fills
 * it. It checks the fields, the map, the photos, the call-or-map choice, rating round trips with
 * the server, the removed-store dialog, rotating ads and the crawling photo gallery. Each screen
 * is built from the intent StoreDetailActivity.launch makes and is recorded for tearDown. Waits
 * use the paused main looper: idleFor moves its clock and idleUntil polls. The ad tests also sleep
 * in real time, because the rotation runs on its own thread.
 */
package com.rennetec.chocofinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.maps.MapView;
import com.jalvetix.bespoke.base.location.MyLocation;
import com.jalvetix.bespoke.widget.CrawlGallery;
import com.rennetec.chocofinder.model.ChocoProvider;
import com.rennetec.chocofinder.model.PhotoTable;
import com.rennetec.chocofinder.model.StoreTable;
import com.rennetec.chocofinder.server.WebApi;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StoreDetailTest {

    private final List<ActivityController<StoreDetailActivity>> mOpened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestDevice.prepare();
    }

    /** Stops the screens, which ends their ad threads, so none outlives its test. */
    @After
    public void tearDown() {
        for (ActivityController<StoreDetailActivity> c : mOpened) {
            c.stop();
        }
    }

    /** Fills the cache as the list does after a fix at that place. */
    private static void cacheStoresNear(String city, double lat, double lng) throws Exception {
        Address a = new Address(Locale.US);
        a.setLocality(city);
        a.setLatitude(lat);
        a.setLongitude(lng);
        ChocoProvider.fetchDataAndRefreshCache(RuntimeEnvironment.getApplication(), new MyLocation(a), null);
    }

    /** Caches photos for a store, as an upload does. */
    private static void addPhotos(String storeId, int count) {
        // Rows add up across calls for the same store, so 4 and then 2 more give six photos.
        for (int i = 0; i < count; i++) {
            ContentValues photo = new ContentValues();
            photo.put("storeId", storeId);
            photo.put("url", "http://127.0.0.1:1/none.png");
            RuntimeEnvironment.getApplication().getContentResolver().insert(PhotoTable.CONTENT_URI, photo);
        }
    }

    /** Starts the screen with the intent StoreDetailActivity.launch builds. */
    private ActivityController<StoreDetailActivity> build(String storeId) {
        // A throwaway activity calls launch, and its shadow hands back the intent instead of
        // starting it.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        StoreDetailActivity.launch(from, storeId);
        Intent intent = shadowOf(from).getNextStartedActivity();
        // setup drives the new screen through create, start and resume before returning.
        ActivityController<StoreDetailActivity> c = Robolectric.buildActivity(StoreDetailActivity.class, intent).setup();
        mOpened.add(c);
        return c;
    }

    private StoreDetailActivity open(String storeId) {
        return build(storeId).get();
    }

    /** A text view's text, null when hidden. */
    private static String text(Activity a, int id) {
        TextView tv = a.findViewById(id);
        return tv.getVisibility() == View.VISIBLE ? tv.getText().toString() : null;
    }

    private static float stars(Activity a, int id) {
        return ((RatingBar) a.findViewById(id)).getRating();
    }

    private static void idleFor(int ms) {
        // Advances the main looper's clock by ms and runs whatever falls due; 0 runs only what is
        // already queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static int leftOf(CrawlGallery g, int position) {
        // Gallery children cover only the visible positions, so the child index is the position
        // minus the first visible one. For example, position 2 with first visible 1 is child 1.
        return g.getChildAt(position - g.getFirstVisiblePosition()).getLeft();
    }

    @Test
    public void showsCachedStoreWithPinAndPhotos() throws Exception {
        cacheStoresNear("Toronto", 43.6535, -79.3841);
        StoreDetailActivity a = open("101");
        assertEquals("Maple Cocoa House", text(a, R.id.name));
        assertEquals("120 King St W\nToronto, ON, M5H 1J9", text(a, R.id.address));
        assertEquals("416-555-0101", text(a, R.id.phone_number));
        assertEquals("http://maple-cocoa.example.com", text(a, R.id.website));
        // The cached count and average come from the server fetch; this device has not rated, so
        // its own stars are 0.
        assertEquals("2 ratings", text(a, R.id.rating_count));
        assertEquals(4.5f, stars(a, R.id.rating), 0.01f);
        assertEquals(0f, stars(a, R.id.my_rating), 0f);
        assertEquals("Hand-rolled truffles and single-origin bars.", text(a, R.id.store_notes));
        MapView map = a.findViewById(R.id.map);
        // The map centre is compared in micro-degrees, with a tolerance of 1.
        assertEquals(43648700, map.getMapCenter().getLatitudeE6(), 1);
        assertEquals(-79381700, map.getMapCenter().getLongitudeE6(), 1);
        assertEquals(16, map.getZoomLevel());
        // One overlay: the store's pin.
        assertEquals(1, map.getOverlays().size());
        CrawlGallery gallery = a.findViewById(R.id.photo_gallery);
        assertEquals(2, gallery.getCount());
        assertEquals(View.GONE, a.findViewById(android.R.id.empty).getVisibility());
        // Photos load in the background, so both thumbnails are waited for rather than checked at
        // once.
        TestDevice.idleUntil(() -> ((ImageView) gallery.getChildAt(0)).getDrawable() != null
                && ((ImageView) gallery.getChildAt(1)).getDrawable() != null);

        StoreDetailActivity b = open("103");
        // Store 103 has no phone, so that field is hidden, while a missing website still shows the
        // (None) text.
        assertNull(text(b, R.id.phone_number));
        assertEquals("(None)", text(b, R.id.website));

        StoreDetailActivity c = open("102");
        assertNull(text(c, R.id.store_notes));
        // Store 102 has neither notes nor photos, so the notes are hidden and the empty view
        // replaces the gallery.
        assertEquals(View.VISIBLE, c.findViewById(android.R.id.empty).getVisibility());
        assertEquals(View.GONE, c.findViewById(R.id.photo_gallery).getVisibility());
    }

    @Test
    public void nameTapOffersMapOrCallAndWebsiteTapOpensIt() throws Exception {
        cacheStoresNear("Toronto", 43.6535, -79.3841);
        StoreDetailActivity a = open("101");
        a.findViewById(R.id.name_address_clickable).performClick();
        ShadowAlertDialog choice = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // Item 1 of the choice dialog is the call entry; choosing it starts a dial intent, which
        // only fills in the dialer.
        assertEquals("Call 416-555-0101", choice.getItems()[1].toString());
        choice.clickOnItem(1);
        Intent dial = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:416-555-0101", dial.getDataString());
        a.findViewById(R.id.website_clickable).performClick();
        assertEquals("http://maple-cocoa.example.com", shadowOf(a).getNextStartedActivity().getDataString());

        // no phone: the map at once; no website: nothing
        StoreDetailActivity b = open("103");
        b.findViewById(R.id.name_address_clickable).performClick();
        // With no phone there is no choice, and the map opens at once with the six-decimal geo:
        // uri.
        assertTrue(shadowOf(b).getNextStartedActivity().getDataString().startsWith("geo:43.654500,-79.402200"));
        b.findViewById(R.id.website_clickable).performClick();
        assertNull(shadowOf(b).getNextStartedActivity());
    }

    @Test
    public void ratingShowsServersAverageAndCountAfterAnotherDeviceRated() throws Exception {
        cacheStoresNear("Portland", 43.6591, -70.2568);
        // Another device's rating of 2 is on the server first. After this device rates 4, the
        // server returns an average of (2 + 4) / 2 = 3 over 2 ratings.
        WebApi.setStoreRating("109", "detail-other-device", 2);
        TestDevice.setDeviceId("detail-device");
        StoreDetailActivity a = open("109");
        AlertDialog dialog = rate(a, 4);
        TestDevice.idleUntil(() -> "2 ratings".equals(text(a, R.id.rating_count)));
        assertEquals(3f, stars(a, R.id.rating), 0.01f);
        assertEquals(4f, stars(a, R.id.my_rating), 0f);
        // A successful post closes the dialog.
        assertFalse(dialog.isShowing());
        // kept in the cache
        assertEquals("2 ratings", text(open("109"), R.id.rating_count));
    }

    @Test
    public void ratingFailureKeepsDialogAndSaysSo() throws Exception {
        ContentValues store = new ContentValues();
        // The store goes straight into the local cache with an id the server does not know, so
        // posting its rating fails.
        store.put("id", "999");
        store.put("name", "Unknown to the server");
        RuntimeEnvironment.getApplication().getContentResolver().insert(StoreTable.CONTENT_URI, store);
        StoreDetailActivity a = open("999");
        AlertDialog dialog = rate(a, 3);
        TestDevice.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Cannot post rating, please try again.", ShadowToast.getTextOfLatestToast());
        // On failure the dialog stays open for another try, and the screen's own stars stay at 0.
        assertTrue(dialog.isShowing());
        assertEquals(0f, stars(a, R.id.my_rating), 0f);
    }

    /** Opens the rating dialog, picks the stars and taps OK; returns the dialog. */
    private static AlertDialog rate(StoreDetailActivity a, float stars) {
        a.findViewById(R.id.my_rating_clickable).performClick();
        // Lets queued main-thread work run, so the dialog is showing before it is looked up.
        idleFor(0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((RatingBar) dialog.findViewById(R.id.rating)).setRating(stars);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    @Test
    public void storeNoLongerCachedSaysRemovedAndOkCloses() throws Exception {
        // Store 998 was never cached, so opening it shows the removed dialog at once.
        StoreDetailActivity a = open("998");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("This store has been removed.", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Finishing follows the OK tap only once the queued work runs.
        idleFor(0);
        assertTrue(a.isFinishing());
    }

    @Test
    public void adsShowInTurnInLandscapeAndTapOpensLink() throws Exception {
        // The landscape qualifier makes the screen pick the _L images, and the ad view's tag holds
        // the path of the image it shows.
        RuntimeEnvironment.setQualifiers("+land");
        cacheStoresNear("Toronto", 43.6535, -79.3841);
        ActivityController<StoreDetailActivity> c = build("101");
        ImageView ad = c.get().findViewById(R.id.ads_image);
        TestDevice.idleUntil(() -> ad.getDrawable() != null);
        assertTrue(String.valueOf(ad.getTag()).endsWith("/ads/ad1_L.png"));
        // the one wait for the rotating thread's 10 s
        long end = System.currentTimeMillis() + 15000;
        // Each round advances the looper 50 ms and sleeps 50 ms of real time, because the rotation
        // thread counts real time; after 15 s the test fails.
        while (!String.valueOf(ad.getTag()).endsWith("/ads/ad2_L.png")) {
            assertTrue("no rotation", System.currentTimeMillis() < end);
            idleFor(50);
            Thread.sleep(50);
        }
        ad.performClick();
        assertEquals("http://shop.example.org/gift-boxes", shadowOf(c.get()).getNextStartedActivity().getDataString());
        // coming back goes on in turn: after the last ad, the first
        c.stop().restart();
        TestDevice.idleUntil(() -> String.valueOf(ad.getTag()).endsWith("/ads/ad1_L.png"));
    }

    @Test
    public void leavingBeforeTheAdsArriveLeavesNoRotationRunning() throws Exception {
        cacheStoresNear("Toronto", 43.6535, -79.3841);
        // AsyncTask work is held in a paused executor, so the screen's background tasks stay
        // queued until runAll.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        ActivityController<StoreDetailActivity> c = build("101");
        c.pause().stop();
        // The held tasks complete only now, after stop, as if the ads arrived late.
        background.runAll();
        // time for a rotation, were one started now, to show the first ad
        for (int i = 0; i < 20; i++) {
            idleFor(50);
            Thread.sleep(50);
        }
        // A null tag means no ad image was ever set.
        assertNull(((ImageView) c.get().findViewById(R.id.ads_image)).getTag());
    }

    @Test
    public void galleryCrawlsOnlyWhenPhotosOverflowAndTouchStopsItForGood() throws Exception {
        cacheStoresNear("Toronto", 43.6535, -79.3841);
        // four photos all show (the outer two in part), one right of the selected third
        addPhotos("102", 4);
        CrawlGallery fits = open("102").findViewById(R.id.photo_gallery);
        // Last visible position 3 means all four photos are laid out, so nothing overflows, and
        // the left edge of position 2 stays put over 2 s.
        assertEquals(3, fits.getLastVisiblePosition());
        int left = leftOf(fits, 2);
        idleFor(2000);
        assertEquals(left, leftOf(fits, 2));

        addPhotos("102", 2);
        CrawlGallery g = open("102").findViewById(R.id.photo_gallery);
        left = leftOf(g, 2);
        idleFor(1000);
        int moved = left - leftOf(g, 2);
        // Six photos overflow, and in 1 s the gallery crawls left by between 20 and 40 pixels.
        assertTrue("moved " + moved, moved >= 20 && moved <= 40);

        long t = SystemClock.uptimeMillis();
        // A single ACTION_DOWN inside the gallery stops the crawl; the relayout after 2 s shows
        // that it does not start again.
        g.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 150, 40, 0));
        left = leftOf(g, 2);
        idleFor(2000);
        g.requestLayout();
        idleFor(2000);
        assertEquals(left, leftOf(g, 2));
    }
}
