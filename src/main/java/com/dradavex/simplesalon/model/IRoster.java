/*
 * Holds one roster entry, which links an OperatorID and a RosterTypeID to a date, a time and a
 * duration. It is built from a server JSON object or from a Parcel and written back to a Parcel.
 * The Parcel constructor must read fields in the same order and types that writeToParcel writes
 * them.
 */
package com.dradavex.simplesalon.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class IRoster implements Parcelable {
    public String RosterID = "";
    public String Date = "";
    public String Time = "";
    public int Duration = 0;
    public String RosterTypeID = "";
    public String OperatorID = "";
    public boolean IsBlocked = false;

    public IRoster() {
    }

    /**
     * Every key must be present, or construction throws. getInt and getBoolean also accept values
     * they can coerce, such as a numeric string for Duration.
     */
    public IRoster(JSONObject jsonRosterObject) throws Exception {
        this.RosterID = jsonRosterObject.getString("RosterID");
        this.Date = jsonRosterObject.getString("Date");
        this.Time = jsonRosterObject.getString("Time");
        this.Duration = jsonRosterObject.getInt("Duration");
        this.RosterTypeID = jsonRosterObject.getString("RosterTypeID");
        this.OperatorID = jsonRosterObject.getString("OperatorID");
        this.IsBlocked = jsonRosterObject.getBoolean("IsBlocked");
    }

    private IRoster(Parcel in) {
        this.RosterID = in.readString();
        this.Date = in.readString();
        this.Time = in.readString();
        this.Duration = in.readInt();
        this.RosterTypeID = in.readString();
        this.OperatorID = in.readString();
        // IsBlocked is written with writeValue, so it comes back as a boxed Boolean, and the cast
        // unboxes it.
        this.IsBlocked = (boolean) in.readValue(null);
    }

    public static final Creator<IRoster> CREATOR = new Creator<IRoster>() {
        @Override
        public IRoster createFromParcel(Parcel in) {
            return new IRoster(in);
        }

        @Override
        public IRoster[] newArray(int size) {
            return new IRoster[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order here is four strings, one int, two strings, then the boxed boolean, matching the
        // reads above.
        dest.writeString(this.RosterID);
        dest.writeString(this.Date);
        dest.writeString(this.Time);
        dest.writeInt(this.Duration);
        dest.writeString(this.RosterTypeID);
        dest.writeString(this.OperatorID);
        dest.writeValue(this.IsBlocked);
    }
}
