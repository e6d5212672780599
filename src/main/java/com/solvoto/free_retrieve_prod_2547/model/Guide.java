/*
 * Describes a guide by id, title, cover image URL and display order, built with chained
 * with-methods. Equality and hash code use the id alone, so two Guide objects with the same id but
 * different titles count as one in sets and maps.
 */
package com.solvoto.free_retrieve_prod_2547.model;

public class Guide {
	private int id;
	private String title;
	private String coverUrl;
	private int order;
	
	public Guide withId(int id){
		this.id = id;
		return this;
	}
	public Guide withOrder(int order){
		this.order = order;
		return this;
	}
	public Guide withTitle(String title){
		this.title = title;
		return this;
	}
	public Guide withImageUrl(String imageUrl){
		this.coverUrl = imageUrl;
		return this;
	}
	
	public int getId(){
		return this.id;
	}
	public String getTitle(){
		return this.title;
	}
	public String getCoverUrl(){
		return this.coverUrl;
	}
	public int getOrder() {
		return order;
	}
	
	@Override
	public boolean equals(Object o) {
		if(this == o) return true;
		if(o == null || getClass() != o.getClass()) return false;

		Guide guide = (Guide) o;

		if(id != guide.id) return false;

		return true;
	}

	@Override
	public int hashCode() {
		return id;
	}
}
