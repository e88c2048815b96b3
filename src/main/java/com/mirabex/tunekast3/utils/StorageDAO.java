package com.mirabex.tunekast3.utils;

import android.app.Application;

import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Restores the app's stored objects. An object of class C is stored as JSON in the app's files
 * folder as C's simple name plus ".json"; where none is stored, the copy shipped in the app's
 * assets under the same name is read. C is built by its constructor taking a JSONObject.
 */
@Singleton
public class StorageDAO {

	@Inject
	private Application application;

	/**
	 * @param param kept for the callers' form; the stored copy always wins over the shipped one.
	 * @return the restored object, or null when there is none or it cannot be read.
	 */
	public Object restoreDataWithParam(Class<?> type, Object param) {
		String name = type.getSimpleName() + ".json";
		try {
			File stored = new File(application.getFilesDir(), name);
			InputStream in = stored.exists() ? new FileInputStream(stored) : application.getAssets().open(name);
			JSONObject json = new JSONObject(new String(MirabexAppUtils.readFully(in), "UTF-8"));
			return type.getConstructor(JSONObject.class).newInstance(json);
		} catch (Exception e) {
			LogFactory.get().e(StorageDAO.class, "Can't restore " + name, e);
			return null;
		}
	}
}
