/*
 * Drives the store list through its location bar editor, the refresh menu item, the store-added
 * broadcast and the system search intent, then checks which store ids the list's adapter holds.
 * Each test starts from TestDevice.prepare and usually TestDevice.openList. It then waits with
 * idleUntil on conditions built from the private helpers: busy watches the two progress views,
 * dialogShowing and message read the latest AlertDialog, and ids joins the adapter's id column.
 * The go helper opens the editor before typing, because the location field and Go button belong to
 * it. A test that stops the store finder restarts it in a finally block so that later steps see a
 * live server.
 */
package com.rennetec.chocofinder;

import static com.rennetec.chocofinder.TestDevice.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.jalvetix.bespoke.base.BespokeSearchRecentSuggestionsProvider;
import com.jalvetix.bespoke.widget.MiniLocationBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandIns;

/** The store list's typed place, refresh and server errors, and keyword search (read-only stores). */
@RunWith(RobolectricTestRunner.class)
public class StoreListSearchTest {

    /**
     * Ids of the four stores listed for a Toronto location, in list order. Every test that ends on
     * the plain Toronto list compares against this value.
     */
    private static final String TORONTO = "101,102,103,104";

    @Before
    public void setUp() throws Exception {
        // Every test relies on the device state set up here, whatever the previous test left
        // behind.
        TestDevice.prepare();
    }

    @Test
    public void typedPlaceListsStoresNearIt() throws Exception {
        ChocoListActivity list = TestDevice.openList();

        // Whitespace-only input is ignored: no dialog is created and the Go progress stays hidden.
        go(list, "  ");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(View.GONE, list.findViewById(R.id.go_progress).getVisibility());

        // A place the lookup cannot find brings up the invalid_location dialog.
        go(list, "Atlantis");
        TestDevice.idleUntil(StoreListSearchTest::dialogShowing);
        assertEquals(list.getString(R.string.invalid_location), message());
        // Dismissed so that a later dialogShowing check cannot pass on this stale dialog.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // A known place lists its stores, names the place in the mini bar and closes the editor.
        go(list, "Toronto");
        TestDevice.idleUntil(() -> !busy(list));
        assertEquals(TORONTO, ids(list));
        assertEquals("Near Toronto ON CA", text(list, R.id.mini_bar_text));
        assertEquals(View.GONE, list.findViewById(R.id.location_editor).getVisibility());
    }

    @Test
    public void typedPlaceStaysWhenTheListIsRecreated() throws Exception {
        // Starts at the splash and builds the list from the intent the splash starts. An
        // ActivityController is used so that recreate can be called on the list later.
        Activity splash = TestDevice.launch();
        TestDevice.idleUntil(splash::isFinishing);
        ActivityController<ChocoListActivity> controller = Robolectric.buildActivity(
                ChocoListActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
        go(controller.get(), "Toronto");
        TestDevice.idleUntil(() -> !busy(controller.get()));

        // recreate destroys and rebuilds the activity. The typed place must survive it, giving the
        // same ids and mini bar text while the acquire-location progress stays hidden.
        ChocoListActivity list = controller.recreate().get();
        TestDevice.idleUntil(() -> !busy(list));
        assertEquals("Near Toronto ON CA", text(list, R.id.mini_bar_text));
        assertEquals(TORONTO, ids(list));
        assertEquals(View.GONE, list.findViewById(R.id.acquire_location_progress).getVisibility());
        // only the list now shown listens for a store added elsewhere
        assertEquals(1, shadowOf(list.getApplication()).getRegisteredReceivers().stream()
                .filter(r -> r.intentFilter.hasAction(AddStoreDetailActivity.BROADCAST_REFRESH_STORE_LIST)).count());
    }

    @Test
    public void placeSharedByTwoOffersEachAndUsesThePickedOne() throws Exception {
        ChocoListActivity list = TestDevice.openList();
        go(list, "Portland");
        TestDevice.idleUntil(StoreListSearchTest::dialogShowing);
        AlertDialog pick = ShadowAlertDialog.getLatestAlertDialog();
        // The title is did_you_mean formatted with the count of matching places, here 2. Each item
        // reads postal code, city, region and country.
        assertEquals(list.getString(R.string.did_you_mean, 2), shadowOf(pick).getTitle().toString());
        assertEquals("97201 Portland OR US|04101 Portland ME US",
                String.join("|", shadowOf(pick).getItems()));

        // Item 1 is the second entry, Portland ME, so the list shows stores 108 and 109 and the
        // mini bar names that place.
        shadowOf(pick).clickOnItem(1);
        TestDevice.idleUntil(() -> !busy(list));
        assertEquals("108,109", ids(list));
        assertEquals("Near Portland ME US", text(list, R.id.mini_bar_text));
    }

    @Test
    public void refreshWithServerGoneShowsErrorAndTryAgainFetchesAgain() throws Exception {
        ChocoListActivity list = TestDevice.openList();
        // the host builds the options menu on the first menu key, here while the location is sought
        Menu menu = new RoboMenu(list);
        list.onCreateOptionsMenu(menu);
        MenuItem refresh = menu.findItem(R.id.refresh);
        // The first child of the action container is the map button. Both it and refresh stay
        // disabled while no location is known.
        View map = ((ViewGroup) list.findViewById(R.id.action_container)).getChildAt(0);
        assertFalse(refresh.isEnabled());
        assertFalse(map.isEnabled());

        // With the store finder stopped, every fetch fails. The finally block restarts it even if
        // an assertion throws, so the Try again below and later tests reach a server.
        StandIns.stopStoreFinder();
        AlertDialog error;
        try {
            // A Toronto fix with accuracy 20 is accepted and triggers a fetch, which fails against
            // the stopped server.
            TestDevice.deliverFix(43.6535, -79.3841, 20);
            TestDevice.idleUntil(StoreListSearchTest::dialogShowing);
            error = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(list.getString(R.string.server_connection_error), message());
            assertEquals("Try again|Cancel", error.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "|"
                    + error.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
            assertEquals("", ids(list));
            // Cancelling leaves the list empty but enables refresh and the map button again.
            cancel(error);
            assertTrue(refresh.isEnabled());
            assertTrue(map.isEnabled());

            // Refresh disables both controls while it fetches. The same dialog object is shown
            // again, so the wait is on error.isShowing rather than on the latest dialog.
            list.onOptionsItemSelected(refresh);
            assertFalse(refresh.isEnabled());
            assertFalse(map.isEnabled());
            TestDevice.idleUntil(error::isShowing);
            cancel(error);
            // a store was added elsewhere: the list fetches again
            list.sendBroadcast(new Intent(AddStoreDetailActivity.BROADCAST_REFRESH_STORE_LIST));
            TestDevice.idleUntil(error::isShowing);
        } finally {
            StandIns.startStoreFinder();
        }
        // Try again runs after the server is back. The wait needs the dialog gone and both
        // progress views hidden before the Toronto ids are read.
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestDevice.idleUntil(() -> !error.isShowing() && !busy(list));
        assertEquals(TORONTO, ids(list));
        assertTrue(refresh.isEnabled());
    }

    @Test
    public void keywordSearchListsMatchesWithSummaryAndKeepsTheQuery() throws Exception {
        ChocoListActivity list = TestDevice.openList();
        torontoFix(list);

        // what the system's search dialog hands back after onSearchRequested
        Bundle appData = new Bundle();
        // The location comes from the list's mini location bar, so the search runs around the
        // Toronto fix.
        appData.putParcelable("EXTRA_CURRENT_LOCATION",
                ((MiniLocationBar) list.findViewById(R.id.mini_location_bar)).getCurrentLocation());
        Intent search = new Intent(Intent.ACTION_SEARCH).setClass(list, ChocoListActivity.class)
                .putExtra(SearchManager.QUERY, "truffle").putExtra(SearchManager.APP_DATA, appData);
        // The results open as a new ChocoListActivity with four ids, and the summary counts those
        // same four rows.
        Activity results = TestDevice.start(search);
        TestDevice.idleUntil(() -> !busy(results));
        assertEquals("101,102,108,105", ids(results));
        assertEquals("4 results for \"truffle\"", text(results, R.id.search_result_summary));
        assertEquals("Near Toronto ON CA", text(results, R.id.mini_bar_text));

        // The query-suggestions URI of the recent-suggestions provider. Querying it with the
        // prefix "truf" must return "truffle", which shows the keyword was saved; the check is
        // repeated until that row appears.
        Uri suggest = Uri.parse("content://" + BespokeSearchRecentSuggestionsProvider.AUTHORITY
                + "/" + SearchManager.SUGGEST_URI_PATH_QUERY);
        TestDevice.idleUntil(() -> {
            // try-with-resources closes each polled cursor, including those that did not match
            // yet.
            try (Cursor c = list.getContentResolver().query(suggest, null, null, new String[] { "truf" }, null)) {
                return c.moveToFirst() && "truffle".equals(
                        c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_QUERY)));
            }
        });

        // the plain list of the same city does not take in the keyword results
        shadowOf(list).clickMenuItem(R.id.refresh);
        TestDevice.idleUntil(() -> !busy(list));
        // The ids are read from the original list, not the results list.
        assertEquals(TORONTO, ids(list));
    }

    /**
     * Delivers the Toronto fix and waits until the list settles on the four Toronto stores, so
     * later steps start from a known location.
     */
    private static void torontoFix(ChocoListActivity list) {
        TestDevice.deliverFix(43.6535, -79.3841, 20);
        TestDevice.idleUntil(() -> !busy(list));
        assertEquals(TORONTO, ids(list));
    }

    /** Types a place in the location bar's editor and taps Go. */
    private static void go(Activity list, String place) {
        // Clicking the mini bar opens the editor that holds the location field and the Go button.
        list.findViewById(R.id.mini_bar).performClick();
        ((TextView) list.findViewById(R.id.location)).setText(place);
        list.findViewById(R.id.go).performClick();
    }

    /**
     * Presses the negative button and waits until the dialog has closed, so the next step starts
     * with it hidden.
     */
    private static void cancel(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestDevice.idleUntil(() -> !dialog.isShowing());
    }

    /**
     * True while either the empty-list progress or the Go progress is visible. Tests wait for it
     * to turn false before reading ids.
     */
    private static boolean busy(Activity list) {
        return list.findViewById(R.id.empty_progress).getVisibility() == View.VISIBLE
                || list.findViewById(R.id.go_progress).getVisibility() == View.VISIBLE;
    }

    /**
     * True only when a latest dialog exists and is still showing, so a dismissed dialog no longer
     * counts.
     */
    private static boolean dialogShowing() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing();
    }

    private static String message() {
        // Assumes a dialog has been created; with none, shadowOf is given null.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** The store ids the list shows, in order. */
    private static String ids(Activity list) {
        // Each adapter item is a Cursor positioned at its row, and its id column values are joined
        // with commas. An empty list therefore gives "", as the server-error test expects.
        ListAdapter adapter = ((ChocoListActivity) list).getListAdapter();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            Cursor c = (Cursor) adapter.getItem(i);
            sb.append(i > 0 ? "," : "").append(c.getString(c.getColumnIndexOrThrow("id")));
        }
        return sb.toString();
    }
}
