/*
 * Serializable value holder for a labelled position, pairing a numeric seconds value with a
 * separate time string. The with-methods return this, so all three fields can be set in one
 * chained expression, and any field left unset stays null or 0.0.
 */
package com.solvoto.free_retrieve_prod_2547.model;

import java.io.Serializable;

public class Bookmark implements Serializable {
	private static final long serialVersionUID = 2L;
	
	private String label;
	private double seconds;
	private String time;
	
	public Bookmark withLabel(String label){
		this.label = label;
		return this;
	}
	public Bookmark withSeconds(double seconds){
		this.seconds = seconds;
		return this;
	}
	public Bookmark withTime(String time){
		this.time = time;
		return this;
	}
	
	public static long getSerialVersionUID() {
		return serialVersionUID;
	}
	public String getLabel() {
		return label;
	}
	public double getSeconds() {
		return seconds;
	}
	public String getTime() {
		return time;
	}
	
}
