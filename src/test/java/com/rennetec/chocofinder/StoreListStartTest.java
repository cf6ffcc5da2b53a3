/*
 * Starts the app from the launcher and feeds it location fixes, then checks the store list, the
 * mini bar text and the dialogs. The cases are a good fix, a coarse fix, a place that cannot be
 * named, location turned off and an outdated cache database. startFromLauncher sets mList, which
 * every check reads, so each test calls it before anything else. turnLocationOff and the cache
 * setup run before it because they shape what the list finds at start. Rows are built through the
 * adapter's getView, and visible compares a view's visibility with VISIBLE.
 */
package com.rennetec.chocofinder;

import static com.rennetec.chocofinder.TestDevice.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.sqlite.SQLiteDatabase;
import android.view.Menu;
import android.view.View;
import android.widget.ListAdapter;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StoreListStartTest {

    /**
     * The list under test; null until startFromLauncher sets it.
     */
    private ChocoListActivity mList;

    @Before
    public void prepareDevice() throws Exception {
        TestDevice.prepare();
    }

    /** The launcher opens the splash; once it has faded in and out it opens the list. */
    private void startFromLauncher() throws Exception {
        mList = TestDevice.openList();
    }

    @Test
    public void fixInTorontoListsItsStoresNearestFirstAndNamesThePlaceWithoutError() throws Exception {
        startFromLauncher();
        // A fix with accuracy 20 is accepted. The wait ends once the empty-list progress hides.
        TestDevice.deliverFix(43.6532, -79.3832, 20);
        TestDevice.idleUntil(() -> !visible(R.id.empty_progress));

        assertEquals("Near Toronto ON CA", text(mList.findViewById(R.id.mini_bar_text)));
        ListAdapter rows = mList.getListAdapter();
        // Expected names in list order, nearest store first.
        String[] names = {"Maple Cocoa House", "Queen Street Truffle Co.", "Kensington Bean to Bar",
                "Distillery Sweets"};
        assertEquals(names.length, rows.getCount());
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], text(row(i).findViewById(R.id.name)));
        }
        View first = row(0);
        assertEquals("120 King St W, Toronto, ON, M5H 1J9", text(first.findViewById(R.id.address)));
        // The distance is shown in km with one decimal place.
        assertEquals("0.5 km", text(first.findViewById(R.id.distance)));
        // Only a store with a photo shows the photo view; the second row has none.
        assertEquals(View.VISIBLE, first.findViewById(R.id.photo).getVisibility());
        assertEquals(View.GONE, row(1).findViewById(R.id.photo).getVisibility());
        // No dialog was ever created on this path.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void coarseFixConfirmsNothingAndUpdatesGoOnUntilAGoodFix() throws Exception {
        startFromLauncher();
        // Accuracy 500 is too coarse to confirm. The adapter still gets a cursor, but the mini bar
        // keeps asking for a location and the progress stays visible, so updates continue.
        TestDevice.deliverFix(43.6532, -79.3832, 500);
        TestDevice.idleUntil(() -> ((StoreAdapter) mList.getListAdapter()).getCursor() != null);
        assertEquals(mList.getString(R.string.acquiring_location_or_tap),
                text(mList.findViewById(R.id.mini_bar_text)));
        assertTrue(visible(R.id.empty_progress));

        // A second fix at accuracy 20 ends the search and names the place.
        TestDevice.deliverFix(43.6532, -79.3832, 20);
        TestDevice.idleUntil(() -> !visible(R.id.empty_progress));
        assertEquals("Near Toronto ON CA", text(mList.findViewById(R.id.mini_bar_text)));
    }

    @Test
    public void fixWhosePlaceCannotBeNamedReportsIt() throws Exception {
        startFromLauncher();
        // open Atlantic, far from every place the geocoder knows
        TestDevice.deliverFix(35.0, -45.0, 20);
        // The progress hides even though the place could not be named, and a dialog reports it.
        TestDevice.idleUntil(() -> !visible(R.id.empty_progress));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(mList.getString(R.string.could_not_determine_location),
                shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void withEveryProviderOffTheDialogShowsAndTheProgressStops() throws Exception {
        // Runs before startFromLauncher so that the list starts with every provider off.
        TestDevice.turnLocationOff();
        startFromLauncher();
        TestDevice.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(mList.getString(R.string.location_not_enabled), shadowOf(dialog).getMessage().toString());
        assertFalse(visible(R.id.empty_progress));
        assertTrue(visible(R.id.empty_text));

        // refresh with no location known asks for a more specific one
        dialog.dismiss();
        Menu menu = new RoboMenu(mList);
        mList.onCreateOptionsMenu(menu);
        // With no location known, refresh opens a dialog asking for a more specific location.
        mList.onOptionsItemSelected(menu.findItem(R.id.refresh));
        assertEquals(mList.getString(R.string.specific_location_hint),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void cacheLeftByAnOlderVersionIsBuiltAgain() throws Exception {
        // Writes cache.db before launch with two bare tables and user version 3. The launch must
        // build it again, which is shown by the Toronto fix still listing four stores.
        File path = RuntimeEnvironment.getApplication().getDatabasePath("cache.db");
        // The databases directory may not exist yet in a fresh app.
        path.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
        old.execSQL("CREATE TABLE countries (countryCode TEXT)");
        old.execSQL("CREATE TABLE states (countryCode TEXT)");
        old.setVersion(3);
        old.close();

        startFromLauncher();
        TestDevice.deliverFix(43.6532, -79.3832, 20);
        TestDevice.idleUntil(() -> !visible(R.id.empty_progress));
        assertEquals(4, mList.getListAdapter().getCount());
    }

    private View row(int position) {
        // Builds a new row view with no view to reuse and the list view as its parent.
        return mList.getListAdapter().getView(position, null, mList.getListView());
    }

    private boolean visible(int id) {
        return mList.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
