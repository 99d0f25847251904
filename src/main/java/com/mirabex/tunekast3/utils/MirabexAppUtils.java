package com.mirabex.tunekast3.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class MirabexAppUtils {

	/**
	 * Decodes image bytes into a bitmap, or null when they are no image.
	 */
	public static Bitmap loadNonPurgeableBitmap(byte[] data) {
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}
}
