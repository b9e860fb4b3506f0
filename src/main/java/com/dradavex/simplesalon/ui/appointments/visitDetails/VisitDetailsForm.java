/*
 * Holds one visit's data and the display strings derived from it for the visit details screen, and
 * can be passed as a Parcelable. It is built from an appointment dataset, a visit and a client,
 * and updateFormData must run before its fields are shown. That method parses the visit's
 * pipe-separated flag IDs, then derives the flag letters, paid status, service and operator names,
 * price, mobile and birthday. setFlagState edits the flag list and writes it back into the visit,
 * and updateChildVisits replaces the services list with those from a child-visit result.
 */
package com.dradavex.simplesalon.ui.appointments.visitDetails;

import android.os.Parcel;
import android.os.Parcelable;

import com.dradavex.simplesalon.api.APIUtils;
import com.dradavex.simplesalon.model.IAppointment;
import com.dradavex.simplesalon.model.IChildVisitResultList;
import com.dradavex.simplesalon.model.IClient;
import com.dradavex.simplesalon.model.IOperator;
import com.dradavex.simplesalon.model.IVisit;
import com.dradavex.simplesalon.model.IVisitFlag;
import com.dradavex.simplesalon.model.IVisitHistoryClient;
import com.dradavex.simplesalon.model.IVisitType;
import com.dradavex.simplesalon.model.IVisitTypeAndOperator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class VisitDetailsForm implements android.os.Parcelable {



    /**
     * Supplies the flag, visit type and operator lookups that visit.Flags, visit.VisitTypeID and
     * visit.OperatorID are resolved against.
     */
    protected IAppointment dataSet;
    protected IVisit visit;
    protected IClient client;

    /**
     * Flag IDs set on the visit, in the order parsed or added; updateFormData and setFlagState
     * keep it in step with visit.Flags.
     */
    protected List<Integer> flagIDs = new ArrayList<>();

    protected boolean		isBirthday = false;
    protected String 		price = "";
    protected String 		priceStatus = "";
    protected boolean		isPaid = false;
    protected String 		flags = "";
    protected String 		serviceName = "";
    protected String 		clientName = "";
    protected String 		mobile = "";
    protected String 		operatorName  = "";
    protected IVisitHistoryClient history = new IVisitHistoryClient();
    /**
     * Null until comments are entered; the adapter then falls back to the matching history entry's
     * comment.
     */
    protected String 		comments = null;
    protected boolean 		commentsLocked = false;
    /**
     * Services shown for the visit; the service row's arrow depends on whether this holds more
     * than one.
     */
    protected List<IVisitTypeAndOperator> visitTypesAndOperators = new ArrayList<IVisitTypeAndOperator>();
    protected IChildVisitResultList childVisitsResult = new IChildVisitResultList();
    protected boolean hasChangedToGrouped;

    public VisitDetailsForm(IAppointment dataSet, IVisit visit, IClient client) {
        this.dataSet = dataSet;
        this.visit = visit;
        this.client = client;
    }

    /**
     * Builds the flags row text from the first letter of each known flag's name, each as " X   ".
     * Each letter is prepended, so the last ID appears first. IDs missing from the dataset and the
     * Paid flag are left out. For example, IDs [3, 5] named Blue and Red give " R    B   ".
     */
    private String createFlagUIString() {
        IVisitFlag paid = dataSet.getVisitFlagWithName("Paid");

        String flagString = "";

        for (Integer flagID : flagIDs) {
            IVisitFlag flag = dataSet.getVisitFlag(flagID);
            if (flag != null) {
                if (paid != null && paid.VisitFlagID == flagID) {
                    continue;
                }
                flagString = " " + flag.Name.substring(0, 1) + "   " + flagString;
            }
        }
        return flagString;
    }

    public void updateFormData() {

        flagIDs.clear();
        // Splits on a literal "|" and drops non-numeric pieces in the catch. setFlagState writes a
        // leading pipe, so "|3|5" splits into "", "3" and "5" and yields [3, 5].
        String[] arr = visit.Flags.split("\\|");
        for (int i = 0;i < arr.length;i++)
        {
            try
            {
                int visitFlagID = Integer.parseInt(arr[i]);
                flagIDs.add(visitFlagID);
            }
            catch (Exception ex)
            {
            }
        }

        flags = createFlagUIString();

        // Are paid
        priceStatus = "Pending";
        // The visit counts as paid only when the dataset defines a flag named Paid and its ID is
        // in flagIDs; otherwise the status stays Pending.
        IVisitFlag paidFlag = dataSet.getVisitFlagWithName("Paid");
        isPaid = false;
        if ((paidFlag != null) && (flagIDs.contains(paidFlag.VisitFlagID)))
        {
            priceStatus = "Paid";
            isPaid = true;
        }

        // The visit's type must exist in the dataset, since its Name is read directly.
        serviceName = dataSet.getVisitType(visit.VisitTypeID).Name;
        price = APIUtils.toCurrency(visit.Price);
        clientName = client.DisplayName;
        mobile = client.Mobile;

        IOperator operator;
        operatorName = "";
        // operatorName stays empty when no dataset operator matches visit.OperatorID.
        for (int i = 0;i < dataSet.Operators.size();i++) {
            operator = dataSet.Operators.get(i);
            if (operator.OperatorID.equals(visit.OperatorID)) {
                operatorName = operator.DisplayName;
                break;
            }
        }

        // Set only when the date of birth parses and falls on today's day and month, in any year. A
        // parse failure leaves it false.
        isBirthday = false;
        if (client.DOB != null)
        {
            String DOBString = client.DOB;
            try {
                Date DOBDate = APIUtils.dateFromVisitFormat(DOBString);

                if (new SimpleDateFormat("ddMM").format(DOBDate).equals(new SimpleDateFormat("ddMM").format(new Date())))
                {
                    isBirthday = true;
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The visit's own service is the list's first entry, added only while the list is empty,
        // since this runs again on every return to the screen. updateChildVisits clears the list
        // and replaces it.
        if (visitTypesAndOperators.isEmpty())
            addChildVisit(visit, serviceName);
    }

    private void addChildVisit(IVisit visit, String serviceName) {
        // Each service shows its own visit's operator, empty when the dataset lacks it.
        IOperator operator = dataSet.operatorForID(visit.OperatorID);
        IVisitTypeAndOperator visitTypeAndOperator = new IVisitTypeAndOperator(
            visit.OperatorID, operator != null ? operator.DisplayName : "", visit.VisitTypeID, serviceName, visit.VisitTypeID
                );

        visitTypesAndOperators.add(visitTypeAndOperator);
    }

    /**
     * Replaces the services list with one entry per visit in the result whose type the result can
     * resolve; other visits are dropped. The main visit appears only if the result includes it.
     * Once the list is non-empty, updateFormData does not add it again.
     */
    public void updateChildVisits(IChildVisitResultList result) {

        childVisitsResult = result;

        visitTypesAndOperators.clear();


        IVisitType childVisitType;
        for (IVisit vs : result.Visits) {
            childVisitType = result.getVisitType(vs.VisitTypeID);
            if (childVisitType != null)
                addChildVisit(vs, childVisitType.Name);
        }
    }

    // MARK: Update functions
    public void setFlagState(int flagID, boolean state) {

        // indexOf finds the boxed ID, and remove(index) removes by position, so only the first
        // matching entry is removed.
        int index = flagIDs.indexOf(flagID);
        if (state) {
            if (index < 0) {
                flagIDs.add(flagID);
            }
        } else {
            if (index >= 0) {
                flagIDs.remove(index);
            }
        }

        // Rewrites visit.Flags with "|" before each ID: [3, 5] gives "|3|5" and an empty list
        // gives "". updateFormData's parser skips the empty first piece.
        visit.Flags = "";
        Iterator<Integer> it = flagIDs.iterator();
        while (it.hasNext()) {
            visit.Flags += "|" + it.next();
        }

        // Only the flag letters are refreshed here; isPaid and priceStatus change on the next
        // updateFormData.
        flags = createFlagUIString();
    }

    public boolean hasFlagID(IVisitFlag visitFlag) {
        return flagIDs.contains(visitFlag.VisitFlagID);
    }

    public List<IVisitTypeAndOperator> getServices() {

        return visitTypesAndOperators;
    }

    public IChildVisitResultList getChildVisits() {

        return childVisitsResult;
    }

    public List<IOperator> getOperators() {
        return dataSet.Operators;
    }

    public IVisit getVisit() {
        return visit;
    }

    public void setHasChangedToGrouped(boolean hasChangedToGrouped) {
        this.hasChangedToGrouped = hasChangedToGrouped;
    }
    public boolean getHasChangedToGrouped() {
        return hasChangedToGrouped;
    }

    public IClient getClient() {
        return client;
    }

    /**
     * Linear search of the dataset's operators by ID; returns null when none matches.
     */
    public IOperator operatorForID(String operatorID) {
        for (int i = 0;i < dataSet.Operators.size();i++) {
            IOperator operator = dataSet.Operators.get(i);

            if (operator.OperatorID.equals(operatorID)) {
                return operator;
            }
        }
        return null;
    }

    public IOperator operatorForVisit() {
        return operatorForID(visit.OperatorID);
    }

    public String getCompanyID() {
        return client.CompanyID;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Fields are written in a fixed order that the Parcel constructor reads back in the same
        // order, so a field added to one must go in the same place in the other. Booleans are
        // written with writeValue as boxed Boolean.
        parcel.writeParcelable(dataSet, i);
        parcel.writeParcelable(visit, i);
        parcel.writeParcelable(client, i);
        parcel.writeList(flagIDs);
        parcel.writeValue(isBirthday);
        parcel.writeString(price);
        parcel.writeString(priceStatus);
        parcel.writeValue(isPaid);
        parcel.writeString(flags);
        parcel.writeString(serviceName);
        parcel.writeString(clientName);
        parcel.writeString(mobile);
        parcel.writeString(operatorName);
        parcel.writeParcelable(history, i);
        parcel.writeString(comments);
        parcel.writeValue(commentsLocked);
        parcel.writeTypedList(visitTypesAndOperators);
        parcel.writeParcelable(childVisitsResult, i);
        parcel.writeValue(hasChangedToGrouped);
    }

    public static final Parcelable.Creator<VisitDetailsForm> CREATOR = new Parcelable.Creator<VisitDetailsForm>()
    {
        public VisitDetailsForm createFromParcel(Parcel in)
        {
            return new VisitDetailsForm(in);
        }

        public VisitDetailsForm[] newArray(int size)
        {
            return new VisitDetailsForm[size];
        }
    };

    private VisitDetailsForm(Parcel in)
    {

        dataSet = in.readParcelable(getClass().getClassLoader());
        visit = in.readParcelable(getClass().getClassLoader());
        client = in.readParcelable(getClass().getClassLoader());

        // The parcel list is read into a raw list and then copied, so flagIDs keeps its own
        // initialised ArrayList.
        List parcelFlagIDs = new ArrayList();
        in.readList(parcelFlagIDs, getClass().getClassLoader());
        flagIDs.addAll(parcelFlagIDs);

        // readValue returns the Boolean that writeValue wrote, and the cast unboxes it.
        isBirthday = (boolean) in.readValue(null);
        price = in.readString();
        priceStatus = in.readString();
        isPaid = (boolean) in.readValue(null);
        flags = in.readString();
        serviceName = in.readString();
        clientName = in.readString();
        mobile = in.readString();
        operatorName = in.readString();
        history =in.readParcelable(getClass().getClassLoader());
        comments = in.readString();
        commentsLocked = (boolean) in.readValue(null);

        // Pairs with writeTypedList and builds the list with the IVisitTypeAndOperator creator.
        visitTypesAndOperators = in.createTypedArrayList(IVisitTypeAndOperator.CREATOR);

        childVisitsResult = in.readParcelable(getClass().getClassLoader());
        hasChangedToGrouped = (boolean) in.readValue(null);
    }
}
