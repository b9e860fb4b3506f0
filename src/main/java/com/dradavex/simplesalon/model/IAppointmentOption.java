package com.dradavex.simplesalon.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Represents a single appointment time option for a set of visits.  Each option may contain
 * multiple visits, each with unique parameters (visit type, operator, etc.), but all on the same
 * day and starting at same time.
 *
 */
public class IAppointmentOption implements Parcelable {
    public List<IVisit> visitSet = new ArrayList<IVisit>();
    public String timeFrom = "";
    public String timeEnd = "";
    public int duration = 0;
    public String date = "";

    public IAppointmentOption() {}


    /**
     * Returns the first cache key whose child visit types all appear in visitTypeIDs, or null for
     * an empty list or no match. An entry with no child types matches any list. When several
     * entries match, the map's iteration order decides which wins.
     */
    public String parentVisitIDForServices( List<String> visitTypeIDs, Map<String,IVisitParentCacheEntry> cache ) {
        if( visitTypeIDs.size() == 0 ) return null;
        Collection<String> keys = cache.keySet();
        Iterator<String> iter = keys.iterator();
        while( iter.hasNext() ) {
            String k = iter.next();
            IVisitParentCacheEntry entry = cache.get(k);
            int matched = 0;
            Iterator<String> iter2 = entry.childVisitTypeIDs.iterator();
            while( iter2.hasNext() ) {
                String visitTypeID = iter2.next();
                if( visitTypeIDs.contains(visitTypeID) ) {
                    matched++;
                }
            }
            if( matched == entry.childVisitTypeIDs.size() ) {
                return k;
            }
        }
        return null;
    }


    /**
     * Builds a key from the option's operators and visit types that does not depend on visit
     * order. Returns null when visitSet is empty.
     */
    public String optionSignature( Map<String,IVisitParentCacheEntry> cache ) {
        /*
         * so we're going to use a sort of lazy cantor pairing function here
         * by turning the operator and visittype into a number, and sorting
         * them separately is a bit lame but probably functional.
         */

        List<Long> operatorIDs = new ArrayList<Long>();        
        List<Integer> visitTypeIDs = new ArrayList<Integer>();
        
        // Check to see if this has a parent visit

        List<String> services = new ArrayList<String>();
        Iterator<IVisit> visitIter = this.visitSet.iterator();
        while( visitIter.hasNext() ) {
            IVisit v = visitIter.next();
            services.add( v.VisitTypeID );
        }
        String parentVisitID = this.parentVisitIDForServices( services, cache );   

        if( this.visitSet.size() > 0 ) {

            for( int i=0; i<this.visitSet.size(); i++ ) {

                IVisit v = this.visitSet.get(i);

                // A visit whose OperatorID, VisitTypeID or parent ID is not numeric is left out of
                // the signature.
                try {
                    Long operator = Long.parseLong(v.OperatorID);
                    Integer visitTypeID = Integer.parseInt(v.VisitTypeID); 

                    if( parentVisitID != null ) {
                        // Pair the operator and visit type into a single number
                        long x = operator;
                        long y = visitTypeID;
                        // For example, operator 5 with type 3 gives 25+5+3 = 33, and operator 3
                        // with type 5 gives 3+25 = 28. For non-negative IDs, distinct pairs give
                        // distinct numbers.
                        if( x >= y ) {
                            operator = x*x + x + y;
                        }
                        else {
                            operator = x + y*y;
                        }
                        // Use the parent visit type ID rather than this visit's ID
                        visitTypeID = Integer.parseInt(parentVisitID); 
                    }


                    operatorIDs.add( operator );
                    visitTypeIDs.add( visitTypeID );

                }catch(Exception e) {

                }
            }
        }
        else {
            return null;
        }

        // Each list is sorted on its own, so the i-th operator and the i-th type in the output
        // need not come from the same visit.
        Collections.sort(operatorIDs);        
        Collections.sort(visitTypeIDs);

        String signature = "";
        for( int i=0; i<operatorIDs.size(); i++ ) {
            // For example, operators 33 and 28 with parent type 7 give "[28:7][33:7]".
            signature = signature + "[" + operatorIDs.get(i) + ":" + visitTypeIDs.get(i) + "]";
        }

        return signature;

    }



    public int describeContents() {
        return 0;
    }

    private IAppointmentOption(Parcel parcel) {
        this.timeFrom = parcel.readString();
        this.timeEnd = parcel.readString();
        this.duration = parcel.readInt();
        this.date = parcel.readString();        
        this.visitSet = parcel.createTypedArrayList(IVisit.CREATOR);
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeString(timeFrom);
        out.writeString(timeEnd);
        out.writeInt(duration);
        out.writeString(date);
        out.writeTypedList(visitSet);
    }

    public static final Parcelable.Creator<IAppointmentOption> CREATOR = new Parcelable.Creator<IAppointmentOption>() { 
        public IAppointmentOption createFromParcel(Parcel in) {  
            return new IAppointmentOption(in); 
        } 

        public IAppointmentOption[] newArray(int size) {
            return new IAppointmentOption[size]; 
        } 
    };

}
