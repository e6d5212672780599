/*
 * Keeps RetrievePref values in one properties file per environment under the app's files
 * directory. Reads go through getProperties, which loads the file into an in-memory cache. put
 * updates that cache and then rewrites the whole file on a background thread. Every public method
 * first saves the given Context, because locating the file needs it.
 */
package com.solvoto.free_retrieve_prod_2547.preferences;

import android.content.Context;
import android.util.Log;

import com.solvoto.free_retrieve_prod_2547.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * This class is responsible for application preferences. It stores all preferences in one properties file.
 * File, which contains all the preferences, is separated for each environment.
 * 
 */
public class RetrievePreferencesManager implements PreferencesManager<RetrievePref> {
	private static final String			FILE_NAME			= "config.properties";
	
	private static RetrievePreferencesManager	instance			= null;
	/**
	 * In-memory copy of the file's entries. All reads and puts go through it, and the background
	 * writer saves it whole.
	 */
	private Properties							cache				= new Properties();
	private Context								context;
	/**
	 * Resolved once and then reused, so the directory and environment lookup run only on the first
	 * file access.
	 */
	private File								propertiesFile		= null;
	
	protected RetrievePreferencesManager() {
	}
	
	public static RetrievePreferencesManager getInstance() {
		if (instance == null) {
			instance = new RetrievePreferencesManager();
		}
		return instance;
	}
	
	/**
	 * Stores the value as its toString text, so a later getInt or getBoolean parses that text; the
	 * value is not checked against pref's type. The write finishes later on another thread, so put
	 * returns before the data reaches disk.
	 */
	public PreferencesManager put(final RetrievePref pref, Object value, Context context) {
		this.context = context;
		if (pref == null || value == null) {
			throw new RuntimeException("pref or value is null");
		}
		Properties properties = getProperties();
		properties.put(pref.getKey(), value.toString());
		storeProperties();
		return this;
	}
	
	private void storeProperties() {
		new Thread() {
			public void run() {
				// One writer at a time, so two quick puts never write the file at once.
				synchronized (RetrievePreferencesManager.this) {
					try {
						FileOutputStream out = new FileOutputStream(getRetrievePreferencesFile());
						try {
							cache.store(out, "");
						} finally {
							out.close();
						}
					} catch (IOException e) {
						Log.e(RetrievePreferencesManager.class.getSimpleName(), "Could not store properties", e);
					}
				}
			}
		}.start();
	}
	
	/**
	 * Any stored text other than a case-insensitive "true" reads as false.
	 */
	public boolean getBoolean(RetrievePref pref, Context context) {
		this.context = context;
		if (pref.getType() != Boolean.class) {
			throw new RuntimeException("pref is not type Boolean");
		}
		Properties properties = getProperties();
		if (!properties.containsKey(pref.getKey())) {
			return Boolean.parseBoolean(pref.getDefValue());
		}
		Object ret = properties.get(pref.getKey());
		if (ret == null)
			return Boolean.parseBoolean(pref.getDefValue());
		else
			return Boolean.parseBoolean(ret.toString());
	}
	
	private Properties getProperties() {
		// An empty cache triggers a reload, so while the file has no entries every read reopens
		// it. An I/O failure here raises a RuntimeException instead of falling back to defaults.
		if (cache == null || cache.isEmpty()) {
			Properties properties = new Properties();
			try {
				FileInputStream in = new FileInputStream(getRetrievePreferencesFile());
				try {
					properties.load(in);
				} finally {
					in.close();
				}
			} catch (IOException e) {
				Log.e(RetrievePreferencesManager.class.getSimpleName(), "Could not load properties", e);
				throw new RuntimeException("Could not load properties", e);
			}
			cache = properties;
		}
		return cache;
	}
	
	/**
	 * Stored text that is not a decimal int, such as "abc" saved through put, makes
	 * Integer.parseInt throw NumberFormatException.
	 */
	public int getInt(RetrievePref pref, Context context) {
		this.context = context;
		if (pref.getType() != Integer.class) {
			throw new RuntimeException("pref is not type Integer");
		}
		Properties properties = getProperties();
		if (!properties.containsKey(pref.getKey())) {
			return Integer.parseInt(pref.getDefValue());
		}
		Object ret = properties.get(pref.getKey());
		if (ret == null)
			return Integer.parseInt(pref.getDefValue());
		else
			return Integer.parseInt(ret.toString());
	}
	
	public String getString(RetrievePref pref, Context context) {
		this.context = context;
		if (pref.getType() != String.class) {
			throw new RuntimeException("pref is not type String");
		}
		Properties properties = getProperties();
		if (!properties.containsKey(pref.getKey())) {
			return pref.getDefValue();
		}
		Object ret = properties.get(pref.getKey());
		if (ret == null)
			return pref.getDefValue();
		else
			return ret.toString();
	}
	
	private File getRetrievePreferencesFile() throws IOException {
		if (propertiesFile != null) {
			return propertiesFile;
		}
		// The app's own storage: the file holds the account's e-mail and auth key.
		File root = context.getFilesDir();
		File retrieveDir = new File(root, PreferencesManager.RETRIEVE_DIR_NAME);
		
		// The environment name comes from a string resource and is lowercased, so a value of
		// Staging gives staging-config.properties.
		String env = context.getString(R.string.guide_env).toLowerCase();
		String fileName = String.format("%s-%s", env, FILE_NAME);
		File file = new File(retrieveDir, fileName);
		// Builds the directory chain first, because createNewFile fails when the parent directory
		// is missing.
		file.getParentFile().mkdirs();
		if (!file.exists()) {
			boolean newFile = file.createNewFile();
			if (!newFile) {
				throw new RuntimeException("Failed to create required file.", new IOException(file.getAbsolutePath()));
			}
			if (!file.exists()) {
				throw new RuntimeException("Failed to access required file.", new IOException(file.getAbsolutePath()));
			}
		}
		propertiesFile = file;
		return propertiesFile;
	}
	
}
