/*
 * Shows a message dialog with one OK button; its null listener means a press simply closes it.
 */
package com.mirabex.tunekast3.utils;

import android.app.AlertDialog;
import android.content.Context;

import com.mirabex.tunekast3.R;

public class DialogUtils {

	public static void showMessageBox(Context context, String text) {
		new AlertDialog.Builder(context).setMessage(text).setPositiveButton(R.string.ok_button, null).show();
	}
}
