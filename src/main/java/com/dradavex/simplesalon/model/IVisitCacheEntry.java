/*
 * Holds one name string given to the constructor.
 */
package com.dradavex.simplesalon.model;

public class IVisitCacheEntry {
	public String name;

	public IVisitCacheEntry(String n) {
		name = n;
	}
}
