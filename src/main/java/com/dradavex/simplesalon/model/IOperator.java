/*
 * Holds one staff operator record, built from a server JSON object or from a Parcel and written
 * back to a Parcel. OrderNumber is its only int field. The Parcel constructor reads fields in the
 * same order that writeToParcel writes them, so both must change together. isSystemOperator
 * identifies the operator by display name alone.
 */
package com.dradavex.simplesalon.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class IOperator implements Parcelable {
    public String OperatorID = "";
    public String Firstname = "";
    public String Surname = "";
    public String DisplayName = "";
    public String LevelID = "";
    public int OrderNumber = 0;
    public String CompanyID = "";
    public String CompanyName = "";

    public IOperator() {
    }

    /**
     * All eight keys must be present, or construction throws. String fields go through toString,
     * so numeric IDs are stored as their decimal text.
     */
    public IOperator(JSONObject jsonOperatorObject) throws Exception {
        this.OperatorID = jsonOperatorObject.get("OperatorID").toString();
        this.Firstname = jsonOperatorObject.get("Firstname").toString();
        this.Surname = jsonOperatorObject.get("Surname").toString();
        this.DisplayName = jsonOperatorObject.get("DisplayName").toString();
        this.LevelID = jsonOperatorObject.get("LevelID").toString();
        // The cast needs the parsed value to be an Integer; a quoted number, or a number parsed as
        // Long or Double, does not pass it.
        this.OrderNumber = (Integer)jsonOperatorObject.get("OrderNumber");
        this.CompanyID = jsonOperatorObject.get("CompanyID").toString();
        this.CompanyName = jsonOperatorObject.get("CompanyName").toString();
    }

    private IOperator(Parcel in) {
        this.OperatorID = in.readString();
        this.Firstname = in.readString();
        this.Surname = in.readString();
        this.DisplayName = in.readString();
        this.LevelID = in.readString();
        this.OrderNumber = in.readInt();
        this.CompanyID = in.readString();
        this.CompanyName = in.readString();
    }

    public static final Creator<IOperator> CREATOR = new Creator<IOperator>() {
        @Override
        public IOperator createFromParcel(Parcel in) {
            return new IOperator(in);
        }

        @Override
        public IOperator[] newArray(int size) {
            return new IOperator[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.OperatorID);
        dest.writeString(this.Firstname);
        dest.writeString(this.Surname);
        dest.writeString(this.DisplayName);
        dest.writeString(this.LevelID);
        dest.writeInt(this.OrderNumber);
        dest.writeString(this.CompanyID);
        dest.writeString(this.CompanyName);
    }

    /**
     * Compares the whole display name, case-sensitively, with "System Operator"; a null name
     * returns false.
     */
    public boolean isSystemOperator() {
        return DisplayName != null && DisplayName.equals("System Operator");
    }
}
