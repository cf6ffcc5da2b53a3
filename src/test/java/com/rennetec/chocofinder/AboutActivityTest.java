/*
 * Starts the about screen under Robolectric and checks three things: the text mentions chocolate,
 * the version line reads as the build stamps it, and tapping the logo starts a view intent for the
 * vendor site.
 */
package com.rennetec.chocofinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void showsAboutTextVersionAndBuildAndLogoOpensWebsite() {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();

        String about = ((TextView) activity.findViewById(R.id.about_text)).getText().toString();
        assertTrue(about, about.contains("chocolate"));
        assertEquals("ChocoFinder  1.0 build 41",
                ((TextView) activity.findViewById(R.id.version)).getText().toString());

        // The shadow records started activities instead of launching them, so the logo tap is read
        // back as an intent.
        activity.findViewById(R.id.ikalogo).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://www.vendor.example", intent.getDataString());
    }
}
