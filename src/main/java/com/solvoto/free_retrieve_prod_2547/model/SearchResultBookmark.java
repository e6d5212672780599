/*
 * Label plus an int time for a bookmark inside a search result, set through chained with-methods.
 */
package com.solvoto.free_retrieve_prod_2547.model;

public class SearchResultBookmark {

	private String label;
	private int time;
	
	public SearchResultBookmark withLabel(String label){
		this.label = label;
		return this;
	}
	public SearchResultBookmark withTime(int time){
		this.time = time;
		return this;
	}
	public String getLabel() {
		return label;
	}
	public int getTime() {
		return time;
	}
	
	
}
