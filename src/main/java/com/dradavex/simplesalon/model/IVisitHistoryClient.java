/*
 * Bundles a client with that client's visit history, built from JSON or a Parcel. Parcelling
 * writes the list first and then the client, and the private constructor reads them back in that
 * order.
 */
package com.dradavex.simplesalon.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class IVisitHistoryClient implements Parcelable {
	public List<IVisitHistory> VisitHistory;
	public IClient Client;

	public static final Parcelable.Creator<IVisitHistoryClient> CREATOR = new Parcelable.Creator<IVisitHistoryClient>() {
		public IVisitHistoryClient createFromParcel(Parcel in) {
			return new IVisitHistoryClient(in);
		}

		public IVisitHistoryClient[] newArray(int size) {
			return new IVisitHistoryClient[size];
		}
	};

	private IVisitHistoryClient(Parcel in) {
		this.VisitHistory = new ArrayList<IVisitHistory>();
		// createTypedArrayList replaces the list made on the line before, rebuilding each entry
		// with IVisitHistory.CREATOR.
		this.VisitHistory = in.createTypedArrayList(IVisitHistory.CREATOR);
		this.Client = in.readParcelable(getClass().getClassLoader());
	}

	public IVisitHistoryClient() {
		this.VisitHistory = new ArrayList<IVisitHistory>();
		this.Client = new IClient();
	}

	public IVisitHistoryClient(JSONObject data) throws Exception {
		this.VisitHistory = new ArrayList<IVisitHistory>();
		// Client is required; a missing key throws before the history is read.
		this.Client = new IClient(data.getJSONObject("Client"));

		// the visit history array may be absent
		if(data.optJSONArray("VisitHistory") != null) {
			// Each array entry must be an object with all IVisitHistory keys, or the whole
			// construction throws.
			for(int i = 0; i < data.getJSONArray("VisitHistory").length(); i++) {
				JSONObject visitData = data.getJSONArray("VisitHistory").getJSONObject(i);
				this.VisitHistory.add(new IVisitHistory(visitData));
			}
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeTypedList(this.VisitHistory);
		dest.writeParcelable(this.Client, flags);
	}
}
