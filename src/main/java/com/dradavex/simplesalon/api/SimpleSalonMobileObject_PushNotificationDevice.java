/*
 * Describes this device for push-notification registration and turns it into a JSON object with
 * Android's JsonWriter. The constructor always sets DeviceType to "android". toJSON writes a field
 * only when it is non-null and non-empty, so missing values are left out instead of being sent as
 * null or "".
 */
package com.dradavex.simplesalon.api;

import android.util.JsonWriter;
import android.util.Log;

import java.io.StringWriter;

public class SimpleSalonMobileObject_PushNotificationDevice {
    public String DeviceName;
    public String DeviceType;
    public String DeviceToken;

    public SimpleSalonMobileObject_PushNotificationDevice(String deviceName, String deviceToken) {
        this.DeviceName = deviceName;
        this.DeviceType = "android";
        this.DeviceToken = deviceToken;
    }


    public String toJSON() {
        StringWriter stringWriter = new StringWriter();
        try {

            JsonWriter json = new JsonWriter(stringWriter);
            json.beginObject();

            if (this.DeviceName != null && !this.DeviceName.isEmpty())
                json.name("DeviceName").value(this.DeviceName);
            if (this.DeviceType != null && !this.DeviceType.isEmpty())
                json.name("DeviceType").value(this.DeviceType);
            if (this.DeviceToken != null && !this.DeviceToken.isEmpty())
                json.name("DeviceToken").value(this.DeviceToken);

            json.endObject();
            json.flush();

        } catch (Exception e) {
            // On a write error, the partial text already in the writer is returned.
            Log.e("ERROR", e.getMessage());
        }

        return stringWriter.toString();
    }
}
