/*
 * Reads image width, height and EXIF orientation from a file path through the platform
 * ExifInterface. The static block forces that class to load and fails class initialisation if it
 * is absent; ExifHelperFactory catches that failure and uses its fallback helper instead. Each
 * getter returns -1 when the tag is missing.
 */
package com.jalvetix.bespoke.base.media;

import android.media.ExifInterface;

import java.io.IOException;

class Android20PlusExifHelper implements ExifHelper {

    static {
        try {
            Class.forName("android.media.ExifInterface");
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    private ExifInterface mExifInterface;

    public Android20PlusExifHelper(String filename) throws IOException {
        mExifInterface = new ExifInterface(filename);
    }

    public int getWidth() {
        return mExifInterface.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, -1);
    }

    public int getHeight() {
        return mExifInterface.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, -1);
    }

    @Override
    public int getOrientation() {
        return mExifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
    }
}
