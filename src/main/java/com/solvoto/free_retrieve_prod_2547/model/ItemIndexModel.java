/*
 * Mutable pair of an item and an int index. The with-methods change the same instance and return
 * it as the raw ItemIndexModel type.
 */
package com.solvoto.free_retrieve_prod_2547.model;

public class ItemIndexModel<T> {

	private T item;
	private int index;

	public ItemIndexModel(T item, int index){
		this.item = item;
		this.index = index;
	}

	public ItemIndexModel withItem(T item){
		this.item = item;
		return this;
	}

	public ItemIndexModel withIndex(int index){
		this.index = index;
		return this;
	}

	public T getItem(){
		return this.item;
	}

	public int getIndex(){
		return this.index;
	}

}
