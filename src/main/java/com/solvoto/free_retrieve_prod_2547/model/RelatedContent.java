/*
 * Describes another guide that can be shown as related content: store links, cover, description,
 * owned and installed flags, and a collection of pages. fromJson builds one from a JSON string. It
 * sets owned from the app's library when the app acts as a library, and converts each entry of an
 * optional pages array through JsonHelper. isAppInstalled asks IsAppInstalledHelper about the
 * Google Play package name.
 */
package com.solvoto.free_retrieve_prod_2547.model;

import com.solvoto.free_retrieve_prod_2547.KnowledgeApp;
import com.solvoto.free_retrieve_prod_2547.MainGuideActivity;
import com.solvoto.free_retrieve_prod_2547.helper.IsAppInstalledHelper;
import com.solvoto.free_retrieve_prod_2547.helper.JsonHelper;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RelatedContent {
	
	/**
	 * Matched against Library.findGuideById to decide ownership.
	 */
	private int guideId;
	private String title;
	private String coverImageUrl;
	private String description;
	private String youtubeUrl;
	private String knowledgeAppStoreUrl;
	private String googlePlayUrl;
	private String googlePlayPackage;
	private String iTunesUrl;
	private boolean owned;
	private boolean installed;
	/**
	 * Live collection returned by getPages, and fromJson appends to it directly.
	 */
	private Collection<Video> pages = new ArrayList();
	
	public RelatedContent withGuideId(int guideId){
		this.guideId = guideId;
		return this;
	}
	
	public RelatedContent withTitle(String title){
		this.title = title;
		return this;
	}
	
	public RelatedContent withCoverImageUrl(String coverImageUrl){
		this.coverImageUrl = coverImageUrl;
		return this;
	}
	
	public RelatedContent withDescription(String description){
		this.description = description;
		return this;
	}
	
	public RelatedContent withYoutubeUrl(String youtubeUrl){
		this.youtubeUrl = youtubeUrl;
		return this;
	}
	
	public RelatedContent withKnowledgeAppStoreUrl(String knowledgeAppStoreUrl) {
		this.knowledgeAppStoreUrl = knowledgeAppStoreUrl;
		return this;
	}
	
	public RelatedContent withGooglePlayUrl(String googlePlayUrl){
		this.googlePlayUrl = googlePlayUrl;
		return this;
	}
	
	public RelatedContent withGooglePlayPackage(String googlePlayPackage){
		this.googlePlayPackage = googlePlayPackage;
		return this;
	}

	public RelatedContent withItunesUrl(String itunesUrl){
		this.iTunesUrl = itunesUrl;
		return this;
	}

	public String getTitle(){
		return this.title;
	}
	
	public String getComparableName(){
		return getTitle();
	}
	
	public RelatedContent withOwned(boolean owned){
		this.owned = owned;
		return this;
	}
	
	public int getGuideId() {
		return guideId;
	}

	public String getCoverImageUrl() {
		return coverImageUrl;
	}

	public String getDescription() {
		return description;
	}

	public String getYoutubeUrl() {
		return youtubeUrl;
	}

	public String getKnowledgeAppStoreUrl() {
		return knowledgeAppStoreUrl;
	}

	public String getGooglePlayUrl() {
		return googlePlayUrl;
	}

	public String getGooglePlayPackage() {
		return googlePlayPackage;
	}

	public String getiTunesUrl() {
		return iTunesUrl;
	}

	public boolean isOwned(){
		return owned;
	}
	
	public RelatedContent withInstalled(boolean isInstalled){
		this.installed = isInstalled;
		return this;
	}
	
	public boolean isInstalled(){
		return this.installed;
	}

	public Collection<Video> getPages() {
		return pages;
	}
	
	public boolean isAppInstalled(MainGuideActivity mainGuideActivity){
		// Short-circuit order matters here: a null or empty package, or a null activity, returns
		// false before the helper is called.
		return getGooglePlayPackage() != null && 
				getGooglePlayPackage().length() != 0 && 
				mainGuideActivity != null && 
				IsAppInstalledHelper.isPackageInstalled(getGooglePlayPackage(), mainGuideActivity);
	}

	public static RelatedContent fromJson(String content, MainGuideActivity mainGuideActivity) {
		try{
			JSONObject jsonObject = new JSONObject(content);		
			// Every key read here is required, so a missing key or a wrong type throws
			// JSONException. iTunesUrl and installed are not read from the JSON and stay null and
			// false.
			RelatedContent relatedContent = new RelatedContent()
				.withGuideId(jsonObject.getInt("guideId"))
				.withTitle(jsonObject.getString("title"))
				.withDescription(jsonObject.getString("description"))
				.withCoverImageUrl(jsonObject.getString("coverImageUrl"))
				.withYoutubeUrl(jsonObject.getString("youtubeUrl"))
				.withKnowledgeAppStoreUrl(jsonObject.getString("knowledgeAppStoreUrl"))
				.withGooglePlayUrl(jsonObject.getString("googlePlayUrl"))
				.withGooglePlayPackage(jsonObject.getString("googlePlayPackage"))
				.withOwned(false);
			
			KnowledgeApp knowledgeApp = KnowledgeApp.getInstance(mainGuideActivity);
			
			// Outside library mode, owned stays false. In library mode, owned is true only when
			// the library exists and findGuideById finds guideId.
			if(knowledgeApp.isActAsLibrary())
				relatedContent.withOwned(knowledgeApp.getLibrary() != null && knowledgeApp.getLibrary().findGuideById(relatedContent.getGuideId()) != null);
			
			// pages is optional, and without it the pages collection stays empty. Each entry must
			// be a JSON object, or getJSONObject throws.
			if(jsonObject.has("pages")){
				JSONArray pagesJsonArray = jsonObject.getJSONArray("pages");
				JsonHelper jsonHelper = new JsonHelper(mainGuideActivity);
				if(pagesJsonArray.length() > 0)
					for (int i = 0; i < pagesJsonArray.length(); i++) {
						JSONObject pageJsonObject = pagesJsonArray.getJSONObject(i);
						Video p = jsonHelper.getVideo(pageJsonObject);
						relatedContent.getPages().add(p);
					}
			}
			
			return relatedContent;
		}
		catch(JSONException jsonError){
			// Callers see a RuntimeException whose cause is the JSONException, so no checked
			// exception leaves this method.
			throw new RuntimeException(jsonError);
		}
	}

}
