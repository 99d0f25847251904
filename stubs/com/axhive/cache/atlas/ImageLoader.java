package com.axhive.cache.atlas;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

/**
 * Stand-in for the outside image cache: it reads the bytes at the URL on a background thread and
 * hands them to the callback, or null when they cannot be read. It caches nothing.
 */
public class ImageLoader {

	public interface LoadedCallback {
		void loaded(ImageLoaderResult imageLoaderResult);
	}

	public static class ImageLoaderResult {
		private final byte[] rawImage;

		ImageLoaderResult(byte[] rawImage) {
			this.rawImage = rawImage;
		}

		public byte[] getRawImage() {
			return rawImage;
		}
	}

	public void asyncLoadImage(final String url, String cacheKey, String md5, boolean keepInMemory,
			final LoadedCallback callback, Object tag) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				ImageLoaderResult result = null;
				try (InputStream in = new URL(url).openStream()) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] buffer = new byte[8192];
					for (int read; (read = in.read(buffer)) != -1;) {
						out.write(buffer, 0, read);
					}
					result = new ImageLoaderResult(out.toByteArray());
				} catch (Exception ex) {
					com.axhive.logging.LogFactory.get().e(ImageLoader.class, "Cannot load " + url, ex);
				}
				callback.loaded(result);
			}
		}, "ImageLoader").start();
	}
}
