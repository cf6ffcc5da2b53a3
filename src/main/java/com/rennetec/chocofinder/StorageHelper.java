/*
 * Loads store photos into image views from a cache directory, downloading them when they are
 * missing or a refresh is forced. Every download writes the full-size original first and then
 * derives a scaled JPEG thumbnail, so a single fetch fills both cache entries for a URL. Disk hits
 * are decoded on the calling thread, while downloads run in an AsyncTask. The URL stored as the
 * view's tag lets a late result be dropped if the view has since been rebound. Separate helpers
 * give a fixed camera capture path and shrink a picked photo into a temp JPEG before upload.
 */
package com.rennetec.chocofinder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.ImageView;

import com.jalvetix.bespoke.base.AbstractStorageHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class StorageHelper extends AbstractStorageHelper {

	private static final String LOG_TAG = "StorageHelper";

	/**
	 * Long edge of a thumbnail in density-independent units; it is multiplied by screen density,
	 * so a density of 2.0 gives 160 pixels.
	 */
	protected static final int THUMB_LONG_EDGE = 80;

	public StorageHelper(Context context) {
		super(context);
	}

	public void loadImageThumbOrDownload(String url, ImageView imageView) {
		loadImageOrDownloadIfNeeded(url, imageView, false, true);
	}

	public void loadFullImageOrDownload(String url, ImageView imageView,
			boolean forceDownload) {
		loadImageOrDownloadIfNeeded(url, imageView, forceDownload, false);
	}

	private void loadImageOrDownloadIfNeeded(final String url,
			final ImageView imageView, boolean forceDownload,
			final boolean loadThumbnail) {
		final File orgFile = getDownloadedPhotoPath(url, false);
		final File thumbnailFile = getDownloadedPhotoPath(url, true);

		final File fileToLoad = loadThumbnail ? thumbnailFile :  orgFile;

		// The tag must be set before any async work, because onPostExecute compares it with the
		// URL to detect that a recycled view now shows a different store.
		imageView.setTag(url);
		// Cache hit: decode synchronously; on an IOException the error is logged and the view
		// keeps whatever image it had.
		if (!forceDownload && fileToLoad.exists()) {
			try {
				FileInputStream in = new FileInputStream(fileToLoad);
				Bitmap bm = BitmapFactory.decodeStream(in);
				in.close();
				imageView.setImageBitmap(bm);
			} catch (IOException e) {
				Log.e(LOG_TAG, "failed load file:" + fileToLoad, e);
			}
		} else {
			new AsyncTask<Void, Void, Bitmap>() {
				@Override
				protected Bitmap doInBackground(Void... params) {
					Bitmap result = null;
					try {
						URL u = new URL(url);
						// The original is always saved and re-read from disk, even when only the
						// thumbnail was asked for, so the thumbnail is built from the cached file.
						saveToFile(u.openStream(), orgFile);

						FileInputStream in = new FileInputStream(orgFile);
						Bitmap orgBitmap = BitmapFactory.decodeStream(in);
						in.close();

						Context context = imageView.getContext();
						float density = context.getResources()
								.getDisplayMetrics().density;
						int thumbLongEdge = (int) (density * THUMB_LONG_EDGE);
						Bitmap thumbBitmap = scaleDownMaintainingRatioAndRotateIfNeeded(
								context, orgBitmap, thumbLongEdge,
								Uri.fromFile(orgFile));
						FileOutputStream out = new FileOutputStream(thumbnailFile);
						thumbBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
						out.close();

						// Only the requested bitmap is kept; the other is recycled unless scaling
						// returned the same object, which must stay alive.
						if (loadThumbnail) {
							result = thumbBitmap;
							if (orgBitmap != thumbBitmap) {
								orgBitmap.recycle();
							}
						} else {
							result = orgBitmap;
							if (orgBitmap != thumbBitmap) {
								thumbBitmap.recycle();
							}
						}
					} catch (Exception e) {
						Log.e(LOG_TAG, "failed download file from:" + url
								+ " or load file:" + fileToLoad, e);
						// Any failure, network or decoding, yields null, so the view is left
						// unchanged.
						result = null;
					}
					return result;
				}

				@Override
				protected void onPostExecute(Bitmap result) {
					if ((result != null) && url.equals(imageView.getTag())) {
						imageView.setImageBitmap(result);
					}
				}
			}.execute();
		}
	}

	/**
	 * The thumbnail shares the original's cache name with ".thumb" appended.
	 */
	public File getDownloadedPhotoPath(String url, boolean isThumbnail) {
		File dir = getImageCacheDir();
		String filename = url2FileName(url);
		if (isThumbnail) {
			filename = filename + ".thumb";
		}

		return new File(dir, filename);
	}

	private File getImageCacheDir() {
		File dir = new File(getCacheDir(), "photos");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	/**
	 * Blocking variant for background callers: it fetches the original only (no thumbnail), skips
	 * the download when the file exists, and lets exceptions propagate.
	 */
	public Bitmap loadOrDownloadImage(String url) throws MalformedURLException,
			IOException, FileNotFoundException {
		File file = getDownloadedPhotoPath(url, false);
		if (!file.exists()) {
			URL u = new URL(url);
			saveToFile(u.openStream(), file);
		}
		FileInputStream in = new FileInputStream(file);
		Bitmap bm = BitmapFactory.decodeStream(in);
		in.close();
		return bm;
	}

	/**
	 * A fixed name means each capture overwrites the previous one.
	 */
	public File getTempCapturedPicturePath() {
		String filename = "chocofinder-temp-picture.jpg";
		return new File(Environment.getExternalStorageDirectory(), filename);
	}

	public File prepareForUpload(Context context, InputStream is, Uri uriPhoto)
			throws IOException {
		Bitmap src = BitmapFactory.decodeStream(is);

		Bitmap bmpToSave = src;
		// Make sure our intermediate scaled bitmap gets freed
		try {
			// 480 goes in the same size slot that receives the thumbnail long edge, so upload
			// images are bounded by 480 pixels.
			Bitmap scaled = scaleDownMaintainingRatioAndRotateIfNeeded(context,
					src, 480, uriPhoto);
			if (scaled != src) {
				src.recycle();
				bmpToSave = scaled;
			}
			// The same temp file is reused on every call, so callers must finish uploading before
			// preparing another photo.
			File tempFile = new File(getImageCacheDir(), "resizedTempFile.jpg");
			// Compress through JPEG into the temp file.
			FileOutputStream output = new FileOutputStream(tempFile);
			bmpToSave.compress(Bitmap.CompressFormat.JPEG, 100, output);
			output.flush();
			output.close();
			return tempFile;
		} finally {
			bmpToSave.recycle();
		}
	}
}
