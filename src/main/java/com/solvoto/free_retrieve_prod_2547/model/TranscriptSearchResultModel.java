/*
 * Represents one transcript search hit at a time offset inside a page of a guide, with plain and
 * HTML labels. fromJson reads every field from a JSON object except guideId, which the caller
 * supplies, and decides whether the hit should be shown.
 */
package com.solvoto.free_retrieve_prod_2547.model;

import org.json.JSONException;
import org.json.JSONObject;

public class TranscriptSearchResultModel {

	private int time;
	private String htmlLabel;
	private String label;
	private boolean isBookmark;
	private boolean shouldShow;
	private int pageId;
	private int guideId;

	public static TranscriptSearchResultModel fromJson(int guideId, String json) throws JSONException {
		return fromJson(guideId, new JSONObject(json));
	}

	public static TranscriptSearchResultModel fromJson(int guideId, JSONObject json) throws JSONException {
		// hits is optional and counts as 0 when absent.
		int hits = json.has("hits") ? json.getInt("hits") : 0;

		// A missing isBookmark, plaintext, html, seconds or pageId key throws JSONException to the
		// caller. shouldShow is true for every non-bookmark entry, and for a bookmark only when
		// hits is above 0. So isBookmark true with hits 0 gives false, and isBookmark false gives
		// true.
		return new TranscriptSearchResultModel()
			.withIsBookmark(json.getBoolean("isBookmark"))
			.withShouldShow((json.getBoolean("isBookmark") && hits > 0) || !json.getBoolean("isBookmark"))
			.withLabel(json.getString("plaintext"))
			.withHtmlLabel(json.getString("html"))
			.withTime(json.getInt("seconds"))
			.withPageId(json.getInt("pageId"))
			.withGuideId(guideId);
	}

	public int getTime() {
		return time;
	}

	public String getHtmlLabel() {
		return htmlLabel;
	}

	public String getLabel() {
		return label;
	}

	public boolean isBookmark() {
		return isBookmark;
	}

	public boolean isShouldShow() {
		return shouldShow;
	}

	public int getPageId() {
		return pageId;
	}

	public int getGuideId() {
		return guideId;
	}

	public TranscriptSearchResultModel withTime(int time) {
		this.time = time;
		return this;
	}

	public TranscriptSearchResultModel withHtmlLabel(String htmlLabel) {
		this.htmlLabel = htmlLabel;
		return this;
	}

	public TranscriptSearchResultModel withLabel(String label) {
		this.label = label;
		return this;
	}

	public TranscriptSearchResultModel withShouldShow(boolean shouldShow) {
		this.shouldShow = shouldShow;
		return this;
	}

	public TranscriptSearchResultModel withIsBookmark(boolean isBookmark) {
		this.isBookmark = isBookmark;
		return this;
	}

	public TranscriptSearchResultModel withGuideId(int guideId) {
		this.guideId = guideId;
		return this;
	}

	public TranscriptSearchResultModel withPageId(int pageId) {
		this.pageId = pageId;
		return this;
	}
}
