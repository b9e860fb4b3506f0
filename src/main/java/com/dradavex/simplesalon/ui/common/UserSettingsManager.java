/*
 * Caches per-organisation boolean settings fetched from the server in SharedPreferences and
 * answers questions about them. loadUserSettings starts a request with this object as the
 * callback; didGetSettings then clears the seven known keys and writes each "true" or "false"
 * value under a key built by getSettingsKey from the session's soft company ID. The getters read
 * those keys back with a caller-supplied default, so before a response arrives, or after a
 * failure, the defaults decide. The three LoggedInUser methods combine a stored setting with the
 * "user_role" string kept in the same preferences file.
 */
package com.dradavex.simplesalon.ui.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.dradavex.simplesalon.api.SimpleSalonMobileAPI;
import com.dradavex.simplesalon.api.SimpleSalonWebServiceAdapter;
import com.dradavex.simplesalon.session.SimpleSalonSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserSettingsManager extends SimpleSalonWebServiceAdapter {

    /**
     * Setting names as they appear in each "Key" field of the server response; getSettingsKey
     * prefixes them before storage.
     */
    public static String kClientRequiresEmail = "CLIENT_REQUIRES_EMAIL";
    public static String kClientRequiresMobile = "CLIENT_REQUIRES_MOBILE";
    public static String kAllowStaffToSms = "ALLOW_STAFF_TO_SMS";
    public static String kHideClientAddresses = "HIDE_CLIENT_ADDRESS";
    public static String kHideClientEmailAndPhone = "HIDE_CLIENT_PHONE";
    public static String kEnablePromotionsForNewClients = "ENABLE_PROMOTIONS_FOR_NEW_CLIENTS";
    public static String kEnableRemindersForNewClients = "ENABLE_REMINDERS_FOR_NEW_CLIENTS";


    /**
     * Used both for session lookups and for opening the preferences file, including when callbacks
     * arrive after a request.
     */
    Context context;

    public UserSettingsManager(Context context) {
        this.context = context;
    }

    public void loadUserSettings() {
        String org_id;
        String business_id;
        // A dome user sends its own company as organisation and the preferred company as business;
        // anyone else sends the same company ID for both.
        if (SimpleSalonSession.isDomeUser(context)) {
            org_id = SimpleSalonSession.getCompanyID(context);
            business_id = SimpleSalonSession.getPreferredCompanyID(context);
        } else {
            org_id = SimpleSalonSession.getCompanyID(context);
            business_id = SimpleSalonSession.getCompanyID(context);
        }

        // Returns at once; the result reaches didGetSettings or didFailWithError on this object.
        new SimpleSalonMobileAPI().getUserSettings(
                context,
                this,
                business_id,
                org_id
        );
    }

    /**
     * Removes only the seven keys named above under the current soft company ID; keys the server
     * sent under other names, or stored under another company's prefix, stay.
     */
    public void clearUserSettings() {
        try {
            SharedPreferences prefs = context.getSharedPreferences(SimpleSalonSession.getStorage(), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove(getSettingsKey(kClientRequiresEmail));
            editor.remove(getSettingsKey(kClientRequiresMobile));
            editor.remove(getSettingsKey(kAllowStaffToSms));
            editor.remove(getSettingsKey(kHideClientAddresses));
            editor.remove(getSettingsKey(kHideClientEmailAndPhone));
            editor.remove(getSettingsKey(kEnablePromotionsForNewClients));
            editor.remove(getSettingsKey(kEnableRemindersForNewClients));
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The default is returned when no value was saved, for example before the first successful
     * load.
     */
    public boolean clientRequiresEmail(boolean default_value) {
        SharedPreferences prefs = context.getSharedPreferences(SimpleSalonSession.getStorage(), Context.MODE_PRIVATE);
        return prefs.getBoolean(getSettingsKey(kClientRequiresEmail), default_value);
    }

    public boolean clientRequiresMobile(boolean default_value) {
        SharedPreferences prefs = context.getSharedPreferences(SimpleSalonSession.getStorage(), Context.MODE_PRIVATE);
        return prefs.getBoolean(getSettingsKey(kClientRequiresMobile), default_value);
    }

    public boolean allowStaffToSms(boolean default_value) {
        SharedPreferences prefs = context.getSharedPreferences(SimpleSalonSession.getStorage(), Context.MODE_PRIVATE);
        return prefs.getBoolean(getSettingsKey(kAllowStaffToSms), default_value);
    }

    public boolean hideClientAddresses(boolean default_value) {
        SharedPreferences prefs = context.getSharedPreferences(SimpleSalonSession.getStorage(), Context.MODE_PRIVATE);
        return prefs.getBoolean(getSettingsKey(kHideClientAddresses), default_value);
    }

    public boolean hideClientPhoneAndEmail(boolean default_value) {
        SharedPreferences prefs = context.getSharedPreferences(SimpleSalonSession.getStorage(), Context.MODE_PRIVATE);
        return prefs.getBoolean(getSettingsKey(kHideClientEmailAndPhone), default_value);
    }

    public boolean enablePromotionsForNewClients(boolean default_value) {
        SharedPreferences prefs = context.getSharedPreferences(SimpleSalonSession.getStorage(), Context.MODE_PRIVATE);
        return prefs.getBoolean(getSettingsKey(kEnablePromotionsForNewClients), default_value);
    }

    public boolean enableRemindersForNewClients(boolean default_value) {
        SharedPreferences prefs = context.getSharedPreferences(SimpleSalonSession.getStorage(), Context.MODE_PRIVATE);
        return prefs.getBoolean(getSettingsKey(kEnableRemindersForNewClients), default_value);
    }

    /** Can the logged in user SMS clients based on the combination of the 'allow sms' setting and user role. */
    public boolean allowLoggedInUserToSMS() {
        // Any stored role other than "2" may SMS even when the setting is off or absent; with no
        // stored role the setting alone decides. Example: setting false and role "3" gives true;
        // setting false and role null gives false.
        boolean allow = allowStaffToSms(false);
        if (!allow) {
            // Otherwise based on user role
            SharedPreferences prefs = context.getSharedPreferences(SimpleSalonSession.getStorage(), Context.MODE_PRIVATE);
            String user_role_id = prefs.getString("user_role", null);
            if (user_role_id != null) {
                if (!"2".equals(user_role_id)) {
                    allow = true;
                }
            }
        }
        return allow;
    }

    public boolean hideClientAddressesFromLoggedInUser() {
        // Hiding is the default when nothing is stored, and is then lifted for any stored role
        // other than "2", so only role "2" or a missing role keeps addresses hidden.
        boolean hide_addresses = hideClientAddresses(true);
        if (hide_addresses) {
            // Further down based on user role
            SharedPreferences prefs = context.getSharedPreferences(SimpleSalonSession.getStorage(), Context.MODE_PRIVATE);
            String user_role_id = prefs.getString("user_role", null);
            if (user_role_id != null) {
                if (!"2".equals(user_role_id)) {
                    hide_addresses = false;
                }
            }
        }
        return hide_addresses;
    }

    public boolean hideClientPhoneAndEmailFromLoggedInUser() {
        // Same rule as for addresses: hidden by default, shown to any stored role other than "2".
        boolean hide_strings = hideClientPhoneAndEmail(true);
        if (hide_strings) {
            // Further down based on user role
            SharedPreferences prefs = context.getSharedPreferences(SimpleSalonSession.getStorage(), Context.MODE_PRIVATE);
            String user_role_id = prefs.getString("user_role", null);
            if (user_role_id != null) {
                if (!"2".equals(user_role_id)) {
                    hide_strings = false;
                }
            }
        }
        return hide_strings;
    }

    private String getSettingsKey(String key) {
        // Example: soft company ID "17" and CLIENT_REQUIRES_EMAIL give
        // "settings_for_17::CLIENT_REQUIRES_EMAIL", which keeps each organisation's settings apart
        // on one device.
        String org_id = SimpleSalonSession.getSoftCompanyID(context);
        return "settings_for_" + org_id + "::" + key;
    }

    @Override
    public void didGetSettings(JSONObject response) {
        try {
            // Expects {"Values":[{"Key":...,"Value":...},...]}; if "Values" is missing, the
            // exception is caught before anything is cleared.
            JSONArray values = response.getJSONArray("Values");

            // Remove old settings first
            clearUserSettings();

            // Save in local storage
            SharedPreferences prefs = context.getSharedPreferences(SimpleSalonSession.getStorage(), Context.MODE_PRIVATE);
            // The clear above is already committed, so if a later entry throws, this editor is
            // never committed and every getter falls back to its default.
            SharedPreferences.Editor editor = prefs.edit();
            for (int i=0; i<values.length(); i++) {
                JSONObject setting = (JSONObject)values.get(i);
                String key = setting.getString("Key");
                String value = setting.getString("Value");
                // Only the exact strings "true" and "false" are stored; any other value leaves
                // that key unset.
                if ("true".equals(value)) {
                    editor.putBoolean(getSettingsKey(key), true);
                } else if ("false".equals(value)) {
                    editor.putBoolean(getSettingsKey(key), false);
                }
            }
            editor.commit();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void didFailWithError() {
        // Stored settings are left as they were.
        Log.i("xxx", "Failed to load settings");
    }

}
