package com.mirabex.tunekast3.controllers;

import android.content.Context;

/**
 * Holds the life cycle that the app's long-lived objects share.
 */
public class ObjectManager {

	public interface ManagedObject {
		void configure(Context context, Object param);

		void initialize(Context context, int mode);

		boolean isInitialized();

		void dispose();

		int getName();
	}
}
