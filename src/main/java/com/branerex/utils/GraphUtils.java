/*
 * Sizes and decodes images for display. loadBitmap reads all the bytes, decodes only their bounds,
 * fits them with adjustImageSize and picks a power-of-two sample size with calculateInSampleSize.
 * It then decodes for real and returns a drawable whose bounds are the fitted size. createBitmap
 * is separate: it makes a scaled and rotated copy of an existing bitmap.
 */
package com.branerex.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.branerex.BraneRexApplication;
import com.velmelia.common.utils.StreamUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Image sizing and decoding helpers.
 */
public final class GraphUtils {

	private GraphUtils() {
	}

	/**
	 * Bounds at (0,0) that fit an image into maxW x maxH keeping its aspect ratio, and are at least
	 * minW x minH. A 0x0 image (missing) gets the minimum size.
	 */
	public static Rect adjustImageSize(int imgW, int imgH, int maxW, int maxH, int minW, int minH) {
		if (imgW <= 0 || imgH <= 0) {
			return new Rect(0, 0, minW, minH);
		}
		// Scale starts at 1 and only ever shrinks, so an image smaller than the limits is never
		// enlarged.
		float scale = 1f;
		// A non-positive limit means no limit on that axis. Example: 800x600 into 400x400 gives
		// scale min(400/800, 400/600) = 0.5, so the bounds are 400x300.
		if (maxW > 0 && imgW > maxW) {
			scale = Math.min(scale, (float) maxW / imgW);
		}
		if (maxH > 0 && imgH > maxH) {
			scale = Math.min(scale, (float) maxH / imgH);
		}
		// The minimum is applied after rounding, so for tiny results the aspect ratio can change.
		int width = Math.max(minW, Math.round(imgW * scale));
		int height = Math.max(minH, Math.round(imgH * scale));
		return new Rect(0, 0, width, height);
	}

	/**
	 * The largest power of two that keeps the decoded image at least reqW x reqH.
	 */
	public static int calculateInSampleSize(int width, int height, int reqWidth, int reqHeight) {
		int inSampleSize = 1;
		// A non-positive request means decoding at full size.
		if (reqWidth <= 0 || reqHeight <= 0) {
			return inSampleSize;
		}
		if (height > reqHeight || width > reqWidth) {
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;
			// Example: 4000x3000 with request 1000x750 halves to 2000x1500. Sample 2 still fits
			// (2000 >= 1000, 1500 >= 750), and so does 4 (1000 >= 1000, 750 >= 750). At 8 the
			// width 500 is too small, so the result is 4 and the decode is 1000x750.
			while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}

	public static Drawable loadBitmap(String path, int maxWidth, int maxHeight) throws IOException {
		InputStream is = new FileInputStream(path);
		// The file stream is closed in finally, even when decoding throws.
		try {
			return loadBitmap(is, maxWidth, maxHeight);
		} finally {
			is.close();
		}
	}

	/**
	 * Decodes the image sampled down to about maxWidth x maxHeight; the drawable's bounds are the
	 * image fitted into that size. Throws IOException when the data is no image.
	 */
	public static Drawable loadBitmap(InputStream is, int maxWidth, int maxHeight) throws IOException {
		// The whole stream is read into memory so it can be decoded twice, once for bounds and
		// once for pixels.
		byte[] data = StreamUtils.toByteArray(is);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, no bitmap is produced. Only outWidth and outHeight are
		// filled, and they stay non-positive when the bytes don't decode.
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			throw new IOException("Not an image");
		}
		// A minimum of 1x1 keeps the bounds from ever being empty.
		Rect bounds = adjustImageSize(options.outWidth, options.outHeight, maxWidth, maxHeight, 1, 1);
		options.inJustDecodeBounds = false;
		// The sample size is taken from the original and fitted sizes, so the decoded bitmap can
		// still be larger than the bounds. The drawable is then drawn scaled into those bounds.
		options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight, bounds.width(), bounds.height());
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
		if (bitmap == null) {
			throw new IOException("Failed to decode image");
		}
		BitmapDrawable drawable = new BitmapDrawable(BraneRexApplication.getContext().getResources(), bitmap);
		drawable.setBounds(bounds);
		return drawable;
	}

	/**
	 * A copy of the bitmap scaled by scale and rotated by degrees.
	 */
	public static Bitmap createBitmap(Bitmap source, float scale, float degrees) {
		Matrix matrix = new Matrix();
		// Scaling is applied before rotation, both about the origin. createBitmap then sizes the
		// result to hold the rotated image, and the final true filters the pixels.
		matrix.postScale(scale, scale);
		matrix.postRotate(degrees);
		return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
	}
}
