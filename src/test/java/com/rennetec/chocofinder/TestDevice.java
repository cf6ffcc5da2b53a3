/*
 * Sets up a Robolectric device for the app's tests and drives its activities. prepare() must run
 * before the app reads any device state, so tests call it in @Before. It starts the StandIns
 * servers, grants every permission the manifest requests, sets the telephony device id and enables
 * the GPS provider. launch(), openList(), startNext() and start() resolve the launcher activity,
 * follow intents that activities started, and build each activity with Robolectric.
 * turnLocationOff() and deliverFix() act on the shadow LocationManager, and idleUntil() advances
 * the main looper while background threads get real time to run.
 */
package com.rennetec.chocofinder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.StandIns;

/**
 * The device's part, for the tests and the start: the stand-in servers and the settings that
 * point the app at them, the manifest's permissions, a device id and an enabled location provider.
 */
public final class TestDevice {

    /**
     * The id the device reports from telephony; WebApiTest passes it to server calls as the device
     * whose rating counts as "my" rating.
     */
    public static final String DEVICE_ID = "test-device-1";

    private TestDevice() {
    }

    public static void prepare() throws Exception {
        StandIns.start();
        Application app = RuntimeEnvironment.getApplication();
        // Without GET_PERMISSIONS the package info has no requestedPermissions filled in; granting
        // them all keeps runtime permission checks from stopping the code under test.
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
        setDeviceId(DEVICE_ID);
        LocationManager lm = app.getSystemService(LocationManager.class);
        // Only GPS is switched on, and deliverFix() reports from that same provider.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /**
     * The shadow TelephonyManager returns this from getDeviceId(); a test can call this again to
     * act as a second device.
     */
    public static void setDeviceId(String deviceId) {
        TelephonyManager tm = RuntimeEnvironment.getApplication().getSystemService(
                TelephonyManager.class);
        shadowOf(tm).setDeviceId(deviceId);
    }

    /** Starts the manifest's MAIN/LAUNCHER activity, as the launcher does. */
    public static Activity launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // Takes the first match only; if the manifest declares no launcher activity, get(0) throws
        // IndexOutOfBoundsException.
        ResolveInfo ri = app.getPackageManager().queryIntentActivities(main, 0).get(0);
        // The query result sets only the package, and start() reads getComponent(), which would be
        // null without this explicit class name.
        main.setClassName(app, ri.activityInfo.name);
        return start(main);
    }

    /** Launches the app and lets the splash open the store list. */
    public static ChocoListActivity openList() throws ClassNotFoundException {
        Activity splash = launch();
        // Waits up to 10 s for the splash to finish, then starts whatever it asked for; the cast
        // fails with ClassCastException if that is not ChocoListActivity.
        idleUntil(splash::isFinishing);
        return (ChocoListActivity) startNext(splash);
    }

    /** Starts the activity the given one asked for last. */
    public static Activity startNext(Activity from) throws ClassNotFoundException {
        // Robolectric's getNextStartedActivity consumes the intent it returns, so a second call
        // for the same activity does not see it again.
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            throw new AssertionError("no activity was started by " + from);
        }
        return start(next);
    }

    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) throws ClassNotFoundException {
        // An implicit intent has no component and fails here with NullPointerException; the cast
        // is unchecked, so Class.forName does not confirm the class is an Activity.
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(
                intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume and makes it visible before
        // it is returned.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Turns every location provider off, as on a device with location disabled. */
    public static void turnLocationOff() {
        LocationManager lm = RuntimeEnvironment.getApplication().getSystemService(
                LocationManager.class);
        // Every provider the manager knows is disabled, not just GPS.
        for (String provider : lm.getAllProviders()) {
            shadowOf(lm).setProviderEnabled(provider, false);
        }
    }

    /** A fix from the enabled provider. */
    public static void deliverFix(double latitude, double longitude, float accuracy) {
        // Tagged with GPS, the provider prepare() enabled.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        // Both the wall-clock time and the elapsed-realtime stamp are set to now, so the fix is
        // never older than one delivered earlier in the same test.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager lm = RuntimeEnvironment.getApplication().getSystemService(
                LocationManager.class);
        shadowOf(lm).simulateLocation(location);
    }

    public static String text(View view) {
        // A view that is not a TextView throws ClassCastException; text(Activity, int) passes null
        // on an unknown id, which fails here with NullPointerException.
        return ((TextView) view).getText().toString();
    }

    public static String text(Activity a, int id) {
        return text(a.findViewById(id));
    }

    /**
     * Runs the main looper, giving background tasks time, until the condition holds (10 s at
     * most).
     */
    public static void idleUntil(BooleanSupplier condition) {
        // The deadline is wall-clock time; each pass moves the looper's clock 50 ms ahead, running
        // tasks due in that span, and then sleeps 20 ms so real background threads can progress.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            // The check runs after the condition, so a condition that turns true on the last pass
            // still succeeds.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // The sleep's InterruptedException has already cleared the thread's interrupt
                // flag.
                throw new AssertionError(e);
            }
        }
    }
}
