/*
 * Lists the app-wide preferences kept by SharedPreferencesManager, each with its storage key, its
 * default value as text and its expected Java type.
 */
package com.solvoto.free_retrieve_prod_2547.preferences;

/**
 * Enum of active Preferences.
 */
public enum AppPref implements Pref {
	CLICKED_PLUS_ONE_BUTTON("clicked_plus_one_button", "false", Boolean.class);
	private String	key, defValue;
	private Class	type;
	
	private AppPref(String key, String defValue, Class type) {
		this.key = key;
		this.defValue = defValue;
		this.type = type;
	}
	
	public String getKey() {
		return key;
	}
	
	public String getDefValue() {
		return defValue;
	}
	
	public Class getType() {
		return type;
	}
}
