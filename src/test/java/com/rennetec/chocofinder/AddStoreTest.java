/*
 * Drives the add-store flow end to end under Robolectric: from the store list's menu to the search
 * screen, then to the detail form, then to the server and back to the list. Every test starts from
 * setUp's fix, whose city must show in the location bar first; the form's state spinner is
 * preselected from that fix. Helpers read spinner and list rows as Cursors, taking column 1 as the
 * state code and the name column for stores. idleUntil waits on asynchronous work in place of
 * fixed delays.
 */
package com.rennetec.chocofinder;

import static com.rennetec.chocofinder.TestDevice.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.database.Cursor;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.rennetec.chocofinder.server.Address;
import com.rennetec.chocofinder.server.Store;
import com.rennetec.chocofinder.server.WebApi;

import java.io.IOException;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Adding a store in Springfield IL, where no seeded store is. */
@RunWith(RobolectricTestRunner.class)
public class AddStoreTest {

    private static final double LAT = 39.7817;
    private static final double LNG = -89.6501;

    private Activity list;

    @Before
    public void setUp() throws Exception {
        TestDevice.prepare();
        list = TestDevice.openList();
        TestDevice.deliverFix(LAT, LNG, 10);
        // Waiting for the location bar's near-city line proves the fix reached the list and was
        // geocoded before any test opens a screen.
        TestDevice.idleUntil(() -> text(list, R.id.mini_bar_text).contains("Springfield"));
    }

    @Test
    public void nameWithNoMatchOpensTheFormWithTheName() throws Exception {
        Activity search = openSearch();
        EditText input = (EditText) search.findViewById(R.id.editInput);
        input.setText("Sangamon Cocoa Loft");
        // The keyboard's search action, with a name that matches nothing, goes straight to the
        // form.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The search screen finishes itself before the form starts, so its next started activity
        // is read only after that.
        TestDevice.idleUntil(search::isFinishing);

        Activity form = TestDevice.startNext(search);
        assertTrue(form instanceof AddStoreDetailActivity);
        assertEquals("Sangamon Cocoa Loft", text(form, R.id.edit_name));
    }

    @Test
    public void matchesAreListedAndATapOpensTheFormWithTheStoresValues() throws Exception {
        Activity search = openSearch();
        setText(search, R.id.editInput, "truffle");
        search.findViewById(R.id.addLocation).performClick();
        TestDevice.idleUntil(() -> search.findViewById(R.id.did_you_mean).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, search.findViewById(R.id.goDetailPage).getVisibility());
        ListView matches = (ListView) search.findViewById(android.R.id.list);
        // Row 0's name and street are read before the click, so the form can be compared with the
        // store that was picked.
        String name = name(matches, 0);
        Cursor match = (Cursor) matches.getItemAtPosition(0);
        String street = match.getString(match.getColumnIndex("street"));
        // populateItems builds the row views; without them the shadow's item click has no child to
        // click.
        shadowOf(matches).populateItems();
        shadowOf(matches).performItemClick(0);

        Activity form = TestDevice.startNext(search);
        // The match is a Toronto store, so the form's state comes from the store, not from the
        // fix, and is filled in asynchronously.
        TestDevice.idleUntil(() -> "ON".equals(selectedState(form)));
        assertEquals(name, text(form, R.id.edit_name));
        assertEquals("Toronto", text(form, R.id.edit_city));
        assertEquals(street, text(form, R.id.edit_address));
    }

    @Test
    public void savedStoreIsFoundByTheServerAndTheListFetchesAgain() throws Exception {
        Activity form = openForm("Lincoln Square Chocolates");
        setText(form, R.id.edit_address, "12 Main St");
        setText(form, R.id.edit_city, "Springfield");
        setText(form, R.id.edit_postal, "62701");
        form.findViewById(R.id.save).performClick();
        TestDevice.idleUntil(form::isFinishing);

        assertEquals(form.getString(R.string.store_added_successfully), ShadowToast.getTextOfLatestToast());
        // Asks the server directly; IL was never typed, so it came from the spinner that the fix
        // preselected.
        List<Store> found = WebApi.getStoresByTerm("Lincoln Square", "x", LAT, LNG);
        assertEquals(1, found.size());
        assertEquals("12 Main St", found.get(0).address.street);
        assertEquals("IL", found.get(0).address.province);
        ListView listView = (ListView) list.findViewById(android.R.id.list);
        // The list fetches again after the save, so the new store appears in its rows without a
        // new fix.
        TestDevice.idleUntil(() -> listHas(listView, "Lincoln Square Chocolates"));

        // a store the server turns down, here for want of a name, is not taken as added
        Store nameless = new Store();
        nameless.address = new Address();
        assertThrows(IOException.class, () -> WebApi.addStore(nameless, LAT, LNG));
    }

    @Test
    public void emptyRequiredFieldOrStateShowsTheDialogAndSendsNothing() throws Exception {
        Activity form = openForm("Capitol Cacao");
        View spinner = form.findViewById(R.id.spinner_prov);
        View stateText = form.findViewById(R.id.edit_prov);
        // A US store shows the state spinner and hides the free-text state field.
        assertEquals(View.VISIBLE, spinner.getVisibility());
        assertEquals(View.GONE, stateText.getVisibility());
        setText(form, R.id.edit_city, "Springfield");
        // The address is still empty here, so save must refuse.
        assertMissingFieldsOnSave(form);

        setText(form, R.id.edit_address, "12 Main St");
        Spinner country = (Spinner) form.findViewById(R.id.edit_country);
        // Switching the country to GB swaps the spinner for the empty text field, which makes the
        // state the missing field.
        country.setSelection(position(country, "GB"));
        TestDevice.idleUntil(() -> stateText.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, spinner.getVisibility());
        assertMissingFieldsOnSave(form);
    }

    private Activity openSearch() throws Exception {
        // clickMenuItem runs the list's options-menu handler as a tap on that item would.
        shadowOf(list).clickMenuItem(R.id.add_store);
        return TestDevice.startNext(list);
    }

    private Activity openForm(String name) throws Exception {
        Activity search = openSearch();
        setText(search, R.id.editInput, name);
        search.findViewById(R.id.addLocation).performClick();
        TestDevice.idleUntil(search::isFinishing);
        Activity form = TestDevice.startNext(search);
        // The form is returned only once its spinner shows the fix's state, so tests do not race
        // its loading.
        TestDevice.idleUntil(() -> "IL".equals(selectedState(form)));
        return form;
    }

    /** The code of the state the form's spinner shows, or null. */
    private static String selectedState(Activity form) {
        Cursor c = (Cursor) ((Spinner) form.findViewById(R.id.spinner_prov)).getSelectedItem();
        return c == null ? null : c.getString(1);
    }

    /** The save path shows its progress dialog before it sends, so the only new dialog proves nothing went. */
    private static void assertMissingFieldsOnSave(Activity form) {
        int shown = ShadowDialog.getShownDialogs().size();
        form.findViewById(R.id.save).performClick();
        TestDevice.idleUntil(() -> ShadowDialog.getShownDialogs().size() > shown);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof AlertDialog);
        assertEquals(form.getString(R.string.some_fields_missing), shadowOf((AlertDialog) d).getMessage());
        d.dismiss();
    }

    private static int position(Spinner spinner, String code) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (code.equals(((Cursor) spinner.getItemAtPosition(i)).getString(1))) {
                return i;
            }
        }
        // A missing code fails the test and names the code.
        throw new AssertionError(code);
    }

    private static boolean listHas(ListView listView, String name) {
        for (int i = 0; i < listView.getCount(); i++) {
            if (name.equals(name(listView, i))) {
                return true;
            }
        }
        return false;
    }

    private static String name(ListView listView, int position) {
        Cursor c = (Cursor) listView.getItemAtPosition(position);
        return c.getString(c.getColumnIndex("name"));
    }

    private static void setText(Activity a, int id, String value) {
        ((EditText) a.findViewById(id)).setText(value);
    }
}
