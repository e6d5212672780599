/*
 * Holds an ordered list of shelves and answers guide lookups across them. getGuidesByShelfName
 * either merges every shelf through a title-sorted set or copies one shelf's guides sorted by
 * their order field. findGuideById scans that same merged set. Each call builds a new list, so
 * later shelf changes do not alter a list already returned.
 */
package com.solvoto.free_retrieve_prod_2547.model;

import com.solvoto.free_retrieve_prod_2547.KnowledgeApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

public class Library {

	final List<Shelf> shelves = new ArrayList();

	public Library addShelf(Shelf shelf){
		this.shelves.add(shelf);
		return this;
	}

	public List<Shelf> getShelves(){
		return this.shelves;
	}

	/**
	 * shelfTitle must be non-null. The ALL_KNOWLEDGE match ignores case, and an unknown shelf name
	 * yields an empty list rather than null.
	 */
	public List<Guide> getGuidesByShelfName(String shelfTitle){
		List<Guide> guides = new ArrayList();

		// get all the guides
		if(shelfTitle.equalsIgnoreCase(KnowledgeApp.ALL_KNOWLEDGE))
			guides.addAll(getAllGuidesSortedByTitle());
		else{
			Shelf shelf = findShelfByName(shelfTitle);
			if(shelf != null){
				guides.addAll(shelf.getGuides());
				Collections.sort(guides, new Comparator<Guide>(){
					@Override
					public int compare(Guide lhs, Guide rhs) {
						// Ascending by order, so a guide with order 1 sorts before one with order
						// 3.
						return lhs.getOrder() - rhs.getOrder();
					}
				});
			}
		}
		
		return guides;
	}
	
	private List<Guide> getAllGuidesSortedByTitle(){
		// The TreeSet compares by title, then id, so a guide on several shelves collapses to one
		// entry and two guides with equal titles both stay. A null title throws NullPointerException.
		SortedSet<Guide> guides = new TreeSet(new Comparator<Guide>(){
			@Override
			public int compare(Guide lhs, Guide rhs) {
				int byTitle = lhs.getTitle().compareTo(rhs.getTitle());
				return byTitle != 0 ? byTitle : lhs.getId() - rhs.getId();
			}
		});
		
		for(Shelf shelf : shelves)
			guides.addAll(shelf.getGuides());
		
		return new ArrayList(guides);
	}

	private Shelf findShelfByName(String shelfTitle) {
		for(Shelf shelf : shelves)
			if(shelf.getName().equalsIgnoreCase(shelfTitle))
				return shelf;
		return null;
	}
	
	/**
	 * Rebuilds the whole merged set on each call and then scans it. Returns null when no shelf
	 * holds the id.
	 */
	public Guide findGuideById(int guideId){
		for(Guide g : getAllGuidesSortedByTitle())
			if(g.getId() == guideId)
				return g;
		
		return null;
	}
}
