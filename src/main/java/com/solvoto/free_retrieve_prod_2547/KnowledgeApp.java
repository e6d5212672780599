package com.solvoto.free_retrieve_prod_2547;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.solvoto.free_retrieve_prod_2547.model.Library;
import com.solvoto.free_retrieve_prod_2547.preferences.PreferencesManager;
import com.solvoto.free_retrieve_prod_2547.preferences.PreferencesManagerFactory;
import com.solvoto.free_retrieve_prod_2547.preferences.RetrievePref;

import org.json.JSONObject;

/**
 * Top class for the Android App. Abstracts much of the work by giving any
 * activity the ability to target guides, libraries, guide pages, inline images
 * and inline widgets that other activies require to function together.
 */
public class KnowledgeApp extends Application {

	public static final String EXTRA_SHORTCUT_GUIDE_ID = "android.intent.extra.SHORTCUT_GUIDE_ID";

	public static final String ALL_KNOWLEDGE = "All Knowledge";

	private static KnowledgeApp instance = null;
	private final Context context;

	// Used for specifying the guide or library to target this guide.
	// Allows reuse of the guide/library activities and classes.
	private String guideEndpoint;
	private int libId;
	private int guideId;
	private String guideControlCode;

	/**
	 * Returns null until getInstance(Context) has run.
	 */
	protected static KnowledgeApp getInstance() {
		return instance;
	}

	private String guideTitle;
	/**
	 * The current guide title. Used to change title dynamically from changing
	 * guides outside of IKA.
	 */
	private String currentGuideTitle;

	private String libraryQuery;
	public String getLibraryQuery() {
		return libraryQuery;
	}

	public String getLibraryQueryShelf() {
		return libraryQueryShelf;
	}

	private String libraryQueryShelf;
	private Library library = new Library();

	/**
	 * If true, then act as an embedded library rather than an embedded guide. 
	 * For library embedding.
	 */
	private boolean actAsLibrary;

	/**
	 * Lazy singleton, not synchronized; the context from the first call is kept and later contexts
	 * are ignored.
	 */
	public static KnowledgeApp getInstance(Context context) {
		if (instance == null) {
			instance = new KnowledgeApp(context);
		}
		return instance;
	}

	/**
	 * Direct construction does not register the singleton.
	 */
	public KnowledgeApp(Context context) {
		this.context = context;
		initializeState();
	}

	private void initializeState() {
		// Values come from string resources; parseInt throws NumberFormatException if guide_lib_id
		// or guide_id is not an integer.
		this.actAsLibrary = Boolean.parseBoolean(context.getString(R.string.act_as_library));
		this.guideEndpoint = context.getString(R.string.guide_endpoint);
		this.libId = Integer.parseInt(context.getString(R.string.guide_lib_id));
		this.guideId = Integer.parseInt(context.getString(R.string.guide_id));
		this.guideControlCode = context.getString(R.string.guide_cc);
		this.guideTitle = context.getString(R.string.app_name);
		// Zero means no guide is configured, so the saved last guide is left alone.
		if (this.guideId != 0) {
			putLastGuideViewed(this.guideId);
		}
	}

	/**
	 * For subclassed activities.
	 * 
	 * @return
	 */
	public Context getContext() {
		return this.context;
	}

	/**
	 * Sets the guide title.
	 * 
	 * @param title
	 * @return
	 */
	public KnowledgeApp putGuideTitle(String title) {
		this.guideTitle = title;
		return this;
	}

	/**
	 * See if we should act as a library instead of a guide.
	 * @return
	 */
	public boolean isActAsLibrary() {
		return this.actAsLibrary;
	}

	public String getGuideEndpoint() {
		return guideEndpoint;
	}

	public int getLibId() {
		return libId;
	}

	public int getGuideId() {
		return guideId;
	}

	public String getGuideControlCode() {
		return guideControlCode;
	}

	/**
	 * Sets the guide title, id, and control code from an outside source.
	 * 
	 * @param guideId
	 * @param guideTitle
	 * @param guideControlCode
	 * @return 
	 */
	public KnowledgeApp setGuide(int guideId, String guideTitle, String guideControlCode) {
		this.guideId = guideId;
		// Only currentGuideTitle changes; guideTitle keeps the value from resources or
		// putGuideTitle.
		currentGuideTitle = guideTitle;
		this.guideControlCode = guideControlCode;
		if (guideId != 0) {
			putLastGuideViewed(guideId);
		}
		return this;
	}

	public String getCurrentGuideTitle() {
		return currentGuideTitle;
	}

	/**
	 * Call to get the current email associated with this user.
	 * 
	 * @return
	 */
	public String getAccountEmail() {
		return PreferencesManagerFactory.getSharedInstance().getString(RetrievePref.ACCOUNT_EMAIL, this.context);
	}

	/**
	 * Get the authentication token for the guide.
	 * 
	 * @return
	 */
	public String getAccountAuth() {
		return PreferencesManagerFactory.getSharedInstance().getString(RetrievePref.ACCOUNT_AUTH, this.context);
	}

	/**
	 * Get the account user id.
	 * 
	 * @return
	 */
	public int getAccountUserId() {
		return PreferencesManagerFactory.getSharedInstance().getInt(RetrievePref.ACCOUNT_USER_ID, this.context);
	}

	/**
	 * Get the last library source url that was used to load a library.
	 * 
	 * @return
	 */
	public String getLastLibraryUrl() {
		return PreferencesManagerFactory.getSharedInstance().getString(RetrievePref.LAST_LIBRARY_URL, this.context);
	}

	/**
	 * Last library json source.
	 * 
	 * @return
	 */
	public String getLastLibraryJson() {
		return PreferencesManagerFactory.getSharedInstance().getString(RetrievePref.LAST_LIBRARY_JSON, this.context);
	}

	/**
	 * The last guide viewed.
	 * 
	 * @return
	 */
	public int getLastGuideViewed() {
		return PreferencesManagerFactory.getSharedInstance().getInt(RetrievePref.LAST_GUIDE_VIEWED, this.context);
	}

	/**
	 * Save the account's email to the preferences.
	 * 
	 * @param accountEmail
	 * @return
	 */
	public KnowledgeApp putAccountEmail(String accountEmail) {
		PreferencesManagerFactory.getSharedInstance().put(RetrievePref.ACCOUNT_EMAIL, accountEmail, this.context);
		return this;
	}

	/**
	 * Save the account's auth to the preferences.
	 * 
	 * @param accountAuth
	 * @return
	 */
	public KnowledgeApp putAccountAuth(String accountAuth) {
		PreferencesManagerFactory.getSharedInstance().put(RetrievePref.ACCOUNT_AUTH, accountAuth, this.context);
		return this;
	}

	/**
	 * Save the account user id to the preferences.
	 * 
	 * @param accountUserId
	 * @return
	 */
	public KnowledgeApp putAccountUserId(int accountUserId) {
		PreferencesManagerFactory.getSharedInstance().put(RetrievePref.ACCOUNT_USER_ID, accountUserId, this.context);
		return this;
	}

	/**
	 * Saves the library REST url that was used to load a library.
	 * 
	 * @param libraryUrl
	 * @return
	 */
	public KnowledgeApp putLastLibraryUrl(String libraryUrl) {
		PreferencesManagerFactory.getSharedInstance().put(RetrievePref.LAST_LIBRARY_URL, libraryUrl, this.context);
		return this;
	}

	/**
	 * Saves the json of the last loaded library.
	 * 
	 * @param libraryJson
	 * @return
	 */
	public KnowledgeApp putLastLibraryJson(String libraryJson) {
		PreferencesManagerFactory.getSharedInstance().put(RetrievePref.LAST_LIBRARY_JSON, libraryJson, this.context);
		return this;
	}

	/**
	 * Call every time a guide is viewed.
	 * 
	 * @param guideId
	 * @return 
	 */
	public KnowledgeApp putLastGuideViewed(int guideId) {
		// initializeState and setGuide call this for every nonzero guide id.
		PreferencesManagerFactory.getSharedInstance().put(RetrievePref.LAST_GUIDE_VIEWED, guideId, this.context);
		return this;
	}

	/**
	 * Must be called every time a page is viewed in a guide to log for the guide position restore.
	 * @param pageId
	 * @return 
	 *  
	 */
	public KnowledgeApp putLastPageViewedForCurrentGuide(final int pageId) {
		// The guide id is captured now, so a later setGuide does not redirect this deferred write.
		final int currentGuideId = this.getGuideId();
		// Non-positive guide ids are never recorded, and the getters return 0 for them.
		if (currentGuideId > 0) {
			// Handler needs a Looper on the calling thread, so call this from the main thread or
			// another looper thread; the message without a runnable reaches handleMessage after 50
			// ms.
			Handler h = new Handler() {

				@SuppressWarnings("synthetic-access")
				@Override
				public void handleMessage(Message msg) {
					try {
						PreferencesManager<RetrievePref> prefs = PreferencesManagerFactory.getSharedInstance();
						String currentGuidePageJson = prefs.getString(RetrievePref.LAST_PAGE_VIEWED_JSON, context);
						// Read-modify-write of a map from guide id to page id, both stored as
						// strings, e.g. guide 12 on page 34 gives {"12":"34"}; other guides'
						// entries are kept. If the stored value does not parse, the update is
						// silently dropped.
						JSONObject json = new JSONObject(currentGuidePageJson);
						json.put(String.valueOf(currentGuideId), String.valueOf(pageId));
						prefs.put(RetrievePref.LAST_PAGE_VIEWED_JSON, json.toString(), context);
					} catch (Exception e) {
					}
				}
			};
			h.postDelayed(null, 50);
		}
		return this;
	}
	
	/**
	 * Saves the playback time reached in the current guide for the guide position restore.
	 * @param seconds
	 * @return 
	 *  
	 */
	public KnowledgeApp putLastTimeViewedForCurrentGuide(final int seconds) {
		final int currentGuideId = this.getGuideId();
		if (currentGuideId > 0) {
			Handler h = new Handler() {

				@SuppressWarnings("synthetic-access")
				@Override
				public void handleMessage(Message msg) {
					try {
						PreferencesManager<RetrievePref> prefs = PreferencesManagerFactory.getSharedInstance();
						String currentGuideTimeJson = prefs.getString(RetrievePref.LAST_TIME_VIEWED_JSON, context);
						JSONObject json = new JSONObject(currentGuideTimeJson);
						// Same layout as the page map, with seconds as the value, e.g. guide 12 at
						// 95 s gives {"12":"95"}.
						json.put(String.valueOf(currentGuideId), String.valueOf(seconds));
						prefs.put(RetrievePref.LAST_TIME_VIEWED_JSON, json.toString(), context);
					} catch (Exception e) {
					}
				}
			};
			h.postDelayed(null, 50);
		}
		return this;
	}

	/**
	 * Gets the last page viewed for the current guide. Used for guide position resume.
	 */
	public int getLastPageViewedForCurrentGuide() {
		int currentGuideId = getGuideId();
		return getLastPageViewed(currentGuideId);
	}
	
	/**
	 * Return the page viewed for a specific guide. Used for guide position resume.
	 * @param guideId
	 * @return
	 */
	public int getLastPageViewed(int guideId) {
		// 0 is returned when there is no entry, the guide id is not positive, or the stored JSON
		// does not parse.
		int pageId = 0;
		if (guideId > 0) {
			String lastPageViewed = PreferencesManagerFactory.getSharedInstance().getString(RetrievePref.LAST_PAGE_VIEWED_JSON, this.context);
			try {
				JSONObject json = new JSONObject(lastPageViewed);
				String guideKey = String.valueOf(guideId);
				if (json.has(guideKey)) {
					// getInt also accepts the numeric strings written by
					// putLastPageViewedForCurrentGuide.
					pageId = json.getInt(guideKey);
				}
			} catch (Exception e) {
			}
		}
		return pageId;
	}
	
	/**
	 * Gets the last time viewed for the current guide. Used for guide position resume.
	 */
	public int getLastTimeViewedForCurrentGuide() {
		int currentGuideId = getGuideId();
		return getLastTimeViewed(currentGuideId);
	}
	
	/**
	 * Return the time viewed for a specific guide. Used for guide position resume.
	 * @param guideId
	 * @return
	 */
	public int getLastTimeViewed(int guideId) {
		// Same defaults and parsing as getLastPageViewed, applied to the time map.
		int seconds = 0;
		if (guideId > 0) {
			String lastTimeViewed = PreferencesManagerFactory.getSharedInstance().getString(RetrievePref.LAST_TIME_VIEWED_JSON, this.context);
			try {
				JSONObject json = new JSONObject(lastTimeViewed);
				String guideKey = String.valueOf(guideId);
				if (json.has(guideKey)) {
					seconds = json.getInt(guideKey);
				}
			} catch (Exception e) {
			}
		}
		return seconds;
	}

	/**
	 * Pass in library query to control the library that is filtered. Set query to null to clear.
	 * 
	 * @param query
	 * @return
	 */
	public KnowledgeApp withLibrarySearch(String query, String shelf) {
		this.libraryQuery = query;
		this.libraryQueryShelf = shelf;
		return this;
	}

	/**
	 * public so that the endpoints can reference the library.
	 * 
	 * @return
	 */
	public Library getLibrary() {
		return library;
	}

	public KnowledgeApp withLibrary(Library lib) {
		this.library = lib;
		return this;
	}
}
