/*
 * Gathers the appointment options for one booking together with list display state: whether the
 * row is expanded, whether more times exist, the next time, a signature string, and
 * visit-type/operator pairs. addOption keeps at most one option per date and start time. The
 * object travels through a Parcel, and the private constructor reads fields in the same order
 * writeToParcel writes them.
 */
package com.dradavex.simplesalon.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A group of appointment options, which may contain multiple vist types across multiple
 * operators.  This is everything required to book a single visit or multiple visits in
 * a single booking.
 *
 */
public class IAppointmentOptionsGroup implements Parcelable {
    /**
     * Defaults to false. It is written as a boxed Boolean, so the read side always gets a non-null
     * value to cast.
     */
    public boolean expanded;
    public boolean moreAvailable = false;
    public String nextTime = "";
    public String signature = "";
    public List<IAppointmentOption> options = new ArrayList<IAppointmentOption>();
    public List<IVisitTypeAndOperator> visitTypeAndOperatorPairs = new ArrayList<IVisitTypeAndOperator>();

    public IAppointmentOptionsGroup() {

    }

    /**
     * Matching uses exact string equality on date and timeFrom, so "9:00" and "09:00" count as
     * different. The first option kept for a slot wins, and a later one with the same date and
     * start is dropped even if its visitSet differs.
     */
    public void addOption(IAppointmentOption option) {
        Iterator<IAppointmentOption> iter = this.options.iterator();
        boolean alreadyAdded = false;
        while( iter.hasNext() ) {
            IAppointmentOption o = iter.next();
            if( o.date.equals(option.date) && o.timeFrom.equals(option.timeFrom) ) {
                alreadyAdded = true;
                break;
            }
        }
        if( !alreadyAdded ) this.options.add(option);
    }

    public int describeContents() {
        return 0;
    }

    /**
     * The Boolean casts depend on writeToParcel having stored both flags with writeValue as
     * Booleans.
     */
    private IAppointmentOptionsGroup(Parcel parcel) {
        this.expanded = (Boolean)parcel.readValue(null);
        this.moreAvailable = (Boolean)parcel.readValue(null);
        this.nextTime = parcel.readString();
        this.signature = parcel.readString();
        this.options = parcel.createTypedArrayList(IAppointmentOption.CREATOR);
        this.visitTypeAndOperatorPairs = parcel.createTypedArrayList(IVisitTypeAndOperator.CREATOR);
    }

    public void writeToParcel(Parcel out, int flags) {
        // Boolean.valueOf boxes the primitive so that writeValue records a Boolean, which
        // readValue(null) returns for the casts above.
        out.writeValue(Boolean.valueOf(this.expanded));
        out.writeValue(Boolean.valueOf(this.moreAvailable));
        out.writeString(this.nextTime);
        out.writeString(this.signature);
        out.writeTypedList(options);
        out.writeTypedList(visitTypeAndOperatorPairs);
    }

    public static final Parcelable.Creator<IAppointmentOptionsGroup> CREATOR = new Parcelable.Creator<IAppointmentOptionsGroup>() { 
        public IAppointmentOptionsGroup createFromParcel(Parcel in) {  
            return new IAppointmentOptionsGroup(in); 
        } 

        public IAppointmentOptionsGroup[] newArray(int size) {
            return new IAppointmentOptionsGroup[size]; 
        } 
    };
}
