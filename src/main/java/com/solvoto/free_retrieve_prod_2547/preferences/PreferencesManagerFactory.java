/*
 * Lazily creates and caches one manager per preference family: RetrievePref goes to the
 * properties-file manager and AppPref to the SharedPreferences one. These objects are separate
 * from those cached by each manager's own getInstance.
 */
package com.solvoto.free_retrieve_prod_2547.preferences;

/**
 * Initializes Preference Managers.
 */
public class PreferencesManagerFactory {
	private static PreferencesManager	sharedInstance		= null;
	private static PreferencesManager	appInstance			= null;
	
	protected PreferencesManagerFactory() {
	}
	
	public static PreferencesManager<RetrievePref> getSharedInstance() {
		if (sharedInstance == null) {
			sharedInstance = new RetrievePreferencesManager();
		}
		return sharedInstance;
	}
	
	public static PreferencesManager<AppPref> getAppInstance() {
		if (appInstance == null) {
			appInstance = new SharedPreferencesManager();
		}
		return appInstance;
	}
}
