/*
 * Holds one roster type, a named category with a display colour, a duration and a blocked flag. It
 * is built from a server JSON object or from a Parcel and written back to a Parcel, in matching
 * field order.
 */
package com.dradavex.simplesalon.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class IRosterType implements Parcelable {
    public String RosterTypeID = "";
    public String Name = "";
    public String DisplayColour = "";
    public int Duration = 0;
    public boolean IsBlocked = false;

    public IRosterType() {
    }

    /**
     * All five keys must be present, or construction throws; DisplayColour is kept as the raw text
     * the server sends.
     */
    public IRosterType(JSONObject jsonRosterTypeObject) throws Exception {
        this.RosterTypeID = jsonRosterTypeObject.getString("RosterTypeID");
        this.Name = jsonRosterTypeObject.getString("Name");
        this.DisplayColour = jsonRosterTypeObject.getString("DisplayColour");
        this.Duration = jsonRosterTypeObject.getInt("Duration");
        this.IsBlocked = jsonRosterTypeObject.getBoolean("IsBlocked");
    }

    /**
     * Field order here must match writeToParcel: three strings, one int, then the boxed boolean.
     */
    private IRosterType(Parcel in) {
        this.RosterTypeID = in.readString();
        this.Name = in.readString();
        this.DisplayColour = in.readString();
        this.Duration = in.readInt();
        // writeValue boxed the flag, so readValue returns a Boolean, which the cast unboxes.
        this.IsBlocked = (boolean) in.readValue(null);
    }

    public static final Creator<IRosterType> CREATOR = new Creator<IRosterType>() {
        @Override
        public IRosterType createFromParcel(Parcel in) {
            return new IRosterType(in);
        }

        @Override
        public IRosterType[] newArray(int size) {
            return new IRosterType[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.RosterTypeID);
        dest.writeString(this.Name);
        dest.writeString(this.DisplayColour);
        dest.writeInt(this.Duration);
        dest.writeValue(this.IsBlocked);
    }
}
