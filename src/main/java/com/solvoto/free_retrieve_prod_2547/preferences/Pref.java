/*
 * Describes one preference by its storage key, its default as text and its type.
 */
package com.solvoto.free_retrieve_prod_2547.preferences;

public interface Pref {
	public String getKey();
	
	public String getDefValue();
	
	public Class getType();
	
}
