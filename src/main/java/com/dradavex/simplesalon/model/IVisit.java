/*
 * Represents one visit read from JSON, rebuilt from a Parcel or created blank, holding raw strings
 * for date and times plus client, type, operator, price and flags. updateDateValues parses those
 * strings into Date fields. Both the JSON and Parcel constructors call it last, so visitDate,
 * visitStartTime and visitEndTime are ready after them. The no-argument constructor leaves them
 * null until it is called. Static helpers match 24-hour "HH:mm" slot strings against visits'
 * 12-hour times, turn slots back into AM/PM form and copy one visit into another. toParams builds
 * the outgoing parameter map, and matches decides whether two instances are the same visit.
 */
package com.dradavex.simplesalon.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.dradavex.simplesalon.api.APIUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class IVisit implements Parcelable {
	public String VisitID;
	/**
	 * Raw date string as received; updateDateValues parses it into visitDate. In this class Date
	 * names both this field and java.util.Date, and Java tells them apart by context.
	 */
	public String Date;
	/**
	 * Start and end are 12-hour strings such as "1:30 PM"; updateDateValues turns them into
	 * visitStartTime and visitEndTime.
	 */
	public String Time;
	public String EndTime;
	public int Duration;
	public double Price;
	public String ClientID;
	public String ClientName;
	public String VisitTypeID;

	public String OperatorID;
	public String Flags;
	public boolean IsDoubleBooking;
	public boolean IsClass;
	public boolean IsTask;
	public boolean IsGroupParent;
	public String SlickFeeAmount;
	public String SlickFeeDesc;
	public String Comments;
	public boolean CommentsLocked;
	public boolean IsSlickUnconfirmed;
	public String RequestedVisitTypeID;
	public String VisitTypeName;

	/**
	 * Derived from Date, Time and EndTime by updateDateValues, with both times built on visitDate
	 * through APIUtils.dateAt; all three stay null after the no-argument constructor until that
	 * method runs.
	 */
	public Date visitDate;
	public Date visitStartTime;
	public Date visitEndTime;

	public boolean didChangeDays;
	public boolean didChangeOperator;

	/**
	 * Parcelable requires this static field so Android can rebuild instances and arrays; it
	 * delegates to the private Parcel constructor.
	 */
	public static final Parcelable.Creator<IVisit> CREATOR = new Parcelable.Creator<IVisit>() {
		public IVisit createFromParcel(Parcel in) {
			return new IVisit(in);
		}

		public IVisit[] newArray(int size) {
			return new IVisit[size];
		}
	};

	/**
	 * Reads fields in exactly the order writeToParcel writes them, and booleans come back from
	 * readValue as Boolean objects that are unboxed. RequestedVisitTypeID and VisitTypeName are
	 * not in the parcel, so they come back empty, and the Date fields are recomputed at the end.
	 */
	private IVisit(Parcel in) {
		this.VisitID = in.readString();
		this.Date = in.readString();
		this.Time = in.readString();
		this.EndTime = in.readString();
		this.Duration = in.readInt();
		this.Price = in.readDouble();
		this.ClientID = in.readString();
		this.ClientName = in.readString();
		this.VisitTypeID = in.readString();

		this.OperatorID = in.readString();
		this.Flags = in.readString();
		this.IsDoubleBooking = (Boolean)in.readValue(null);
		this.IsClass = (Boolean)in.readValue(null);
		this.IsTask = (Boolean)in.readValue(null);
		this.IsGroupParent = (Boolean)in.readValue(null);

		this.SlickFeeAmount = in.readString();
		this.SlickFeeDesc = in.readString();
		this.Comments = in.readString();
		this.CommentsLocked = (Boolean)in.readValue(null);
		this.IsSlickUnconfirmed = (Boolean)in.readValue(null);
		this.RequestedVisitTypeID = "";
		this.VisitTypeName = "";

		updateDateValues();
	}

	public IVisit() {
		this.VisitID = "";
		this.Date = "";
		this.Time = "";
		this.EndTime = "";
		this.Duration = 0;
		this.Price = 0;
		this.ClientID = "";
		this.ClientName = "";
		this.VisitTypeID = "";

		this.OperatorID = "";
		this.Flags = "";
		this.IsDoubleBooking = false;
		this.IsClass = false;
		this.IsTask = false;
		this.IsGroupParent = false;

		this.SlickFeeAmount = "";
		this.SlickFeeDesc = "";
		this.Comments = "";
		this.CommentsLocked = false;
		this.IsSlickUnconfirmed = false;
		this.RequestedVisitTypeID = "";
		this.VisitTypeName = "";
	}

	/**
	 * Keys read with getString, getInt, getDouble or getBoolean must be present, or the org.json
	 * call throws and no visit is built. Comments, CommentsLocked, the SlickFee fields,
	 * IsSlickUnconfirmed, RequestedVisitTypeID and VisitTypeName are optional. ClientName is not
	 * read from the JSON and starts empty, and the key IsDB fills IsDoubleBooking.
	 */
	public IVisit(JSONObject data) throws Exception {
		this.VisitID = data.getString("VisitID");
		this.Date = data.getString("Date");
		this.Time = data.getString("Time");
		this.EndTime = data.getString("EndTime");
		this.Duration = data.getInt("Duration");
		this.Price = data.getDouble("Price");
		this.ClientID = data.getString("ClientID");
		this.ClientName = "";
		this.VisitTypeID = data.getString("VisitTypeID");

		this.OperatorID = data.getString("OperatorID");
		this.Comments = data.optString("Comments", "");
		this.CommentsLocked = data.optBoolean("CommentsLocked", false);

		this.Flags = "";
		if(data.getString("Flags") != null) {
			this.Flags = data.getString("Flags");
		}
		this.IsDoubleBooking = data.getBoolean("IsDB");
		this.IsClass = data.getBoolean("IsClass");
		this.IsTask = data.getBoolean("IsTask");
		this.IsGroupParent = data.getBoolean("IsGroupParent");

		this.SlickFeeAmount = data.optString("SlickFeeAmount");
		this.SlickFeeDesc = data.optString("SlickFeeDesc");
		this.IsSlickUnconfirmed = data.optBoolean("IsSlickUnconfirmed", false);

		this.RequestedVisitTypeID = "";
		if(data.optString("RequestedVisitTypeID") != null) {
			this.RequestedVisitTypeID = data.optString("RequestedVisitTypeID");
		}
		this.VisitTypeName = "";
		if(data.optString("VisitTypeName") != null) {
			this.VisitTypeName = data.optString("VisitTypeName");
		}

		updateDateValues();
	}

	/**
	 * Parses Date, then Time and EndTime on that day, and reports whether the day or the start/end
	 * pair differs from the values held before. On the first call the old values are null, so it
	 * returns false. On any parse failure it prints the stack trace and returns false, leaving
	 * fields not yet assigned at their old values.
	 */
	public boolean updateDateValues() {
		try {
			Date newDate;
			try {
				newDate = APIUtils.dateFromVisitFormat(Date);
			}
			catch(Exception ex) {
				// if date fails to parse try the notification format
				newDate = APIUtils.dateFromNotificationFormat(Date);
			}

			// True only when an earlier visitDate exists and differs from the new one.
			boolean didChangeDays = visitDate == null || newDate.equals(visitDate) ? false : true;
			visitDate = newDate;

			// visitDate must be assigned first, since timeStringToDate builds both times on it.
			Date newStartTime = timeStringToDate(Time);
			Date newEndTime = timeStringToDate(EndTime);

			// True only when both earlier times exist and either the start or the end moved.
			boolean didChangeTimeSlot = visitStartTime == null || visitEndTime == null ||
					(newStartTime.equals(visitStartTime) && newEndTime.equals(visitEndTime)) ? false : true;
			visitStartTime = newStartTime;
			visitEndTime = newEndTime;

			return didChangeDays || didChangeTimeSlot;
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}

		return false;
	}

	/**
	 * Turns "h:mm AM/PM" into that time on visitDate, for example "1:30 PM" to 13:30, "12:15
	 * PM" to 12:15 and "12:15 AM" to 0:15. Other strings without PM, including 24-hour ones, keep
	 * their hour as written. Anything unparseable gives 0:00.
	 */
	public Date timeStringToDate(String timeString) {
		int hour = 0;
		int minute = 0;

		if(timeString.contains("PM")) {
			String[] parts = timeString.replaceAll(" ", "").replaceAll("PM", "").split(":");
			if(parts.length == 2) {
				try {
					hour = Integer.parseInt(parts[0]) + (Integer.parseInt(parts[0]) == 12 ? 0 : 12);
					minute = Integer.parseInt(parts[1]);
				} catch(NumberFormatException ex) {}
			}
		}
		else {
			String[] parts = timeString.replaceAll(" ", "").replaceAll("AM", "").split(":");
			if(parts.length == 2) {
				try {
					hour = Integer.parseInt(parts[0]);
					minute = Integer.parseInt(parts[1]);
					if(hour == 12 && timeString.contains("AM")) hour = 0;
				} catch(NumberFormatException ex) {}
			}
		}

		return APIUtils.dateAt(visitDate, hour, minute);
	}

	/**
	 * Returns the first visit whose time range, shrunk by bufferTimeMins at both ends, contains
	 * the 24-hour "HH:mm" timeSlot, bounds included. It returns null for a null or empty list or
	 * when nothing matches. Example: a visit from "9:00 AM" to "10:30 AM" with buffer 15 covers
	 * 09:15 to 10:15, so slot "10:15" returns it and "10:20" does not.
	 */
	public static IVisit isVisitDurationInTimeSlot(String timeSlot, List<IVisit> visits, int bufferTimeMins) {
		if(visits == null) {
			return null;
		}

		for(IVisit visit : visits) {
			int timeHour = 0;
			int timeMinutes = 0;
			int endTimeHour = 0;
			int endTimeMinutes = 0;

			if (visit.Time.contains("PM")) {
				String[] parts = visit.Time.replaceAll(" ", "").replaceAll("PM", "").split(":");
				if (parts.length == 2) {
					try {
						timeHour = Integer.parseInt(parts[0]) + (Integer.parseInt(parts[0]) == 12 ? 0 : 12);
						timeMinutes = Integer.parseInt(parts[1]);
					} catch (NumberFormatException ex) {
					}
				}
			} else {
				String[] parts = visit.Time.replaceAll(" ", "").replaceAll("AM", "").split(":");
				if (parts.length == 2) {
					try {
						timeHour = Integer.parseInt(parts[0]);
						timeMinutes = Integer.parseInt(parts[1]);
						// Unlike timeStringToDate, a start hour of 12 without PM becomes 0 here
						// whether or not AM is written, so "12:30" means 0:30.
						if (timeHour == 12) {
							timeHour = 0;
						}
					} catch (NumberFormatException ex) {
					}
				}
			}

			if (visit.EndTime.contains("PM")) {
				String[] parts = visit.EndTime.replaceAll(" ", "").replaceAll("PM", "").split(":");
				if (parts.length == 2) {
					try {
						endTimeHour = Integer.parseInt(parts[0]) + (Integer.parseInt(parts[0]) == 12 ? 0 : 12);
						endTimeMinutes = Integer.parseInt(parts[1]);
					} catch (NumberFormatException ex) {
					}
				}
			} else {
				String[] parts = visit.EndTime.replaceAll(" ", "").replaceAll("AM", "").split(":");
				if (parts.length == 2) {
					try {
						endTimeHour = Integer.parseInt(parts[0]);
						endTimeMinutes = Integer.parseInt(parts[1]);
						if (endTimeHour == 12) {
							// midnight exactly ends the day, otherwise it is early morning
							endTimeHour = endTimeMinutes == 0 ? 24 : 0;
						}
					} catch (NumberFormatException ex) {
					}
				}
			}

			// Today's date serves only as a shared anchor so the three times can be compared; the
			// visit's own day is not used.
			Date dayDate = new Date();
			Date startDate = APIUtils.dateAt(dayDate, timeHour, timeMinutes + bufferTimeMins);
			Date endDate = APIUtils.dateAt(dayDate, endTimeHour, endTimeMinutes - bufferTimeMins);

			String[] slotParts = timeSlot.split(":");
			// A slot that does not split into two parts, or has non-numeric parts, skips this
			// visit and the loop moves on.
			if(slotParts.length == 2) {
				try {
					int slotHour = Integer.parseInt(slotParts[0]);
					int slotMinutes = Integer.parseInt(slotParts[1]);

					Date slotDate = APIUtils.dateAt(dayDate, slotHour, slotMinutes);

					if(slotDate.before(startDate) || slotDate.after(endDate)) {
						// fine
					}
					else {
						return visit;
					}
				} catch (NumberFormatException ex) {
				}
			}
		}

		return null;
	}

	/**
	 * Returns the first visit whose start time, rewritten as zero-padded 24-hour "HH:mm", equals
	 * timeSlot exactly; end times are ignored. For example "1:05 PM" becomes "13:05" and "12:00
	 * AM" becomes "00:00". timeSlot must use the same padding, so "9:05" never matches "9:05 AM",
	 * which becomes "09:05".
	 */
	public static IVisit getVisitForTimeSlot(String timeSlot, List<IVisit> visits) {
		// this uses rough time string matching
		if(visits == null) {
			return null;
		}

		for(IVisit visit : visits) {
			if(visit.Time.contains("PM")) {
				String[] parts = visit.Time.replaceAll(" ", "").replaceAll("PM", "").split(":");
				if(parts.length == 2) {
					try {
						int hour = Integer.parseInt(parts[0]) + (Integer.parseInt(parts[0]) == 12 ? 0 : 12);
						String stringHour = String.format("%02d", hour);
						String stringMinute = String.format("%02d", Integer.parseInt(parts[1]));
						String modifiedTime = stringHour + ":" + stringMinute;
						if(modifiedTime.equals(timeSlot)) {
							return visit;
						}
					} catch(NumberFormatException ex) {}
				}
			}
			else {
				String[] parts = visit.Time.replaceAll(" ", "").replaceAll("AM", "").split(":");
				if(parts.length == 2) {
					try {
						int hour = Integer.parseInt(parts[0]);
						if(hour == 12) hour = 0;
						String stringHour = String.format("%02d", hour);
						String stringMinute = String.format("%02d", Integer.parseInt(parts[1]));
						String modifiedTime = stringHour + ":" + stringMinute;
						if(modifiedTime.equals(timeSlot)) {
							return visit;
						}
					} catch(NumberFormatException ex) {}
				}
			}
		}

		return null;
	}

	/**
	 * Turns 24-hour "HH:mm" into zero-padded "hh:mm AM/PM", for example "13:05" to "01:05 PM",
	 * "12:00" to "12:00 PM" and "00:30" or "24:00" to "12:30 AM" or "12:00 AM". Input that already
	 * has AM or PM, or fails to parse, is returned unchanged.
	 */
	public static String toServerTimeSlot(String timeSlot) {
		// translate back to AM PM what's originally returned from the API
		if(!timeSlot.contains("AM") && !timeSlot.contains("PM")) {
			String[] parts = timeSlot.split(":");
			if (parts.length == 2) {
				try {
					int hour = Integer.parseInt(parts[0]);
					int minute = Integer.parseInt(parts[1]);

					if (hour == 12) {
						return String.format("%02d", hour) + ":" + String.format("%02d", minute) + " PM";
					} else if (hour == 24 || hour == 0) {
						return "12:" + String.format("%02d", minute) + " AM";
					} else if (hour > 12) {
						return String.format("%02d", hour - 12) + ":" + String.format("%02d", minute) + " PM";
					} else {
						return String.format("%02d", hour) + ":" + String.format("%02d", minute) + " AM";
					}
				} catch (NumberFormatException ex) {
				}
			}

			// Reached only when the slot has neither AM nor PM and could not be parsed; the input
			// is still returned as is.
			Log.i("x", "Error processing timeslot: " + timeSlot);
		}

		return timeSlot;
	}

	/**
	 * Copies every field except RequestedVisitTypeID, VisitTypeName and the two didChange flags.
	 * Each non-null Date is copied into a new object, so later changes to one visit's Date objects
	 * do not touch the other. A null source Date leaves the target's value in place.
	 */
	public static void transferVisit(IVisit sourceVisit, IVisit targetVisit) {
		// this does not take ownership of any objects associated with sourceVisit
		targetVisit.VisitID = sourceVisit.VisitID;
		targetVisit.Date = sourceVisit.Date;
		targetVisit.Time = sourceVisit.Time;
		targetVisit.EndTime = sourceVisit.EndTime;
		targetVisit.Duration = sourceVisit.Duration;
		targetVisit.Price = sourceVisit.Price;
		targetVisit.ClientID = sourceVisit.ClientID;
		targetVisit.ClientName = sourceVisit.ClientName;
		targetVisit.VisitTypeID = sourceVisit.VisitTypeID;

		targetVisit.OperatorID = sourceVisit.OperatorID;
		targetVisit.Flags = sourceVisit.Flags;
		targetVisit.IsDoubleBooking = sourceVisit.IsDoubleBooking;
		targetVisit.IsClass = sourceVisit.IsClass;
		targetVisit.IsGroupParent = sourceVisit.IsGroupParent;
		targetVisit.IsTask = sourceVisit.IsTask;
		targetVisit.Comments = sourceVisit.Comments;
		targetVisit.CommentsLocked = sourceVisit.CommentsLocked;
		targetVisit.IsSlickUnconfirmed = sourceVisit.IsSlickUnconfirmed;
		targetVisit.SlickFeeAmount = sourceVisit.SlickFeeAmount;
		targetVisit.SlickFeeDesc = sourceVisit.SlickFeeDesc;

		if(sourceVisit.visitDate != null) targetVisit.visitDate = new Date(sourceVisit.visitDate.getTime());
		if(sourceVisit.visitStartTime != null) targetVisit.visitStartTime = new Date(sourceVisit.visitStartTime.getTime());
		if(sourceVisit.visitEndTime != null) targetVisit.visitEndTime = new Date(sourceVisit.visitEndTime.getTime());
	}

	/**
	 * Primitives are boxed as Integer, Double and Boolean, and the flag keys are lower-camel
	 * (isDB, isClass, isGroupParent, isTask), unlike the keys read by the JSON constructor.
	 * ClientName, Flags, Comments and the Slick fields are not included.
	 */
	public HashMap<String, Object> toParams() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("VisitID", VisitID);
		params.put("Date", Date);
		params.put("Time", Time);
		params.put("EndTime", EndTime);
		params.put("Duration", Duration);
		params.put("Price", Price);
		params.put("ClientID", ClientID);
		params.put("VisitTypeID", VisitTypeID);

		params.put("OperatorID", OperatorID);
		params.put("isDB", IsDoubleBooking);
		params.put("isClass", IsClass);
		params.put("isGroupParent", IsGroupParent);
		params.put("isTask", IsTask);

		return params;
	}

	/**
	 * Two visits match when their VisitIDs are equal. Otherwise, if this visit's ID is "0", they
	 * match when OperatorID is the same and Date and Time are equal or differ only by one leading
	 * "0" on either side, e.g. "9:00 AM" and "09:00 AM".
	 */
	public boolean matches(IVisit otherVisit) {
		if(otherVisit == null) {
			return false;
		}

		if(otherVisit != null && otherVisit.VisitID != null && otherVisit.VisitID.equals(VisitID)) {
			return true;
		}

		if(VisitID.equals("0")) {
			String otherZeroTime = "0" + otherVisit.Time;
			String otherZeroDate = "0" + otherVisit.Date;

			if(OperatorID.equals(otherVisit.OperatorID) &&
					(Date.equals(otherVisit.Date) || Date.equals(otherZeroDate) || otherVisit.Date.equals("0" + Date)) &&
					(Time.equals(otherVisit.Time) || Time.equals(otherZeroTime) || otherVisit.Time.equals("0" + Time)) ) {
				return true;
			}
		}

		return false;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes fields in the same order the Parcel constructor reads them, so adding or reordering a
	 * field here needs the same change there. Booleans go through writeValue so readValue can
	 * return them as Boolean objects.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.VisitID);
		dest.writeString(this.Date);
		dest.writeString(this.Time);
		dest.writeString(this.EndTime);
		dest.writeInt(this.Duration);
		dest.writeDouble(this.Price);
		dest.writeString(this.ClientID);
		dest.writeString(this.ClientName);
		dest.writeString(this.VisitTypeID);

		dest.writeString(this.OperatorID);
		dest.writeString(this.Flags);
		dest.writeValue(this.IsDoubleBooking);
		dest.writeValue(this.IsClass);
		dest.writeValue(this.IsTask);
		dest.writeValue(this.IsGroupParent);

		dest.writeString(this.SlickFeeAmount);
		dest.writeString(this.SlickFeeDesc);
		dest.writeString(this.Comments);
		dest.writeValue(this.CommentsLocked);
		dest.writeValue(this.IsSlickUnconfirmed);
	}
}
