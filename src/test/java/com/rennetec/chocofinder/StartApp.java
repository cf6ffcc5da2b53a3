/*
 * Boots the app under Robolectric and prints what the store list shows once loading ends: the
 * location bar's line, any alert still showing, then one line per row.
 */
package com.rennetec.chocofinder;

import static com.rennetec.chocofinder.TestDevice.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app as a device would: the launcher's activity (the splash), then the store list it
 * opens, with one fix at the system properties fix.lat and fix.lng (Toronto by default); prints
 * what the list then shows. Not a test; see README, "Start".
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        TestDevice.prepare();
        ChocoListActivity list = TestDevice.openList();
        // The properties are parsed as doubles, so a malformed value fails with
        // NumberFormatException before anything runs; the third argument is fixed at 20.
        TestDevice.deliverFix(Double.parseDouble(System.getProperty("fix.lat", "43.6532")),
                Double.parseDouble(System.getProperty("fix.lng", "-79.3832")), 20);
        View progress = list.findViewById(R.id.empty_progress);
        // Loading is over once the empty-list progress is hidden, whether or not rows arrived.
        TestDevice.idleUntil(() -> progress.getVisibility() != View.VISIBLE);

        System.out.println(text(list.findViewById(R.id.mini_bar_text)));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Only a dialog still on screen is printed; one already dismissed would be stale.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + shadowOf(dialog).getMessage());
        }
        ListAdapter rows = list.getListAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            // A null convertView builds each row afresh, and the output numbers rows from 1, as in
            // "1. name | address | distance | photo".
            View row = rows.getView(i, null, list.getListView());
            System.out.println((i + 1) + ". " + text(row.findViewById(R.id.name)) + " | "
                    + text(row.findViewById(R.id.address)) + " | "
                    + text(row.findViewById(R.id.distance)) + " | "
                    + (row.findViewById(R.id.photo).getVisibility() == View.VISIBLE
                            ? "photo" : "no photo"));
        }
    }
}
