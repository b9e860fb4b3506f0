/*
 * Parses optional Visits, Clients and VisitTypes arrays from a JSON object into three lists and
 * sends them through a Parcel. Its lookups return null when nothing matches, unlike IAppointment's
 * blank fallback objects.
 */
package com.dradavex.simplesalon.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class IChildVisitResultList implements Parcelable { 

	public List<IVisit> Visits = new ArrayList<IVisit>();
	public List<IClient> Clients = new ArrayList<IClient>();
	public List<IVisitType> VisitTypes = new ArrayList<IVisitType>();
  	
	/**
	 * An absent or non-array key leaves that list empty. Any element that is not an object, or
	 * that its constructor rejects, aborts the parse with an exception.
	 */
	public IChildVisitResultList(JSONObject j) throws Exception { 
		 
		JSONArray arr = j.optJSONArray("Visits");
		if (arr != null) {
		
			for(int x = 0;x<j.getJSONArray("Visits").length();x++) {
			  
				JSONObject visitJSON = j.getJSONArray("Visits").getJSONObject(x);				 
				Visits.add(new IVisit(visitJSON));	
			}
		}
		
		
		if (j.optJSONArray("Clients") != null) {
		
			for(int x = 0;x<j.getJSONArray("Clients").length();x++) {
			  
				JSONObject clientJSON = j.getJSONArray("Clients").getJSONObject(x);				 
				Clients.add(new IClient(clientJSON));	
			}
		}
		
		if (j.optJSONArray("VisitTypes") != null) {
		
			for(int x = 0;x<j.getJSONArray("VisitTypes").length();x++) {
			  
				JSONObject visitTypeJSON = j.getJSONArray("VisitTypes").getJSONObject(x);				 
				VisitTypes.add(new IVisitType(visitTypeJSON));	
			}
		}
  
		
		if (Visits == null) { Visits = new ArrayList<IVisit>();}  	
	}	

	
	
	/**
	 * Returns the first visit type with the given ID, or null when none matches, so callers must
	 * check the result.
	 */
	public IVisitType getVisitType(String vtID) {
		for(IVisitType vt:VisitTypes) {
			if(vt.VisitTypeID.equals(vtID)) { return vt;}
		}
		return null; 
	}

	/**
	 * Returns the first client with the given ID, or null when none matches. An entry whose
	 * ClientID is null makes the scan throw.
	 */
	public IClient getClient(String cID) {
		for(IClient c:Clients) {
			if(c.ClientID.equals(cID)) { return c;}
		}
		return null; 
	}

	
	public int describeContents() {
		return 0;
	} 	
	
	/**
	 * Lists come back in the order writeToParcel wrote them. A list written as null is read back
	 * as null, because nothing here replaces it with an empty list.
	 */
	private IChildVisitResultList(Parcel p) {
		this.Visits = p.createTypedArrayList(IVisit.CREATOR);
		this.Clients = p.createTypedArrayList(IClient.CREATOR);
		this.VisitTypes = p.createTypedArrayList(IVisitType.CREATOR);
		
	}
	
	public void writeToParcel(Parcel out, int flags) {
		out.writeTypedList(this.Visits);
		out.writeTypedList(this.Clients);
		out.writeTypedList(this.VisitTypes);
	} 

	 
	/**
	 * Leaves all three lists empty and ready for callers to fill.
	 */
	public IChildVisitResultList(){
		
	}


	public static final Parcelable.Creator<IChildVisitResultList> CREATOR = new Parcelable.Creator<IChildVisitResultList>() { 
		public IChildVisitResultList createFromParcel(Parcel in) {  
			return new IChildVisitResultList(in); 
		} 

		public IChildVisitResultList[] newArray(int size) {
			return new IChildVisitResultList[size]; 
		} 
	};

	
}
