/*
 * Runs the app's WebApi and LocationHelper against the servers TestDevice.prepare() starts before
 * each test. It checks the answers against seeded stores and places: store lists near a point, a
 * term search, per-device ratings, photo upload, and forward and reverse geocoding. Server state
 * carries over from one test to the next, so each test uses its own store or device ids and
 * filters out what others may have added. ids() turns a store list into its ids in order, and
 * find() picks one store by id or fails with the ids that were present.
 */
package com.rennetec.chocofinder.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.jalvetix.bespoke.base.location.LocationHelper;
import com.jalvetix.bespoke.base.location.MyLocation;
import com.rennetec.chocofinder.TestDevice;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The server and geocoder calls through the app's own WebApi, LocationHelper and IKAGeocoder
 * against the stand-ins. Ratings only on store 106, uploads only to store 109.
 */
@RunWith(RobolectricTestRunner.class)
public class WebApiTest {
    private static final double TORONTO_LAT = 43.6535, TORONTO_LNG = -79.3841;
    private static final double PORTLAND_OR_LAT = 45.5152, PORTLAND_OR_LNG = -122.6784;
    /**
     * The same point the geocoder test expects for Portland ME, and the seeded stores 108 and 109
     * lie near it.
     */
    private static final double PORTLAND_ME_LAT = 43.6591, PORTLAND_ME_LNG = -70.2568;

    @Before
    public void setUp() throws Exception {
        TestDevice.prepare();
    }

    @Test
    public void storesNearAPointStayWithinReachWhileASearchFindsTheTermAnywhereNearestFirst()
            throws Exception {
        List<Store> near = WebApi.getStoresByAddress(TORONTO_LAT, TORONTO_LNG, TestDevice.DEVICE_ID);
        assertEquals(Arrays.asList("101", "102", "103", "104"), ids(near));
        Store first = near.get(0);
        assertEquals("Maple Cocoa House", first.storeName);
        assertEquals("120 King St W", first.address.street);
        // Coordinates are compared within 1e-6 degrees, roughly 0.1 m.
        assertEquals(43.6487, first.address.latitude, 1e-6);
        assertEquals(-79.3817, first.address.longitude, 1e-6);
        assertEquals(2, first.imageUrls.length);

        // 105 and 108 are not in Toronto's nearby list yet match the term, and 108 (near Portland
        // ME) ranks before 105, so the search has no reach limit and is ordered by distance from
        // Toronto.
        List<String> found = ids(WebApi.getStoresByTerm("truffle", TestDevice.DEVICE_ID,
                TORONTO_LAT, TORONTO_LNG));
        // Stores other tests add elsewhere may match too; the seeded ones keep their order.
        found.retainAll(Arrays.asList("101", "102", "105", "108"));
        assertEquals(Arrays.asList("101", "102", "108", "105"), found);
    }

    @Test
    public void nearestStoresReachPastTheNearbyOnes() throws Exception {
        // Only 108 and 109 are within reach of Portland ME, yet the nearest list keeps going past
        // them as far as Toronto's 101.
        assertEquals(Arrays.asList("108", "109"), ids(WebApi.getStoresByAddress(PORTLAND_ME_LAT,
                PORTLAND_ME_LNG, TestDevice.DEVICE_ID)));

        List<String> nearest = ids(WebApi.getNearestStoreToAddress(PORTLAND_ME_LAT, PORTLAND_ME_LNG,
                TestDevice.DEVICE_ID));
        assertEquals(Arrays.asList("108", "109"), nearest.subList(0, 2));
        assertTrue(nearest.toString(), nearest.contains("101"));
    }

    @Test
    public void twoDevicesRatingsAverageEachDeviceKeepsOneAndClearingRemovesIt() throws Exception {
        // Worked numbers: a rates 4, giving 4 over 1 rating; b rates 5, giving (4+5)/2 = 4.5 over
        // 2; a re-rates 2, which replaces its 4, giving (2+5)/2 = 3.5, still over 2.
        assertRating(4, 1, WebApi.setStoreRating("106", "webapi-test-a", 4f));
        assertRating(4.5, 2, WebApi.setStoreRating("106", "webapi-test-b", 5f));
        assertRating(3.5, 2, WebApi.setStoreRating("106", "webapi-test-a", 2f));

        // Once a's rating is cleared, only b's 5 remains: the count is 1 and the average 5.
        // myRating depends on the device id in the query, so b sees 5 and a sees 0.
        WebApi.clearStoreRating("106", "webapi-test-a");
        Store store = find(WebApi.getStoresByAddress(PORTLAND_OR_LAT, PORTLAND_OR_LNG,
                "webapi-test-b"), "106");
        assertEquals(1, store.ratingCount);
        assertEquals(5, store.avgRating, 1e-9);
        assertEquals(5, store.myRating, 1e-9);
        assertEquals(0, find(WebApi.getStoresByAddress(PORTLAND_OR_LAT, PORTLAND_OR_LNG,
                "webapi-test-a"), "106").myRating, 1e-9);

        // An unknown store id reaches the caller as IOException rather than a Rating.
        assertThrows(IOException.class, () -> WebApi.setStoreRating("999", "webapi-test-a", 3f));
    }

    @Test
    public void anUploadedPhotoIsServedAtItsUrlAndListedWithTheStore() throws Exception {
        byte[] image = new byte[5000];
        for (int i = 0; i < image.length; i++) {
            // i*31 repeats every 256 bytes, and i/256 shifts each block: byte 0 is 0, byte 256 is
            // (7936+1) mod 256 = 1. A misplaced or repeated block therefore shows up in the
            // comparison.
            image[i] = (byte) (i * 31 + i / 256);
        }
        File file = File.createTempFile("upload", ".jpg");
        // deleteOnExit removes the file when the JVM exits, not when this test ends.
        file.deleteOnExit();
        Files.write(file.toPath(), image);

        String url = WebApi.saveStoreImage("109", file);
        // The returned URL is fetched directly with java.net.URL, outside the app, and the bytes
        // must come back unchanged.
        try (InputStream in = new URL(url).openStream()) {
            assertArrayEquals(image, in.readAllBytes());
        }
        Store store = find(WebApi.getStoresByAddress(PORTLAND_ME_LAT, PORTLAND_ME_LNG,
                TestDevice.DEVICE_ID), "109");
        assertTrue(Arrays.asList(store.imageUrls).contains(url));

        // The file is still valid here, so the IOException comes from the unknown store 999.
        assertThrows(IOException.class, () -> WebApi.saveStoreImage("999", file));
    }

    @Test
    public void aPlaceNameTwoRegionsShareGivesTwoPlacesAndAnUnknownOneNone() throws Exception {
        LocationHelper helper = new LocationHelper(RuntimeEnvironment.getApplication());

        List<MyLocation> found = helper.geocode("Portland");
        List<String> names = new ArrayList<>();
        for (MyLocation place : found) {
            names.add(place.toString());
        }
        // The two Portlands come back in the gazetteer's row order, which the geocoder keeps;
        // toString() gives postal code, name, region code and country code.
        assertEquals(Arrays.asList("97201 Portland OR US", "04101 Portland ME US"), names);
        assertEquals(43.6591, found.get(1).getLatitude(), 1e-6);
        assertEquals(-70.2568, found.get(1).getLongitude(), 1e-6);
        assertEquals("United States", found.get(1).getCountryName());

        // An unknown name yields an empty list, not an exception.
        assertTrue(helper.geocode("Atlantis").isEmpty());
    }

    @Test
    public void reverseGeocodingNamesTheNearestPlaceAtThePointWhateverTheDeviceLocale() throws Exception {
        Location fix = new Location("gps");
        fix.setLatitude(45.49);
        fix.setLongitude(-122.79);
        fix.setAccuracy(25);
        Locale locale = Locale.getDefault();
        // German formats decimals with a comma, which would clash with the comma that separates
        // latlng= values. The finally block restores the old default so later tests are not
        // affected.
        Locale.setDefault(Locale.GERMANY);
        MyLocation named;
        try {
            named = new LocationHelper(RuntimeEnvironment.getApplication()).reverseGeocode(fix);
        } finally {
            Locale.setDefault(locale);
        }
        // The name comes from the nearest place within 100 km, but the coordinates are the fix's
        // own, and the accuracy of 25 is carried over from it.
        assertEquals("97005 Beaverton OR US", named.toString());
        assertEquals(45.49, named.getLocation().getLatitude(), 1e-9);
        assertEquals(-122.79, named.getLocation().getLongitude(), 1e-9);
        assertEquals(25, named.getAccuracy(), 0);
        assertTrue(named.isByLocationSensor());
    }

    /**
     * Rating carries its average and count as strings, so both are parsed before they are
     * compared.
     */
    private static void assertRating(double average, int count, Rating rating) {
        assertEquals(average, Double.parseDouble(rating.iphone_rating), 1e-9);
        assertEquals(count, Integer.parseInt(rating.num_iphone_ratings));
    }

    private static List<String> ids(List<Store> stores) {
        List<String> ids = new ArrayList<>();
        for (Store store : stores) {
            ids.add(store.storeId);
        }
        return ids;
    }

    private static Store find(List<Store> stores, String id) {
        for (Store store : stores) {
            if (store.storeId.equals(id)) {
                return store;
            }
        }
        throw new AssertionError("no store " + id + " in " + ids(stores));
    }
}
