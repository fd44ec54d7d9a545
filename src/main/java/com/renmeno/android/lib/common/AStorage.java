/*
 * Backs the storage interface with the app's default SharedPreferences for string key/value pairs,
 * and with the app-private "files" directory and a temporary location for files.
 */
package com.renmeno.android.lib.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.renmeno.clientAPI.IFile;
import com.renmeno.clientAPI.IStorage;
import com.renmeno.exceptions.CTException;

public class AStorage implements IStorage {

	private Context m_context;
	private SharedPreferences m_preferences;

	public AStorage(Context context) {
		m_context = context;
		m_preferences = PreferenceManager.getDefaultSharedPreferences(m_context);
	}

	@Override
	public String getValueForKey(String key) throws CTException {
		// Returns null when the key has never been stored.
		return m_preferences.getString(key, null);
	}

	@Override
	public void storeValue(String key, String value) throws CTException {
		SharedPreferences.Editor editor = m_preferences.edit();
		editor.putString(key, value);
		// commit writes synchronously, so the value is persisted before storeValue returns.
		editor.commit();
	}

	@Override
	public IFile getSecureFileLocation(String requestedName, String attr)
			throws CTException {
		// The directory path already ends in a slash, so requestedName is expected to be a bare
		// file name.
		String fileToOpen = getSecureFileDirectory() + requestedName;
		AFile f = new AFile();
		f.open(fileToOpen, attr);
		return f;
	}

	@Override
	public String getSecureFileDirectory() throws CTException {
		return m_context.getDir("files", Context.MODE_PRIVATE).getAbsolutePath() + "/";

	}

	@Override
	public String getTempFileLocation(String requestedName) throws CTException {
		// Only builds a path string; no file is created here.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			return "/sdcard/" + requestedName;
		} else {
			return m_context.getCacheDir().getAbsolutePath() + "/" + requestedName;
		}
	}
}
