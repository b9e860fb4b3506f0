/*
 * Visit flag with a numeric ID and a name, built blank, from JSON where both keys are required, or
 * from a Parcel through CREATOR.
 */
package com.dradavex.simplesalon.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class IVisitFlag implements Parcelable {
	public int VisitFlagID;
	public String Name;

	public static final Parcelable.Creator<IVisitFlag> CREATOR = new Parcelable.Creator<IVisitFlag>() {
		public IVisitFlag createFromParcel(Parcel in) {
			return new IVisitFlag(in);
		}

		public IVisitFlag[] newArray(int size) {
			return new IVisitFlag[size];
		}
	};

	private IVisitFlag(Parcel in) {
		this.VisitFlagID = in.readInt();
		this.Name = in.readString();
	}

	public IVisitFlag() {
		this.VisitFlagID = 0;
		this.Name = "";
	}

	public IVisitFlag(JSONObject data) throws Exception {
		this.VisitFlagID = data.getInt("VisitFlagID");
		this.Name = data.getString("Name");
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Order must match the Parcel constructor: ID first, then name.
		dest.writeInt(this.VisitFlagID);
		dest.writeString(this.Name);
	}
}
