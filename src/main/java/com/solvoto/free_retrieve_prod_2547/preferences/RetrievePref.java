/*
 * Lists the preferences stored in the environment-specific properties file, each with its key,
 * default text and the type the typed getters check.
 */
package com.solvoto.free_retrieve_prod_2547.preferences;

/**
 * Enum of active Preferences.
 */
public enum RetrievePref implements Pref {
	/**
	 * When a key is absent, the matching getter parses the default: "false" becomes false, "0"
	 * becomes 0, most JSON entries start as "{}" and LAST_LIBRARY_JSON and the account strings
	 * start empty. LAST_PAGE_VIEWED_JSON is stored under last_guide_viewed_json, so changing a key
	 * leaves values already saved unreadable.
	 */
	HAS_SEEN_HOME_TUTORIAL("has_seen_home_tutorial", "false", Boolean.class), HAS_SEEN_VIDEO_TUTORIAL("has_seen_video_tutorial", "false", Boolean.class), HAS_SEEN_SEARCH_TUTORIAL("has_seen_search_tutorial", "false", Boolean.class), ACCOUNT_EMAIL(
			"account_email", "", String.class), ACCOUNT_AUTH("account_auth", "", String.class), ACCOUNT_USER_ID("account_user_id", "0", Integer.class), ADDED_TO_HOME_SCREEN("added_to_home_screen", "false", Boolean.class), QUALITY_HD("quality_hd", "false", Boolean.class), CAPTIONS(
			"captions", "", String.class), AUTOPLAY_NEXT_PAGE("autoplay_next_page", "true", Boolean.class), LAST_PAGE_VIEWED_JSON("last_guide_viewed_json", "{}", String.class), LAST_TIME_VIEWED_JSON("last_time_viewed_json", "{}", String.class), LAST_GUIDE_VIEWED("last_guide_viewed", "0",
			Integer.class), LAST_LIBRARY_URL("last_library_url", "", String.class), LAST_LIBRARY_JSON("last_library_json", "", String.class), LAST_RUN_JSON("last_run_json", "{}", String.class);
	
	private String	key, defValue;
	private Class	type;
	
	private RetrievePref(String key, String defValue, Class type) {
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
