/*
 * Shows a text toast over the given context; each call builds and shows a new toast, short or long
 * as chosen.
 */
package com.mirabex.tunekast3.utils;

import android.content.Context;
import android.widget.Toast;

public class CustomToast {

	public static void showToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * A toast that stays on screen longer.
	 */
	public static void showBigToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	}
}
