/*
 * Holds one video's metadata: title, author, description, SD and HD stream URLs, caption URLs per
 * language, a playback position and its bookmarks. Instances are built by chaining the
 * with-methods. Each one sets a field on this same object and returns it, so the chain keeps
 * working on one shared instance.
 */
package com.solvoto.free_retrieve_prod_2547.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Video implements Serializable {
	private static final long	serialVersionUID	= 1L;
	private String				englishCaptionsUrl, frenchCaptionsUrl, spanishCaptionsUrl;
	/**
	 * Title, author and description start as placeholder text. The SD, HD and caption URLs stay
	 * null until a with-method sets them.
	 */
	private String				title				= "Untitled", author = "Unknown", description = "No Description", sdUrl, hdUrl;
	/**
	 * Starts at zero; no range is checked when it is set.
	 */
	private int					position			= 0;
	private List<Bookmark>		bookmarks			= new ArrayList<Bookmark>();
	
	public String getTitle() {
		return title;
	}
	
	public String getAuthor() {
		return author;
	}
	
	public String getDescription() {
		return description;
	}
	
	public String getSdUrl() {
		return sdUrl;
	}
	
	public String getHdUrl() {
		return hdUrl;
	}
	
	public Video withTitle(String title) {
		this.title = title;
		return this;
	}
	
	public Video withAuthor(String author) {
		this.author = author;
		return this;
	}
	
	public Video withDescription(String description) {
		this.description = description;
		return this;
	}
	
	public Video withSDUrl(String url) {
		this.sdUrl = url;
		return this;
	}
	
	public Video withHDUrl(String url) {
		this.hdUrl = url;
		return this;
	}
	
	public int getPosition() {
		return position;
	}
	
	public Video withPosition(int position) {
		this.position = position;
		return this;
	}
	
	public Video withBookmark(Bookmark bookmark) {
		this.bookmarks.add(bookmark);
		return this;
	}
	
	/**
	 * Appends every element of the collection after the existing bookmarks, keeping duplicates.
	 */
	public Video withBookmarks(Collection<? extends Bookmark> collection) {
		this.bookmarks.addAll(collection);
		return this;
	}
	
	/**
	 * Returns the live list, so a caller that adds or removes entries changes this video.
	 */
	public List<Bookmark> getBookmarks() {
		return bookmarks;
	}
	
	public Video withEnglishCaptionsUrl(String englishCaptionsUrl) {
		this.englishCaptionsUrl = englishCaptionsUrl;
		return this;
	}
	
	public String getEnglishCaptionsUrl() {
		return englishCaptionsUrl;
	}
	
	public Video withSpanishCaptionsUrl(String spanishCaptionsUrl) {
		this.spanishCaptionsUrl = spanishCaptionsUrl;
		return this;
	}
	
	public String getSpanishCaptionsUrl() {
		return spanishCaptionsUrl;
	}
	
	public Video withFrenchCaptionsUrl(String frenchCaptionsUrl) {
		this.frenchCaptionsUrl = frenchCaptionsUrl;
		return this;
	}
	
	public String getFrenchCaptionsUrl() {
		return frenchCaptionsUrl;
	}
}
