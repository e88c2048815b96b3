package com.mirabex.tunekast3.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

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

	/**
	 * Reads the stream to its end and closes it.
	 */
	public static byte[] readFully(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
