// Starts the stand-ins for the store-finder server and Google's geocoder and points the app at them
// through the system properties WebApi.BASE_URL and IKAGeocoder read.
package standin;

import java.io.IOException;
import java.io.UncheckedIOException;

public final class StandIns {
    public static final String WEBAPI_PROPERTY = "webapi.base.url";
    public static final String GEOCODER_PROPERTY = "geocoder.base.url";
    /** Set once the stand-ins run, so a copy of this class in another class loader starts nothing. */
    private static final String STARTED_PROPERTY = "standin.started";
    /** The store finder started by this class loader's copy (null in the others). */
    private static StoreFinderServer storeFinder;

    private StandIns() {
    }

    /**
     * Starts both stand-ins once per JVM (further calls, also from Robolectric's sandbox class
     * loaders, do nothing) and sets {@link #WEBAPI_PROPERTY} and {@link #GEOCODER_PROPERTY}. Call it
     * before WebApi or IKAGeocoder is loaded. The servers run on daemon threads until the JVM ends.
     */
    public static void start() {
        synchronized (System.getProperties()) {
            if (System.getProperty(STARTED_PROPERTY) != null) {
                return;
            }
            try {
                storeFinder = new StoreFinderServer();
                System.setProperty(WEBAPI_PROPERTY, storeFinder.start());
                System.setProperty(GEOCODER_PROPERTY, new GeocoderServer().start());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            System.setProperty(STARTED_PROPERTY, "true");
        }
    }

    /**
     * Stops the store finder, so the app finds no server; {@link #startStoreFinder()} serves it again
     * on the same port (WebApi.BASE_URL is read once) with its state. Only in the class loader that
     * started the stand-ins.
     */
    public static void stopStoreFinder() {
        storeFinder.stop();
    }

    public static void startStoreFinder() throws IOException {
        storeFinder.start();
    }
}
