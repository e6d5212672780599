/*
 * Declares typed reads and writes for preferences of type T. Every call takes a Context, which the
 * implementations use to reach their storage.
 */
package com.solvoto.free_retrieve_prod_2547.preferences;

import android.content.Context;

/**
 * Reads and writes typed application preferences.
 */
public interface PreferencesManager<T extends Pref> {
	public String RETRIEVE_DIR_NAME = "/Android/data/com.solvoto";
	
	PreferencesManager put(T pref, Object value, Context context);
	
	boolean getBoolean(T pref, Context context);
	
	int getInt(T pref, Context context);
	
	String getString(T pref, Context context);
}
