/*
 * Full-screen viewer for one image whose URL arrives as an intent extra set by launch; the base
 * class calls loadImage to get the bitmap, which StorageHelper loads from storage or downloads.
 */
package com.rennetec.chocofinder;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

import com.jalvetix.bespoke.base.AbstractImageViewerActivity;

public class ImageViewerActivity extends AbstractImageViewerActivity {
    
    private static final String LOG_TAG = ImageViewerActivity.class.getSimpleName();
    
    /**
     * Intent extra key shared by launch and loadImage.
     */
    private static final String EXTRA_URL = "EXTRA_URL";
    
    private StorageHelper mStorageHelper;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mStorageHelper = new StorageHelper(this);
    }

    public static void launch(Context context, String url) {
        Intent intent = new Intent(context, ImageViewerActivity.class);
        intent.putExtra(EXTRA_URL, url);
        context.startActivity(intent);
    }

    @Override
    protected Bitmap loadImage() {
        String url = getIntent().getStringExtra(EXTRA_URL);
        Bitmap bitmap;
        // Any failure, not only I/O, is logged and turned into a null bitmap, leaving the base
        // class to deal with the missing image.
        try {
            bitmap = mStorageHelper.loadOrDownloadImage(url);
        } catch (Exception e) {
            Log.e(LOG_TAG, "failed to load image", e);
            bitmap = null;
        }

        return bitmap;
    }
    
}
