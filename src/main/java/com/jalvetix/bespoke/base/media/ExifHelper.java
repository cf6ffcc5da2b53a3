package com.jalvetix.bespoke.base.media;

/**
 * Source of a photo's EXIF orientation, whatever the photo's storage.
 */
public interface ExifHelper {

    /**
     * Get the photo's orientation.
     *
     * @return an EXIF orientation value, or a value of 0 or below if unknown.
     */
    int getOrientation();
}
