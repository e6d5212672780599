/*
 * Keeps AppPref values in the default SharedPreferences for the given Context. put converts the
 * value according to the preference's declared type and commits at once. Each getter checks the
 * declared type and passes the parsed default, which SharedPreferences returns when the key is
 * absent.
 */
package com.solvoto.free_retrieve_prod_2547.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Stores application preferences in the default SharedPreferences.
 */
public class SharedPreferencesManager implements PreferencesManager<AppPref> {
	
	/**
	 * Cached by getInstance. PreferencesManagerFactory creates its own separate object, which
	 * reads the same SharedPreferences.
	 */
	private static PreferencesManager	instance	= null;
	
	protected SharedPreferencesManager() {
	}
	
	public static PreferencesManager getInstance() {
		if (instance == null) {
			instance = new SharedPreferencesManager();
		}
		return instance;
	}
	
	public PreferencesManager put(final AppPref pref, Object value, Context context) {
		if (pref == null || value == null) {
			throw new RuntimeException("pref or value is null");
		}
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		// check type
		if (pref.getType() == Boolean.class) {
			editor.putBoolean(pref.getKey(), Boolean.parseBoolean(value.toString()));
		} else if (pref.getType() == Integer.class) {
			editor.putInt(pref.getKey(), Integer.parseInt(value.toString()));
		} else if (pref.getType() == String.class) {
			editor.putString(pref.getKey(), value.toString());
		}
		// commit writes synchronously before put returns, and its success result is ignored.
		editor.commit();
		return this;
	}
	
	public boolean getBoolean(AppPref pref, Context context) {
		if (pref.getType() != Boolean.class) {
			throw new RuntimeException("pref is not type Boolean");
		}
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(pref.getKey(), Boolean.parseBoolean(pref.getDefValue()));
	}
	
	public int getInt(AppPref pref, Context context) {
		if (pref.getType() != Integer.class) {
			throw new RuntimeException("pref is not type Integer");
		}
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(pref.getKey(), Integer.parseInt(pref.getDefValue()));
	}
	
	public String getString(AppPref pref, Context context) {
		if (pref.getType() != String.class) {
			throw new RuntimeException("pref is not type String");
		}
		return PreferenceManager.getDefaultSharedPreferences(context).getString(pref.getKey(), pref.getDefValue());
	}
	
}
