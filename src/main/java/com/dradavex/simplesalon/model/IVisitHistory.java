/*
 * Summary of a past visit: IDs, date, type name and display colour, operator and comments, all
 * kept as strings. It can be built blank, filled from JSON, or passed through a Parcel via
 * CREATOR.
 */
package com.dradavex.simplesalon.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class IVisitHistory implements Parcelable {
	public String VisitID;
	public String Date;
	public String ClientID;
	public String VisitTypeID;
	public String VisitTypeName;
	public String VisitTypeDisplayColour;
	public String OperatorID;
	public String Comments;

	/**
	 * Android uses this to rebuild instances and arrays, for example through createTypedArrayList
	 * in IVisitHistoryClient.
	 */
	public static final Parcelable.Creator<IVisitHistory> CREATOR = new Parcelable.Creator<IVisitHistory>() {
		public IVisitHistory createFromParcel(Parcel in) {
			return new IVisitHistory(in);
		}

		public IVisitHistory[] newArray(int size) {
			return new IVisitHistory[size];
		}
	};

	private IVisitHistory(Parcel in) {
		this.VisitID = in.readString();
		this.Date = in.readString();
		this.ClientID = in.readString();
		this.VisitTypeID = in.readString();
		this.VisitTypeName = in.readString();
		this.VisitTypeDisplayColour = in.readString();
		this.OperatorID = in.readString();
		this.Comments = in.readString();
	}

	public IVisitHistory() {
		this.VisitID = "";
		this.Date = "";
		this.ClientID = "";
		this.VisitTypeID = "";
		this.VisitTypeName = "";
		this.VisitTypeDisplayColour = "";
		this.OperatorID = "";
		this.Comments = "";
	}

	public IVisitHistory(JSONObject data) throws Exception {
		// get followed by toString accepts strings and numbers alike, so numeric 42 becomes "42",
		// and a JSON null becomes the text "null". A missing key throws JSONException and no
		// object is built.
		this.VisitID = data.get("VisitID").toString();
		this.Date = data.get("Date").toString();
		this.ClientID = data.get("ClientID").toString();
		this.VisitTypeID = data.get("VisitTypeID").toString();
		this.VisitTypeName = data.get("VisitTypeName").toString();
		this.VisitTypeDisplayColour = data.get("VisitTypeDisplayColour").toString();
		this.OperatorID = data.get("OperatorID").toString();
		this.Comments = data.get("Comments").toString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Same field order as the Parcel constructor reads; both must change together.
		dest.writeString(this.VisitID);
		dest.writeString(this.Date);
		dest.writeString(this.ClientID);
		dest.writeString(this.VisitTypeID);
		dest.writeString(this.VisitTypeName);
		dest.writeString(this.VisitTypeDisplayColour);
		dest.writeString(this.OperatorID);
		dest.writeString(this.Comments);
	}
}
