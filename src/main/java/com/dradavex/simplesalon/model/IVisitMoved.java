/*
 * Result of a visit move request: a success flag, visit ID, message and error code, plus
 * alternative visits parsed from AvailableOptions.
 */
package com.dradavex.simplesalon.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class IVisitMoved {
	public boolean Result;
	public String VisitID;
	public String Message;
	public String ErrorCode;
	public List<IVisit> visits;

	public IVisitMoved() {
		this.Result = false;
		this.VisitID = "";
		this.Message = "";
		this.ErrorCode = "";
		visits = new ArrayList<IVisit>();
	}

	public IVisitMoved(JSONObject data) throws Exception {
		this.Result = false;
		this.VisitID = "";
		this.Message = "";
		this.ErrorCode = "";
		visits = new ArrayList<IVisit>();

		this.VisitID = data.getString("VisitID");
		// Result, VisitID, Message and ErrorCode are required keys.
		this.Result = data.getBoolean("Result");
		this.VisitID = data.getString("VisitID");
		this.Message = data.getString("Message");
		this.ErrorCode = data.getString("ErrorCode");

		// Without an AvailableOptions array the list stays empty; any entry that IVisit cannot
		// parse throws out of this constructor.
		if(data.optJSONArray("AvailableOptions") != null) {
			for(int i = 0; i < data.getJSONArray("AvailableOptions").length(); i++) {
				JSONObject visitData = data.getJSONArray("AvailableOptions").getJSONObject(i);
				this.visits.add(new IVisit(visitData));
			}
		}
	}
}
