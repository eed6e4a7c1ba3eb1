package com.fennoren.promanual;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Where pictures and videos are saved: a folder under DCIM chosen by name, or a document tree
 * picked through the system's folder picker when that is switched on.
 */
public class StorageUtils {
	private static final String SAVE_LOCATION_KEY = "preference_save_location";
	private static final String SAVE_LOCATION_SAF_KEY = "preference_save_location_saf";

	private final Context context;

	StorageUtils(Context context) {
		this.context = context;
	}

	private SharedPreferences getPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public File getSaveFolder() {
		File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		return new File(dcim, getPreferences().getString(SAVE_LOCATION_KEY, "Camera"));
	}

	public void setSaveLocation(String folderName) {
		getPreferences().edit().putString(SAVE_LOCATION_KEY, folderName).apply();
	}

	/**
	 * The document tree to save into, or null when the system picker isn't in use or nothing was
	 * picked.
	 */
	public Uri getTreeUriSAF() {
		String uri = getPreferences().getString(SAVE_LOCATION_SAF_KEY, "");
		boolean usingSAF = getPreferences().getBoolean(PrefKeys.getUsingSAFPreferenceKey(), false);
		return usingSAF && uri.length() > 0 ? Uri.parse(uri) : null;
	}

	public void setTreeUriSAF(Uri uri) {
		getPreferences().edit().putString(SAVE_LOCATION_SAF_KEY, uri.toString()).apply();
	}

	/**
	 * A name such as IMG_20260101_120000.jpg; a suffix keeps names unique within the save folder.
	 */
	public String createFileName(String prefix, String extension) {
		String base = prefix + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
		String name = base + extension;
		for (int i = 1; new File(getSaveFolder(), name).exists(); i++) {
			name = base + "_" + i + extension;
		}
		return name;
	}
}
