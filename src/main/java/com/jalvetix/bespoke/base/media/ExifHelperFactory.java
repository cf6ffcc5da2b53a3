package com.jalvetix.bespoke.base.media;

import android.content.Context;
import android.net.Uri;

public class ExifHelperFactory {

    /*
     * Picks a helper to read exif info by the photo uri's scheme; falls back to
     * one that reports no orientation.
     */
    public static ExifHelper newInstance(Context c, Uri uriPhoto) {
        // Catching Throwable also covers IOException, class-initialisation failure and a null uri.
        // So the caller always gets a non-null helper, at worst one that returns -1.
        ExifHelper h = new DumbExifHelper();
        try {
            if ("file".equals(uriPhoto.getScheme())) {
                String host = uriPhoto.getHost();
                h = new Android20PlusExifHelper((host != null ? host : "") + uriPhoto.getPath());
            } else if ("content".equals(uriPhoto.getScheme())) {
                h = new GalleryContentProviderExifHelper(c, uriPhoto);
            }
        } catch (Throwable t) {
            // let h be dumb one.
        }
        return h;
    }

    static class DumbExifHelper implements ExifHelper {
        @Override
        public int getOrientation() {
            return -1;
        }
    }
}
