/*
 * Visit category with an ID and a name; isSelected starts false and is never read from JSON.
 */
package com.dradavex.simplesalon.model;

import org.json.JSONObject;

public class IVisitCategory {
	public int VisitCategoryID;
	public String Name;

	public boolean isSelected;

	public IVisitCategory() {
		this.VisitCategoryID = 0;
		this.Name = "";
		this.isSelected = false;
	}

	public IVisitCategory(JSONObject data) throws Exception {
		// The JSON key is VisitTypeCategoryID.
		this.VisitCategoryID = data.getInt("VisitTypeCategoryID");
		this.Name = data.getString("Name");
	}
}
