/*
 * Opens a point in whatever app handles geo: view intents, with the name as the marker label.
 */
package com.jalvetix.bespoke.base.location;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.Locale;

public class GoogleMapHelper {

    /**
     * Hands the point and its name to the device's map app through a geo: view intent.
     */
    public static void openMap(Context context, String name, double latitude, double longitude) {
        // Locale.US keeps a dot as the decimal mark, and %f gives six places, so 43.6545,-79.4022
        // becomes geo:43.654500,-79.402200.
        String uri = String.format(Locale.US, "geo:%f,%f?q=%f,%f(%s)", latitude, longitude,
                latitude, longitude, Uri.encode(name != null ? name : ""));
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
    }
}
