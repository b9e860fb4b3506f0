/*
 * Holds one client record, built from a server JSON object or from a Parcel, and written back to a
 * Parcel so it can pass between Android components. The JSON constructor and the Parcel
 * constructor fill the same public fields. writeToParcel and the Parcel constructor must keep the
 * same field order and types, because a Parcel is read back by position, not by name. FullName
 * formats the stored first name and surname for display.
 */
package com.dradavex.simplesalon.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class IClient implements Parcelable {
    public String Address = "";
    public String Barcode = "";
    public String ClientID = "";
    public String Comments = "";
    public String CompanyID = "";
    public String DOB = "";
    public String DisplayName = "";
    public String Email = "";
    /**
     * The four notification flags default to false and stay false unless the source sets them.
     */
    public boolean SMSPromotionEnabled = false;
    public boolean SMSReminderEnabled = false;
    public boolean EmailPromotionEnabled = false;
    public boolean EmailReminderEnabled = false;
    public String Firstname = "";
    public String Gender = "";
    public String Mobile = "";
    public String PostCode = "";
    public String StateID = "";
    public String Suburb = "";
    public String Surname = "";
    public String Twitter = "";

    public IClient() {
    }

    /**
     * Each key read with getString must be present, or a JSONException stops construction; only
     * the four flags are optional.
     */
    public IClient(JSONObject jsonClientObject) throws Exception {
        this.Address = jsonClientObject.getString("Address");
        this.Barcode = jsonClientObject.getString("Barcode");
        this.ClientID = jsonClientObject.getString("ClientID");
        this.Comments = jsonClientObject.getString("Comments");
        this.CompanyID = jsonClientObject.getString("CompanyID");
        this.DOB = jsonClientObject.getString("DOB");
        this.DisplayName = jsonClientObject.getString("DisplayName");
        this.Email = jsonClientObject.getString("Email");

        // optString gives "" for a missing key, so a flag becomes true only when the value's
        // string form is exactly "true"; "True", "1" or no key at all leave it false.
        if ("true".equals(jsonClientObject.optString("SMSPromotionEnabled"))) {
            this.SMSPromotionEnabled = true;
        }

        if ("true".equals(jsonClientObject.optString("SMSReminderEnabled"))) {
            this.SMSReminderEnabled = true;
        }

        if ("true".equals(jsonClientObject.optString("EmailPromotionEnabled"))) {
            this.EmailPromotionEnabled = true;
        }

        if ("true".equals(jsonClientObject.optString("EmailReminderEnabled"))) {
            this.EmailReminderEnabled = true;
        }

        this.Firstname = jsonClientObject.getString("Firstname");
        this.Gender = jsonClientObject.getString("Gender");
        this.Mobile = jsonClientObject.getString("Mobile");
        this.PostCode = jsonClientObject.getString("PostCode");
        this.StateID = jsonClientObject.getString("StateID");
        this.Suburb = jsonClientObject.getString("Suburb");
        this.Surname = jsonClientObject.getString("Surname");
        this.Twitter = jsonClientObject.getString("Twitter");
    }

    /**
     * Reads values in exactly the order writeToParcel writes them: eight strings, four booleans,
     * then eight strings. Reordering either side shifts every later field into the wrong slot.
     */
    private IClient(Parcel in) {
        this.Address = in.readString();
        this.Barcode = in.readString();
        this.ClientID = in.readString();
        this.Comments = in.readString();
        this.CompanyID = in.readString();
        this.DOB = in.readString();
        this.DisplayName = in.readString();
        this.Email = in.readString();
        // readValue returns a boxed Boolean here because writeToParcel used writeValue; the cast
        // unboxes it.
        this.SMSPromotionEnabled = (boolean) in.readValue(null);
        this.SMSReminderEnabled = (boolean) in.readValue(null);
        this.EmailPromotionEnabled = (boolean) in.readValue(null);
        this.EmailReminderEnabled = (boolean) in.readValue(null);
        this.Firstname = in.readString();
        this.Gender = in.readString();
        this.Mobile = in.readString();
        this.PostCode = in.readString();
        this.StateID = in.readString();
        this.Suburb = in.readString();
        this.Surname = in.readString();
        this.Twitter = in.readString();
    }

    /**
     * Any format other than the exact text "last, first", null included, gives "Firstname
     * Surname". For example, Firstname "Ann" and Surname "Lee" give "Ann Lee", or "Lee, Ann" when
     * the format is "last, first".
     */
    public String FullName(String nameFormat) {
        String fullName = Firstname + " " + Surname;
        if ("last, first".equals(nameFormat)) {
            fullName = Surname + ", " + Firstname;
        }
        return fullName;
    }

    public static final Creator<IClient> CREATOR = new Creator<IClient>() {
        @Override
        public IClient createFromParcel(Parcel in) {
            return new IClient(in);
        }

        @Override
        public IClient[] newArray(int size) {
            return new IClient[size];
        }
    };

    /**
     * Zero means the written parcel holds no special objects such as file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.Address);
        dest.writeString(this.Barcode);
        dest.writeString(this.ClientID);
        dest.writeString(this.Comments);
        dest.writeString(this.CompanyID);
        dest.writeString(this.DOB);
        dest.writeString(this.DisplayName);
        dest.writeString(this.Email);
        // The booleans are written as boxed values to match the readValue calls in the Parcel
        // constructor.
        dest.writeValue(this.SMSPromotionEnabled);
        dest.writeValue(this.SMSReminderEnabled);
        dest.writeValue(this.EmailPromotionEnabled);
        dest.writeValue(this.EmailReminderEnabled);
        dest.writeString(this.Firstname);
        dest.writeString(this.Gender);
        dest.writeString(this.Mobile);
        dest.writeString(this.PostCode);
        dest.writeString(this.StateID);
        dest.writeString(this.Suburb);
        dest.writeString(this.Surname);
        dest.writeString(this.Twitter);
    }
}
