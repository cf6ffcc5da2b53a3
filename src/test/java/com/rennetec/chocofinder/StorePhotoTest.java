/*
 * Drives photo adding on a store's detail screen from the camera and the gallery, and checks how
 * each photo is scaled and turned upright before upload. It also checks what the store finder then
 * serves and how the full-size viewer behaves. MediaStoreProvider answers the "media" authority.
 * Its static fields carry the current image file and orientation between the test, the provider
 * and the input stream registered for IMAGE, so each step sets them before the detail screen reads
 * the image. openStore runs first in each detail test because it prepares the device, registers
 * the provider and stream, and opens the store. Sizes are compared as width x height strings,
 * taken from the shown drawable and from the image served at the newest photo's url.
 */
package com.rennetec.chocofinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.rennetec.chocofinder.server.WebApi;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Adding a photo to a store (only ever 106) and viewing photos full size. */
@RunWith(RobolectricTestRunner.class)
public class StorePhotoTest {

    /**
     * Toast text expected after every successful upload.
     */
    private static final String UPLOADED = "Your photo has been successfully uploaded!";

    /** The device's media store: the gallery's image and its orientation, the camera's file. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * The only image uri handed out. It is both the gallery pick's result data and the scan
         * result for a camera file.
         */
        static final Uri IMAGE = Uri.parse("content://media/external/images/media/7");
        /**
         * File behind IMAGE, set by pickFromGallery or by call when the camera output is scanned.
         * It is static because Robolectric creates the provider instance, while the test and the
         * stream supplier need the same value.
         */
        static File file;
        /**
         * Value for the orientation column; a negative value leaves the cursor with no row.
         */
        static int orientation;

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // the scan Android runs on a camera intent's output file
            file = new File(arg);
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, IMAGE);
            return out;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // A one-column cursor. The same orientation is returned whatever uri, projection or
            // selection is asked for.
            MatrixCursor c = new MatrixCursor(new String[] {MediaStore.Images.ImageColumns.ORIENTATION});
            if (orientation >= 0) { // else the gallery has no row for the image
                c.addRow(new Object[] {orientation});
            }
            return c;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            // Every uri is reported as JPEG.
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void galleryPickIsPreviewedScaledUploadedAndShownInTheGallery() throws Exception {
        StoreDetailActivity detail = openStore(45.5152, -122.6784, "106");
        // A 960x480 gallery image with orientation 0 previews at 480x240, half of each side. The
        // server then receives the same 480x240.
        AlertDialog confirm = pickFromGallery(detail, 960, 480, 0);
        assertEquals("480x240", size(((ImageView) shadowOf(confirm).getView()).getDrawable()));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitUpload();

        assertEquals(UPLOADED, ShadowToast.getTextOfLatestToast());
        AdapterView<?> gallery = detail.findViewById(R.id.photo_gallery);
        assertEquals(View.VISIBLE, gallery.getVisibility());
        assertEquals("480x240", served(newestPhotoUrl(detail)));
        // Waits for layout so that the gallery has child views. The child at minus the first
        // visible position belongs to adapter position 0, the newest photo.
        TestDevice.idleUntil(() -> !gallery.isLayoutRequested());
        ImageView thumb = (ImageView) gallery.getChildAt(-gallery.getFirstVisiblePosition());
        TestDevice.idleUntil(() -> thumb.getDrawable() != null);
        // The thumbnail is 80x40, which keeps the 2:1 ratio of the 480x240 upload.
        assertEquals("80x40", size(thumb.getDrawable()));
    }

    @Test
    public void photosAreTurnedUprightByExifOrientationOrTheGallerysOrientationColumn() throws Exception {
        StoreDetailActivity detail = openStore(45.5152, -122.6784, "106");
        // Item 0 of the add-photo dialog starts the camera, and the provider's call records the
        // output file it was given.
        Intent camera = chooseAddPhotoAction(detail, 0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // Writes a 64x32 JPEG to that file and marks it rotated 90 degrees in EXIF. The server
        // then receives 32x64, with width and height swapped.
        ExifInterface exif = new ExifInterface(jpeg(MediaStoreProvider.file, 64, 32).getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        // no data back: the shot is in the file the camera was given; no confirmation
        shadowOf(detail).receiveResult(camera, Activity.RESULT_OK, null);
        awaitUpload();
        assertEquals(UPLOADED, ShadowToast.getTextOfLatestToast());
        assertEquals("32x64", served(newestPhotoUrl(detail)));

        // A 60x40 gallery image whose orientation column is 270 is turned to 40x60, both in the
        // preview and on the server.
        AlertDialog confirm = pickFromGallery(detail, 60, 40, 270);
        assertEquals("40x60", size(((ImageView) shadowOf(confirm).getView()).getDrawable()));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitUpload();
        assertEquals("40x60", served(newestPhotoUrl(detail)));

        // no orientation row for the image: sent as it is
        pickFromGallery(detail, 60, 40, -1).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitUpload();
        assertEquals("60x40", served(newestPhotoUrl(detail)));
    }

    @Test
    public void turningAPhotoTooSmallToScaleLeavesTheCallersBitmap() throws Exception {
        // Calls StorageHelper directly on a 40x30 JPEG marked rotate-90, with a limit of 80 that
        // neither side exceeds. The result is turned to 30x40, and src must not be recycled
        // because the caller still holds it.
        Context app = RuntimeEnvironment.getApplication();
        File file = jpeg(new File(app.getCacheDir(), "small.jpg"), 40, 30);
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        Bitmap src = BitmapFactory.decodeFile(file.getPath());
        Bitmap upright = new StorageHelper(app).scaleDownMaintainingRatioAndRotateIfNeeded(app, src, 80,
                Uri.fromFile(file));
        assertEquals("30x40", upright.getWidth() + "x" + upright.getHeight());
        assertFalse(src.isRecycled());
    }

    @Test
    public void failedUploadOffersARetryThatSendsThePhotoAgain() throws Exception {
        StoreDetailActivity detail = openStore(45.5152, -122.6784, "106");
        Intent camera = chooseAddPhotoAction(detail, 0);
        // the camera reports a shot it has not saved
        assertTrue(MediaStoreProvider.file.delete());
        // With the file gone, the upload fails and the failed_to_upload_photo_message dialog
        // appears.
        shadowOf(detail).receiveResult(camera, Activity.RESULT_OK, null);
        awaitUpload();

        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(detail.getString(R.string.failed_to_upload_photo_message), shadowOf(retry).getMessage());
        // Writing the file now lets Try again read and send it, so 48x40 reaches the server.
        jpeg(MediaStoreProvider.file, 48, 40);
        retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitUpload();

        assertEquals(UPLOADED, ShadowToast.getTextOfLatestToast());
        assertEquals("48x40", served(newestPhotoUrl(detail)));
    }

    @Test
    public void tappedPhotoIsShownFullSize() throws Exception {
        // Store 101 is opened near the Toronto fix, and its newest photo at gallery position 0 is
        // tapped.
        StoreDetailActivity detail = openStore(43.6535, -79.3841, "101");
        AdapterView<?> gallery = detail.findViewById(R.id.photo_gallery);
        String url = newestPhotoUrl(detail);
        gallery.performItemClick(null, 0, gallery.getItemIdAtPosition(0));

        Activity viewer = TestDevice.startNext(detail);
        View loading = viewer.findViewById(R.id.loading);
        // The loading view hides once the image has arrived. The shown drawable must then match
        // the size the server serves at the same url, and no error message shows.
        TestDevice.idleUntil(() -> loading.getVisibility() == View.GONE);
        assertEquals(served(url), size(((ImageView) viewer.findViewById(R.id.image)).getDrawable()));
        assertEquals(View.GONE, viewer.findViewById(R.id.error_message).getVisibility());
    }

    @Test
    public void viewerShowsItsErrorMessageForAUrlThatServesNothing() throws Exception {
        // This test does not use openStore, so it prepares the device itself and uses a bare
        // Activity to launch the viewer.
        TestDevice.prepare();
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        // A url under WebApi.BASE_URL that serves nothing. The viewer shows its error message,
        // hides loading and has no drawable.
        ImageViewerActivity.launch(app, WebApi.BASE_URL + "/photos/none.jpg");

        Activity viewer = TestDevice.startNext(app);
        View error = viewer.findViewById(R.id.error_message);
        TestDevice.idleUntil(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, viewer.findViewById(R.id.loading).getVisibility());
        assertNull(((ImageView) viewer.findViewById(R.id.image)).getDrawable());
    }

    /** Launches the app, delivers a fix, and opens the store from the list. */
    private static StoreDetailActivity openStore(double lat, double lng, String storeId) throws Exception {
        TestDevice.prepare();
        // Registers the provider for "media" and an input stream for IMAGE. The stream opens
        // whatever MediaStoreProvider.file holds at read time, and a missing file yields null
        // instead of a stream.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(
                MediaStoreProvider.IMAGE, () -> {
                    try {
                        return new FileInputStream(MediaStoreProvider.file);
                    } catch (FileNotFoundException e) {
                        return null;
                    }
                });
        ChocoListActivity list = TestDevice.openList();
        TestDevice.deliverFix(lat, lng, 10);
        ListView stores = list.getListView();
        // Waits until the store's row is in the adapter, then clicks its position to open the
        // detail screen.
        TestDevice.idleUntil(() -> position(stores, storeId) >= 0);
        int p = position(stores, storeId);
        stores.performItemClick(null, p, stores.getItemIdAtPosition(p));
        return (StoreDetailActivity) TestDevice.startNext(list);
    }

    private static int position(ListView stores, String storeId) {
        // The loop condition also checks for a null adapter, so -1 is returned both before the
        // list has an adapter and while the row is absent.
        for (int i = 0; stores.getAdapter() != null && i < stores.getAdapter().getCount(); i++) {
            Cursor c = (Cursor) stores.getAdapter().getItem(i);
            if (storeId.equals(c.getString(ChocoListActivity.PROJECTION.index("id")))) {
                return i;
            }
        }
        return -1;
    }

    /** Picks a JPEG from the gallery with the given orientation column; returns the confirmation. */
    private static AlertDialog pickFromGallery(StoreDetailActivity detail, int width, int height, int degrees)
            throws IOException {
        // Writes picked.jpg in the cache directory at the given size. A negative degrees value
        // leaves the orientation column without a row.
        MediaStoreProvider.file = jpeg(new File(detail.getCacheDir(), "picked.jpg"), width, height);
        MediaStoreProvider.orientation = degrees;
        Intent pick = chooseAddPhotoAction(detail, 1);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        shadowOf(detail).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(MediaStoreProvider.IMAGE));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Taps "Add a photo", picks the action and returns the intent it started. */
    private static Intent chooseAddPhotoAction(StoreDetailActivity detail, int item) {
        detail.findViewById(R.id.add_photo_clickable).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        return shadowOf(detail).getNextStartedActivity();
    }

    /** Runs a pending dialog click, then waits until the upload's progress dialog is gone. */
    private static void awaitUpload() {
        shadowOf(Looper.getMainLooper()).idle();
        // get throws if no ProgressDialog has been shown.
        Dialog progress = ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof ProgressDialog).findFirst().get();
        TestDevice.idleUntil(() -> !progress.isShowing());
    }

    private static String newestPhotoUrl(StoreDetailActivity detail) {
        AdapterView<?> gallery = detail.findViewById(R.id.photo_gallery);
        // Gallery position 0 holds the newest photo; its url column is returned.
        Cursor c = (Cursor) gallery.getItemAtPosition(0);
        return c.getString(c.getColumnIndexOrThrow("url"));
    }

    private static File jpeg(File file, int width, int height) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Writes a blank ARGB_8888 bitmap of the given size as a quality-90 JPEG, overwriting
            // the file, and returns the same file.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** Width x height of the image the store finder serves at url. */
    private static String served(String url) throws IOException {
        // Downloads the image and decodes it; only its width and height are compared.
        try (InputStream in = new URL(url).openStream()) {
            Bitmap b = BitmapFactory.decodeStream(in);
            return b.getWidth() + "x" + b.getHeight();
        }
    }

    private static String size(Drawable shown) {
        // Assumes a BitmapDrawable; any other drawable type throws ClassCastException.
        Bitmap b = ((BitmapDrawable) shown).getBitmap();
        return b.getWidth() + "x" + b.getHeight();
    }
}
