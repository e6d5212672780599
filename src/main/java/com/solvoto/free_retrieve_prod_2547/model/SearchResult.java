/*
 * Holds one search hit: result and book ids, title, description, images, a highlighted text
 * fragment and a list of timed bookmarks, filled through chained with-methods. withFragment
 * rewrites the highlight markup as it stores it. Equality and hashing use only id and bookId, so
 * the same result from one book compares equal whatever its other fields hold.
 */
package com.solvoto.free_retrieve_prod_2547.model;

import java.util.ArrayList;
import java.util.List;

public class SearchResult {
	
	private int id;
	private int bookId;
	private String title;
	private String description;
	private String imageUrl;
	private boolean hasAudioResults;
	private String fragment;
	private String guideImageUrl;
	private String guideTitle;
	private String contentMatchFragment;
	/**
	 * Live list returned by getBookmarks, and addBookmark appends to it in call order.
	 */
	private List<SearchResultBookmark> bookmarks = new ArrayList<SearchResultBookmark>();
	
	public SearchResult withId(int id){
		this.id = id;
		return this;
	}
	public SearchResult withTitle(String title){
		this.title = title;
		return this;
	}
	public SearchResult withDescription(String description){
		this.description = description;
		return this;
	}
	public SearchResult withBookId(int bookId){
		this.bookId = bookId;
		return this;
	}
	public SearchResult withImageUrl(String imageUrl){
		this.imageUrl = imageUrl;
		return this;
	}
	
	public SearchResult withFragment(String htmlFragment){
		// The lazy (.*?) makes each highlight span end at its own closing tag, so "<span
		// class='highlight'>cat</span> or <span class='highlight'>dog</span>" becomes
		// "<em>cat</em> or <em>dog</em>". Only this exact single-quoted form matches, and a null
		// fragment throws NullPointerException.
		this.fragment = htmlFragment.replaceAll("<span class='highlight'>(.*?)<\\/span>", "<em>$1</em>");
		return this;
	}
	
	public SearchResult withHasAudioResults(boolean hasAudioResults){
		this.hasAudioResults = hasAudioResults;
		return this;
	}
	
	public SearchResult addBookmark(String label, int time){
		this.bookmarks.add(new SearchResultBookmark().withLabel(label).withTime(time));
		return this;
	}
	
	public int getId() {
		return id;
	}
	public String getTitle() {
		return title;
	}
	public String getDescription() {
		return description;
	}
	public int getBookId() {
		return bookId;
	}
	public String getImageUrl() {
		return imageUrl;
	}
	public String getFragment() {
		return fragment;
	}
	
	public boolean isHasAudioResults() {
		return hasAudioResults;
	}
	public List<SearchResultBookmark> getBookmarks() {
		return bookmarks;
	}
	
	public String getGuideImageUrl() {
		return guideImageUrl;
	}
	public SearchResult withGuideImageUrl(String guideImageUrl) {
		this.guideImageUrl = guideImageUrl;
		return this;
	}
	public String getGuideTitle() {
		return guideTitle;
	}
	public SearchResult withGuideTitle(String guideTitle) {
		this.guideTitle = guideTitle;
		return this;
	}
	public SearchResult withContentMatchFragment(String contentMatchFragment){
		this.contentMatchFragment = contentMatchFragment;
		return this;
	}
	public String getContentMatchFragment() {
		return contentMatchFragment;
	}
	
	@Override
	public boolean equals(Object o) {
		if(this == o) return true;
		if(o == null || getClass() != o.getClass()) return false;

		SearchResult that = (SearchResult) o;

		if(bookId != that.bookId) return false;
		if(id != that.id) return false;

		return true;
	}

	@Override
	public int hashCode() {
		// Example: id 2 and bookId 5 give 31 * 2 + 5 = 67. Objects that are equal under equals
		// always share this value.
		int result = id;
		result = 31 * result + bookId;
		return result;
	}
}
