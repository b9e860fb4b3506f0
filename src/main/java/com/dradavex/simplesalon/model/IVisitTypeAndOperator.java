/*
 * Bundles an operator's ID and name with a visit type's ID and name, plus a requested visit type
 * ID, so the group can travel through Intents or Bundles as a Parcelable. All five fields are
 * plain strings that may be null. The no-argument constructor leaves them null.
 */
package com.dradavex.simplesalon.model;

import android.os.Parcel;
import android.os.Parcelable;

public class IVisitTypeAndOperator implements Parcelable
{
    public String operatorID;
    public String operatorName;
    public String visitTypeID;
    public String visitTypeName;
    public String requestedVisitTypeID;

    /**
     * Strings are written in field order, and the private Parcel constructor reads them back in
     * that order. writeString and readString carry nulls through unchanged.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(operatorID);
        dest.writeString(operatorName);
        dest.writeString(visitTypeID);
        dest.writeString(visitTypeName);
        dest.writeString(requestedVisitTypeID);
    }

    @Override
    public int describeContents() {
        return 0;
    }
    public static final Creator<IVisitTypeAndOperator> CREATOR = new Creator<IVisitTypeAndOperator>() {
        @Override
        public IVisitTypeAndOperator createFromParcel(Parcel in) {
            return new IVisitTypeAndOperator(in);
        }

        @Override
        public IVisitTypeAndOperator[] newArray(int size) {
            return new IVisitTypeAndOperator[size];
        }
    };

    public IVisitTypeAndOperator()
    {
    }

    /**
     * Copies the five values as given, with no checks, so callers decide which of them may be
     * null.
     */
    public IVisitTypeAndOperator(String OperatorID, String OperatorName,
                                 String VisitTypeID, String VisitTypeName,
                                 String RequestedVisitTypeID)
    {
        operatorID = OperatorID;
        operatorName = OperatorName;
        visitTypeID = VisitTypeID;
        visitTypeName = VisitTypeName;
        requestedVisitTypeID = RequestedVisitTypeID;
    }

    private IVisitTypeAndOperator(Parcel data)
    {
        operatorID = data.readString();
        operatorName = data.readString();
        visitTypeID = data.readString();
        visitTypeName = data.readString();
        requestedVisitTypeID = data.readString();
    }
}
