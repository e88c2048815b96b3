/*
 * Stand-in for the axhive image cache library, which can't be had: the members the app calls.
 * It loads an image's bytes from its URL on a thread of its own, checks them against the MD5 it
 * is given (when one is given), and hands them to the callback.
 */
package com.axhive.cache.atlas;

import com.axhive.logging.LogFactory;
import com.google.inject.Singleton;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.security.MessageDigest;

@Singleton
public class ImageLoader {

	public interface LoadedCallback {
		/**
		 * @param result the image, or null when it could not be loaded.
		 */
		void loaded(ImageLoaderResult result);
	}

	public static class ImageLoaderResult {
		private final byte[] rawImage;

		public ImageLoaderResult(byte[] rawImage) {
			this.rawImage = rawImage;
		}

		public byte[] getRawImage() {
			return rawImage;
		}
	}

	/**
	 * @param name, fixSize and options are taken for the callers' form; images are kept as they come.
	 */
	public void asyncLoadImage(final String url, final String name, final String md5, boolean fixSize,
		final LoadedCallback callback, Object options) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				callback.loaded(load(url, md5));
			}
		}, "ImageLoader").start();
	}

	private ImageLoaderResult load(String url, String md5) {
		try {
			InputStream in = new URL(url).openStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, n);
				}
			} finally {
				in.close();
			}
			byte[] bytes = out.toByteArray();
			if (md5 != null && !md5.isEmpty()) {
				String actual = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
				if (!actual.equalsIgnoreCase(md5)) {
					LogFactory.get().e(ImageLoader.class, "MD5 mismatch for " + url);
					return null;
				}
			}
			return new ImageLoaderResult(bytes);
		} catch (Exception e) {
			LogFactory.get().e(ImageLoader.class, "Can't load " + url, e);
			return null;
		}
	}
}
