package com.mirabex.tunekast3.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class MirabexAppUtils {

	/**
	 * Decodes raw image bytes into a bitmap that the system may not purge. Returns null for no
	 * bytes or bytes that are not an image.
	 */
	public static Bitmap loadNonPurgeableBitmap(byte[] rawImage) {
		if (rawImage == null || rawImage.length == 0) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPurgeable = false;
		return BitmapFactory.decodeByteArray(rawImage, 0, rawImage.length, options);
	}
}
