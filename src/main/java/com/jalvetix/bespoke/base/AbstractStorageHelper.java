package com.jalvetix.bespoke.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import com.jalvetix.bespoke.base.media.ExifHelper;
import com.jalvetix.bespoke.base.media.ExifHelperFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class AbstractStorageHelper {

	private Context mContext;

	public AbstractStorageHelper(Context context) {
		mContext = context;
	}

	/**
	 * 取得存放application cache的location，为/data/data/{package}/cache。
	 * 
	 * @return application cache数据存放位置。
	 */
	public File getCacheDir() {
		return mContext.getCacheDir();
	}

	/**
	 * 把一个url转换为对应合法的文本文件名。
	 * 
	 * @param url要转换的字符串，可以是一个url。
	 * @return 返回同数据名。对特殊字符，把特殊字符转换为下划线。
	 */
	protected String url2FileName(String url) {
		if (url != null && url.trim().length() > 0) {
			return url.replaceAll("\\/|\\:|@|\\?|&|=", "_");
		} else {
			return null;
		}
	}

	/**
	 * Overwrites path and closes only the output stream. The caller still owns and must close is.
	 */
	protected void saveToFile(InputStream is, File path) throws IOException {
		FileOutputStream writer = null;
		try {
			writer = new FileOutputStream(path);
			byte[] buffer = new byte[1024];
			while (true) {
				int byteCount = is.read(buffer);
				// A read of 0 bytes writes nothing and loops. Only -1 ends the copy.
				if (byteCount >= 0) {
					writer.write(buffer, 0, byteCount);
				} else {
					break;
				}
			}
			writer.flush();
		} finally {
			if (writer != null) {
				writer.close();
			}
		}
	}

	/**
	 * Helper method to scale down a bitmap maintaining the aspect ratio and
	 * adjust its orientation. The method will scale bitmap down so it can be
	 * drawn fully on longer side.
	 * <p/>
	 * Caller takes care of managing bitmap and calling recycle() when needed.
	 * 
	 * @param src
	 *            bitmap to scale.
	 * @param longSide
	 *            length in pixels of longer side to scale bitmap to.
	 * @return scaled bitmap
	 */
	public Bitmap scaleDownMaintainingRatioAndRotateIfNeeded(
			Context context, Bitmap src, int longSide, Uri uriPhoto) {
		int origH = src.getHeight();
		int origW = src.getWidth();
		int scaleToH;
		int scaleToW;
		Bitmap scaledSrc = src;
		Bitmap rotatedSrc;
		ExifHelper exif;
		int rotate = 0;

		// Square images take the height branch. Example: 4000x3000 with longSide 1000 gives
		// 1000x750.
		if (origW > origH) {
			scaleToW = longSide;
			scaleToH = (int) (((float) origH) / origW * scaleToW);
		} else {
			scaleToH = longSide;
			scaleToW = (int) (((float) origW) / origH * scaleToH);
		}
		// Only the width is compared. If it is not larger than the target, the bitmap keeps its
		// original size.
		if (origW > scaleToW) {
			scaledSrc = Bitmap.createScaledBitmap(src, scaleToW, scaleToH,
					false);
		}

		exif = ExifHelperFactory.newInstance(context, uriPhoto);
		int orientation = exif.getOrientation();
		// Only the three pure rotations are handled. Flipped or undefined orientations leave the
		// image unrotated.
		switch (orientation) {
		case ExifInterface.ORIENTATION_ROTATE_90:
			rotate = 90;
			break;
		case ExifInterface.ORIENTATION_ROTATE_180:
			rotate = 180;
			break;
		case ExifInterface.ORIENTATION_ROTATE_270:
			rotate = 270;
			break;
		default:
			rotate = 0;
		}

		rotatedSrc = scaledSrc;
		if (rotate != 0) {
			Matrix matrix = new Matrix();
			matrix.postRotate(rotate);
			rotatedSrc = Bitmap.createBitmap(scaledSrc, 0, 0,
					scaledSrc.getWidth(), scaledSrc.getHeight(), matrix, false);
			// Only an intermediate scaled bitmap is recycled; src stays the caller's. Without
			// rotation, the scaled bitmap is returned, src itself if not scaled.
			if (scaledSrc != src) {
				scaledSrc.recycle();
			}
		}

		return rotatedSrc;
	}
}
