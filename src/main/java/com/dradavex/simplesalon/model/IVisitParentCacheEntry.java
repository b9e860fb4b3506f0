/*
 * Holds a mutable list of child visit type ID strings, starting empty.
 */
package com.dradavex.simplesalon.model;

import java.util.ArrayList;
import java.util.List;

public class IVisitParentCacheEntry {
	public List<String> childVisitTypeIDs;

	public IVisitParentCacheEntry() {
		childVisitTypeIDs = new ArrayList<String>();
	}
}
