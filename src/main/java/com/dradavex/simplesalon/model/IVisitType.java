/*
 * Holds one visit type's identifiers, category, name, display colour, price and duration. It can
 * be passed between Android components as a Parcelable, or built from a JSON object. The Parcel
 * constructor reads the fields in the exact order that writeToParcel writes them.
 */
package com.dradavex.simplesalon.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class IVisitType implements Parcelable {
    public String VisitTypeID = "";
    public String VisitTypeCategoryID = "";
    public String VisitTypeCategoryName = "";

    public String Name = "";
    public String DisplayColour = "";
    public double Price = 0.0;
    public int Duration = 0;

    public IVisitType() {

    }

    /**
     * Field order here is the wire format. The private Parcel constructor reads the same seven
     * values in the same order, so adding or reordering a field means changing both methods.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(VisitTypeID);
        dest.writeString(VisitTypeCategoryID);
        dest.writeString(VisitTypeCategoryName);
        dest.writeString(Name);
        dest.writeString(DisplayColour);
        dest.writeDouble(Price);
        dest.writeInt(Duration);
    }

    @Override
    public int describeContents() {
        return 0;
    }
    public static final Creator<IVisitType> CREATOR = new Creator<IVisitType>() {
        @Override
        public IVisitType createFromParcel(Parcel in) {
            return new IVisitType(in);
        }

        @Override
        public IVisitType[] newArray(int size) {
            return new IVisitType[size];
        }
    };
    private IVisitType(Parcel data)
    {
        VisitTypeID = data.readString();
        VisitTypeCategoryID = data.readString();
        VisitTypeCategoryName = data.readString();
        Name = data.readString();
        DisplayColour = data.readString();
        Price = data.readDouble();
        Duration = data.readInt();
    }

    /**
     * Each getString, getDouble and getInt call throws JSONException when its key is missing, so
     * one absent field fails the whole construction. getDouble and getInt also accept numeric
     * strings.
     */
    public IVisitType(JSONObject vt) throws Exception {
        VisitTypeID = vt.getString("VisitTypeID");
        VisitTypeCategoryID = vt.getString("VisitTypeCategoryID");
        VisitTypeCategoryName = vt.getString("VisitTypeCategoryName");
        Name = vt.getString("Name");
        DisplayColour = vt.getString("DisplayColour");
        Price = vt.getDouble("Price");
        Duration = vt.getInt("Duration");

        // A JSON null comes back from getString as the text "null", which is why that case is
        // checked. Any empty, null or "null" colour falls back to "555555".
        if (DisplayColour == null || DisplayColour.length() == 0 || DisplayColour.equals("null")) {
            DisplayColour = "555555";
        }
    }

}
