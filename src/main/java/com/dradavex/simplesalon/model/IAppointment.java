/*
 * Holds one appointment-book view parsed from a JSON object: its date range, time range, slot
 * interval and display settings, plus seven lists of operators, visits, clients, visit types,
 * visit flags, rosters and roster types. ID lookups scan their list and return the first match.
 * getVisitType and getClient return a new blank object when nothing matches, while the flag,
 * roster type and operator lookups return null. transferVisit moves a visit in from another
 * instance along with the client and visit type it needs. The instance can also be sent through an
 * Android Parcel, and the parcel constructor reads fields in exactly the order writeToParcel
 * writes them.
 */
package com.dradavex.simplesalon.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class IAppointment implements Parcelable {
	public String ViewType = "";
	public String StartDate = "";
	public String EndDate = "";
	public String CurrentDate = "";
	public double StartTime = 0;
	public double EndTime = 0; 
	public int Interval = 0;
	public String NameDisplay = "";
	public String PageType = "";
	public int PageTypeID = 1;
	public boolean AutomaticRosterOff = false;
	public int SecondsUntilFirstAppointment = 0; 
	public boolean SlickFeePaymentDetailsRequired = false;

	public List<IOperator> Operators = new ArrayList<IOperator>();
	public List<IVisit> Visits = new ArrayList<IVisit>();
	public List<IClient> Clients = new ArrayList<IClient>();
	public List<IVisitType> VisitTypes = new ArrayList<IVisitType>();
	public List<IVisitFlag> VisitFlags = new ArrayList<IVisitFlag>();
	public List<IRoster> Rosters = new ArrayList<IRoster>();
	public List<IRosterType> RosterTypes = new ArrayList<IRosterType>();


	/**
	 * getString, getInt and getBoolean throw when their key is missing or of the wrong type, so
	 * all ten of those keys are required. StartTime and EndTime come from optDouble and become NaN
	 * when absent, and SlickFeePaymentDetailsRequired defaults to false.
	 */
	public IAppointment(JSONObject j) throws Exception { 
		
		ViewType = j.getString("ViewType"); 
		StartDate = j.getString("StartDate"); 
		EndDate = j.getString("EndDate"); 
		CurrentDate = j.getString("CurrentDate");
		StartTime = j.optDouble("StartTime"); 
		EndTime = j.optDouble("EndTime"); 
		Interval = j.getInt("Interval"); 
		NameDisplay = j.getString("NameDisplay"); 
		PageType = j.getString("PageType");
		PageTypeID = j.getInt("PageTypeID");
		
		AutomaticRosterOff = j.getBoolean("AutomaticRosterOff"); 
		SecondsUntilFirstAppointment = j.getInt("SecondsUntilFirstAppointment"); 
		SlickFeePaymentDetailsRequired = j.optBoolean("SlickFeePaymentDetailsRequired");

		// Each list key is optional, and an absent or non-array value leaves the list empty. Every
		// element must be a JSON object, and any exception from an element constructor aborts the
		// whole parse.
		if (j.optJSONArray("Operators") != null) { 
			for (int x = 0; x<j.getJSONArray("Operators").length(); x++) {
		  
				JSONObject operatorJSON = j.getJSONArray("Operators").getJSONObject(x); 
				Operators.add(new IOperator(operatorJSON)); 
			
			}
		}

		if (j.optJSONArray("Visits") != null) { 		
			for (int x = 0; x<j.getJSONArray("Visits").length(); x++) {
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
		
		if (j.optJSONArray("VisitFlags") != null) { 
			for(int x = 0;x<j.getJSONArray("VisitFlags").length();x++) {
		  
				JSONObject visitFlagJSON = j.getJSONArray("VisitFlags").getJSONObject(x);				 
				VisitFlags.add(new IVisitFlag(visitFlagJSON));	
			}
		}

		if (j.optJSONArray("Rosters") != null) { 		
			for (int x = 0; x<j.getJSONArray("Rosters").length(); x++) {
				JSONObject rosterJSON = j.getJSONArray("Rosters").getJSONObject(x);				 
				Rosters.add(new IRoster(rosterJSON));
			}
		}

		if(j.optJSONArray("RosterTypes") != null) { 
			for (int x = 0; x<j.getJSONArray("RosterTypes").length(); x++) {
				JSONObject rosterTypeJSON = j.getJSONArray("RosterTypes").getJSONObject(x);				 
				RosterTypes.add(new IRosterType(rosterTypeJSON));
			}
		}

		
		if (Visits == null) { Visits = new ArrayList<IVisit>();}   
	}	

	/**
	 * With duplicate IDs the earlier entry wins. The fallback is a new unlisted object, so callers
	 * cannot tell "missing" by a null check.
	 */
	public IVisitType getVisitType(String vtID) {
		for(IVisitType vt:VisitTypes) {
			if(vt.VisitTypeID.equals(vtID)) { return vt;}
		}
		
		return new IVisitType(); 
	}

	public IClient getClient(String cID) {
		for(IClient c:Clients) {
			if(c.ClientID.equals(cID)) { return c;}
		}
		return new IClient(); 
	}

	/**
	 * Unlike getVisitType and getClient, this returns null when no flag has the given ID, so
	 * callers must check for null.
	 */
	public IVisitFlag getVisitFlag(int vfID) {
		for(IVisitFlag vf:VisitFlags) {
			if(vf.VisitFlagID == vfID) { return vf;}
		}		
		return null; 
	}
	
	/**
	 * Calling name.equals means a null name throws, while a flag whose Name is null simply never
	 * matches.
	 */
	public IVisitFlag getVisitFlagWithName(String name) {
		for(IVisitFlag vf:VisitFlags) {
			if(name.equals(vf.Name)) { return vf;}
		}		
		return null; 
	}
	
	public IRosterType getRosterType(String id) {
		for(IRosterType t:RosterTypes) {
			if (t.RosterTypeID.equals(id)) { return t;}
		}
		return null; 
	}

	public IOperator operatorForID(String id) {
		for (IOperator operator: Operators) {
			if (operator.OperatorID.equals(id)) { return operator; }
		}
		return null;
	}
	
	/**
	 * The visit is appended unconditionally, so transferring the same visit twice lists it twice.
	 * The client and visit type are added by reference, so both instances then share those
	 * objects.
	 */
	public void transferVisit(IVisit v, IAppointment oldParent) {
		Visits.add(v); 
		
		IClient c = oldParent.getClient(v.ClientID);  
		
		// getClient and getVisitType return a blank entry when nothing matches, and a blank one is
		// not copied.
		if(c.ClientID.length() > 0) { 
			IClient present = getClient(v.ClientID); 
			
			if(present == null || present.ClientID.length() == 0) { 
				Clients.add(c); 
			} 
			
		} 
		
		IVisitType vt = oldParent.getVisitType(v.VisitTypeID); 
		
		if(vt.VisitTypeID.length() > 0) { 
			IVisitType present = getVisitType(v.VisitTypeID); 
			
			if(present == null || present.VisitTypeID.length() == 0) { 
				VisitTypes.add(vt); 
			} 
		}
		
	}
	
	/**
	 * SlickFeeAmount is checked against the literal text "null" as well as null and empty. For
	 * example, amounts null, "", "null", "12.50" give true at the fourth visit.
	 */
	public boolean hasFees() { 
		for(IVisit v:Visits) {  
			if(v.SlickFeeAmount != null && v.SlickFeeAmount.length()>0 && !"null".equals(v.SlickFeeAmount)) {				
				return true; 
			} 
		}
		
		return false; 
	}
	
	public int describeContents() {
		return 0;
	} 	
	
	/**
	 * The Boolean casts unbox the values writeValue stored, so the parcel must come from
	 * writeToParcel. Only Visits is replaced by an empty list when it is read back as null.
	 */
	private IAppointment(Parcel parcel) {

		this.ViewType = parcel.readString(); 
		this.StartDate = parcel.readString(); 
		this.EndDate = parcel.readString(); 
		this.CurrentDate = parcel.readString();
		this.StartTime = parcel.readDouble(); 
		this.EndTime = parcel.readDouble(); 
		this.Interval = parcel.readInt(); 
		this.NameDisplay = parcel.readString(); 
		this.PageType = parcel.readString();
		this.PageTypeID = parcel.readInt();
		this.AutomaticRosterOff = (Boolean)parcel.readValue(null);
		this.SecondsUntilFirstAppointment = parcel.readInt();
		this.SlickFeePaymentDetailsRequired = (Boolean)parcel.readValue(null);

		this.Operators = parcel.createTypedArrayList(IOperator.CREATOR); 
		this.Visits = parcel.createTypedArrayList(IVisit.CREATOR);
		this.Clients = parcel.createTypedArrayList(IClient.CREATOR); 
		this.VisitTypes = parcel.createTypedArrayList(IVisitType.CREATOR);
		this.VisitFlags = parcel.createTypedArrayList(IVisitFlag.CREATOR);
		this.Rosters = parcel.createTypedArrayList(IRoster.CREATOR); 
		this.RosterTypes = parcel.createTypedArrayList(IRosterType.CREATOR);
		
		if (Visits == null) { Visits = new ArrayList<IVisit>(); }
	}
	
	/**
	 * Changing this write order without changing the parcel constructor's read order in step
	 * shifts every later field.
	 */
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(ViewType); 
		out.writeString(StartDate); 
		out.writeString(EndDate); 
		out.writeString(CurrentDate); 
		out.writeDouble(StartTime); 
		out.writeDouble(EndTime); 
		out.writeInt(Interval); 
		out.writeString(NameDisplay); 
		out.writeString(PageType);
		out.writeInt(PageTypeID);
		out.writeValue(AutomaticRosterOff);
		out.writeInt(SecondsUntilFirstAppointment);
		out.writeValue(SlickFeePaymentDetailsRequired);

		out.writeTypedList(Operators); 
		out.writeTypedList(Visits); 
		out.writeTypedList(Clients); 
		out.writeTypedList(VisitTypes); 
		out.writeTypedList(VisitFlags);
		out.writeTypedList(Rosters); 
		out.writeTypedList(RosterTypes);
	} 

	/**
	 * Android rebuilds Parcelable objects through a static field that must be named CREATOR.
	 */
	public static final Parcelable.Creator<IAppointment> CREATOR = new Parcelable.Creator<IAppointment>() { 
		public IAppointment createFromParcel(Parcel in) {  
			return new IAppointment(in); 
		} 

		public IAppointment[] newArray(int size) {
			return new IAppointment[size]; 
		} 
	};


	
}
