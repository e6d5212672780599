/*
 * Named, ordered group of guides. getGuides hands out the list itself, so Library's lookups see
 * guides added later, and callers can change the list directly.
 */
package com.solvoto.free_retrieve_prod_2547.model;

import java.util.ArrayList;
import java.util.List;

public class Shelf {

	private String name;
	private int order;
	final List<Guide> guides = new ArrayList();

	public String getName(){
		return this.name;
	}

	public Shelf withName(String name){
		this.name = name;
		return this;
	}

	public Shelf addGuide(Guide guide){
		this.guides.add(guide);
		return this;
	}

	public List<Guide> getGuides(){
		return this.guides;
	}

	public int getOrder() {
		return order;
	}

	public Shelf withOrder(int order) {
		this.order = order;
		return this;
	}
	
}
