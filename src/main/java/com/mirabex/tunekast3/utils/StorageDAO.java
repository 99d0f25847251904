package com.mirabex.tunekast3.utils;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Keeps data as text, one entry for each class and parameter. Data never stored is read from the
 * asset of the same name that the app ships, when there is one. A class is restored through its
 * constructor that takes that text.
 */
@Singleton
public class StorageDAO {
	private final Application application;
	private final SharedPreferences preferences;

	@Inject
	public StorageDAO(Application application) {
		this.application = application;
		this.preferences = application.getSharedPreferences("storage", Context.MODE_PRIVATE);
	}

	public void storeDataWithParam(Object data, Object param) {
		preferences.edit().putString(getKey(data.getClass(), param), String.valueOf(data)).commit();
	}

	/**
	 * The stored data, or null when neither the store nor the assets hold it.
	 */
	public Object restoreDataWithParam(Class<?> type, Object param) {
		String key = getKey(type, param);
		try {
			String text = preferences.getString(key, null);
			if (text == null) {
				text = readAsset(key);
			}
			return type.getConstructor(String.class).newInstance(text);
		} catch (FileNotFoundException ex) {
			return null;
		} catch (Exception ex) {
			LogFactory.get().e(StorageDAO.class, "Cannot restore " + key, ex);
			return null;
		}
	}

	private String readAsset(String name) throws Exception {
		try (InputStream in = application.getAssets().open(name)) {
			return MirabexAppUtils.readText(in);
		}
	}

	private static String getKey(Class<?> type, Object param) {
		return type.getSimpleName() + "-" + param;
	}
}
